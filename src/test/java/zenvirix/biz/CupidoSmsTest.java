/*
 * Tests CupidoSms against the shared test database, with no module 4 registration.
 * storeAndEvaluateSms answers "OK n", where n is the stored key: key parses that key, sms reads
 * the row back and age backdates it by two minutes. Registry values written here, such as
 * sms.validate.secs, stay in effect for later tests, because empty resets only the SMS table and
 * the black word list.
 */
package zenvirix.biz;

import static org.junit.Assert.*;

import java.sql.Timestamp;
import java.util.List;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import zenvirix.TestServer;
import zenvirix.dao.SmsBean;
import zenvirix.dao.SmsFactory;
import zenvirix.dao.SmsPlayerBean;
import zenvirix.dao.SmsPlayerFactory;
import zenvirix.util.Helper;

/** How incoming and queued SMS are judged, in demo mode (no module 4). */
public class CupidoSmsTest {

    @BeforeClass
    public static void start() throws Exception {
        TestServer.start();
    }

    /**
     * Runs before each test, so counts start from an empty table and the black list holds the
     * single word "merd".
     */
    @Before
    public void empty() throws Exception {
        SmsFactory.resetAllSms();
        TestServer.writeRegistry("sms.cupido.words.black", "merd\n");
    }

    @Test
    public void validationDelayPromotesOnlyOldEnoughUncensoredSms() throws Exception {
        CupidoSms c = CupidoSms.singleton();
        // Three SMS are stored: old and censored are then backdated two minutes, while fresh keeps
        // the current time.
        int old = key(c.storeAndEvaluateSms("+391000000001", "vecchio"));
        int censored = key(c.storeAndEvaluateSms("+391000000002", "censurato"));
        int fresh = key(c.storeAndEvaluateSms("+391000000003", "nuovo"));
        age(old);
        age(censored);
        SmsBean b = sms(censored);
        b.setSmsState(SmsBean.STATE_CENSORED);
        SmsFactory.writeSms(b);

        // At -1 even the two-minute-old SMS stays waiting for validation.
        TestServer.writeRegistry("sms.validate.secs", "-1"); // manual moderation only
        c.dePending();
        assertEquals(SmsBean.STATE_TOBEVALIDATED, sms(old).getSmsState());

        // At 60 s, old (120 s) passes the delay and goes to show, censored keeps its state, and
        // fresh, under 60 s, still waits.
        TestServer.writeRegistry("sms.validate.secs", "60");
        c.dePending();
        assertEquals(SmsBean.STATE_TOSHOW, sms(old).getSmsState());
        assertEquals(SmsBean.STATE_CENSORED, sms(censored).getSmsState());
        assertEquals(SmsBean.STATE_TOBEVALIDATED, sms(fresh).getSmsState());

        // At 0 there is no delay, so fresh is promoted as well.
        TestServer.writeRegistry("sms.validate.secs", "0");
        c.dePending();
        assertEquals(SmsBean.STATE_TOSHOW, sms(fresh).getSmsState());
    }

    @Test
    public void demoCapRefusesWallSmsOnceTenSmsAreStored() throws Exception {
        CupidoSms c = CupidoSms.singleton();
        // The queued outgoing SMS plus 9 incoming ones make 10 rows, so the tenth incoming one
        // gets "OK 0" and is not stored.
        c.sendOneSms("+395550000000", "in coda"); // every stored SMS counts, not only wall ones
        for (int i = 1; i <= 9; i++)
            assertTrue(key(c.storeAndEvaluateSms("+39100000000" + i, "sms " + i)) > 0);
        assertEquals("OK 0", c.storeAndEvaluateSms("+391000000010", "sms 10"));
        assertEquals(10, SmsFactory.selectSms("select * from smswall").size());
    }

    @Test
    public void cupidoPrivateSmsAndRepliesAreRefusedInDemoMode() throws Exception {
        // Precondition: no module 4 registration, or the private path would be taken.
        assertFalse(Helper.singleton().zenvirixCfg.hasRegistrationFor(4));
        TestServer.writeRegistry("sms.cupido.onoff", "1");
        SmsPlayerBean player = new SmsPlayerBean();
        player.setPlayerPassword(Helper.singleton().code32.generate());
        SmsPlayerFactory.writeSmsPlayer(player);
        // An earlier private SMS with code ABCD, which the reply below refers to.
        SmsBean earlier = new SmsBean(); // a private SMS as module 4 would store it
        earlier.setFromCell("+391000000001");
        earlier.setToPlayer(player.getPlayerKey());
        earlier.setSmsCode("ABCD");
        earlier.setSmsState(SmsBean.STATE_TOGIVE);
        SmsFactory.writeSms(earlier);

        // "x" plus the player key addresses the player, and the reply starts with the code; in
        // demo mode both must become plain wall SMS, with no player link, no code, state to be
        // validated, and nothing queued to send.
        SmsBean toPlayer = sms(key(CupidoSms.singleton().storeAndEvaluateSms("+391000000002", "x" + player.getPlayerKey() + " ciao")));
        SmsBean reply = sms(key(CupidoSms.singleton().storeAndEvaluateSms("+391000000003", "ABCD grazie")));
        for (SmsBean b : new SmsBean[] {toPlayer, reply}) {
            assertNotEquals(player.getPlayerKey(), b.getToPlayer());
            assertNull(b.getSmsCode());
            assertEquals(SmsBean.STATE_TOBEVALIDATED, b.getSmsState());
        }
        assertTrue(SmsFactory.selectSms("select * from smswall where sms_state=" + SmsBean.STATE_TOSEND).isEmpty());
    }

    @Test
    public void queuedSmsIsSentCensoredAndWaitsWhileTheServiceIsStopped() throws Exception {
        // The black word is masked only in the outgoing text ("merda" becomes "***a"), the inbox
        // keeps the original, and dePending leaves the SMS queued to send.
        CupidoSms.singleton().sendOneSms("+395550000000", "prova merda");
        CupidoSms.singleton().dePending();
        List<SmsBean> q = SmsFactory.selectSms("select * from smswall");
        assertEquals("+395550000000", q.get(0).getToCell());
        assertEquals("prova merda", q.get(0).getSmsInbox());
        assertEquals("prova ***a", q.get(0).getSmsOutbox());
        assertEquals(SmsBean.STATE_TOSEND, q.get(0).getSmsState());
    }

    private static int key(String ok) {
        // On failure the assertion shows the returned string.
        assertTrue(ok, ok.startsWith("OK "));
        return Integer.parseInt(ok.substring(3));
    }

    private static SmsBean sms(int key) throws Exception {
        return SmsFactory.selectSms("select * from smswall where sms_key=" + key).get(0);
    }

    private static void age(int key) throws Exception {
        SmsBean b = sms(key);
        // 120000 ms is two minutes, beyond the 60 s delay used above.
        b.setSmsDate(new Timestamp(System.currentTimeMillis() - 120000));
        SmsFactory.writeSms(b);
    }

}
