/*
 * Checks the maintenance resets of the SMS table. Rows are written in known states, then each
 * reset is applied and the states are read back. resetPlayer touches only the to-give rows of its
 * player. azzAllPrivate moves any remaining to-give and to-send rows to their not-given and
 * not-sent states but leaves wall rows alone. resetAllSms empties both the smswall and smsplayer
 * tables.
 */
package zenvirix.dao;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

import zenvirix.TestServer;

/** The maintenance resets of the SMS configuration (Servizio and More tabs). */
public class SmsFactoryTest {

    @BeforeClass
    public static void start() throws Exception {
        TestServer.start();
    }

    @Test
    public void resetsTouchOnlyTheirPrivateSms() throws Exception {
        // Starts from an empty table, so the four rows below are the only ones the resets can
        // reach.
        SmsFactory.resetAllSms();
        int give1 = row(SmsBean.STATE_TOGIVE, 1);
        int give2 = row(SmsBean.STATE_TOGIVE, 2);
        int send = row(SmsBean.STATE_TOSEND, null);
        int wall = row(SmsBean.STATE_TOSHOW, null);

        SmsFactory.resetPlayer(1);
        assertEquals(SmsBean.STATE_NOTGAVE, state(give1));
        assertEquals(SmsBean.STATE_TOGIVE, state(give2));

        SmsFactory.azzAllPrivate();
        assertEquals(SmsBean.STATE_NOTGAVE, state(give2));
        assertEquals(SmsBean.STATE_NOTSENT, state(send));
        assertEquals(SmsBean.STATE_TOSHOW, state(wall));

        // A player row is written so that the check below shows resetAllSms clears smsplayer as
        // well as smswall.
        SmsPlayerFactory.writeSmsPlayer(new SmsPlayerBean());
        SmsFactory.resetAllSms();
        assertTrue(SmsFactory.selectSms("select * from smswall").isEmpty());
        assertTrue(SmsPlayerFactory.selectSmsPlayer("select * from smsplayer").isEmpty());
    }

    /**
     * Writes one SMS row with the given state and recipient player, which may be null, and returns
     * the key it was stored under.
     */
    private static int row(Integer state, Integer toPlayer) throws Exception {
        SmsBean b = new SmsBean();
        b.setSmsState(state);
        b.setToPlayer(toPlayer);
        SmsFactory.writeSms(b);
        return b.getSmsKey();
    }

    /**
     * Reads one row back by key; it fails if the key is not there.
     */
    private static Integer state(int key) throws Exception {
        return SmsFactory.selectSms("select * from smswall where sms_key=" + key).get(0).getSmsState();
    }
}
