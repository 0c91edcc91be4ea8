package zenvirix.sms;

import static org.junit.Assert.*;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.BeforeClass;
import org.junit.Test;

import zenvirix.TestServer;
import zenvirix.biz.CupidoSms;
import zenvirix.dao.SmsBean;
import zenvirix.dao.SmsFactory;
import zenvirix.msg.Sender;
import zenvirix.util.Helper;

/** The SMS jobs that talk to the modem, against the GSM modem stand-in. */
public class SmsServiceTest {

    @BeforeClass
    public static void start() throws Exception {
        TestServer.start();
        GsmModem.start();
    }

    @Test(timeout = 30000)
    public void modemTestShowsTheModemAnswersAndReturns() throws Exception {
        String answers = MeSerial.modemTest(GsmModem.port, 9600);
        assertTrue(answers, answers.contains("GSM modem stand-in"));
        assertTrue(answers, answers.contains("gsm_modem.py ATI1"));
    }

    @Test(timeout = 60000)
    public void serviceReadsFiltersJudgesSendsAndStops() throws Exception {
        TestServer.writeRegistry("sms.phone.port", GsmModem.port);
        TestServer.writeRegistry("sms.phone.baudrate", "9600");
        TestServer.writeRegistry("sms.phone.pin", "1234");
        TestServer.writeRegistry("sms.fetch.skipfirst", "1");
        TestServer.writeRegistry("sms.nodelete.onoff", "0");
        TestServer.writeRegistry("sms.fetch.denyre", "\\+399.*");
        TestServer.writeRegistry("sms.fetch.allowre", "\\+3999+");
        TestServer.writeRegistry("sms.validate.secs", "0");
        TestServer.writeRegistry("sms.cupido.words.black", "merd\n");
        SmsFactory.resetAllSms();
        List<String> bus = new CopyOnWriteArrayList<String>();
        Helper.singleton().receiver.addListener(Sender.TYPE_SMSINFO, (type, host, msg) -> bus.add(msg));
        GsmModem.hold("+391000000001 saltato");
        GsmModem.hold("+399700000000 negato");
        GsmModem.hold("+391000000002 ciao dal muro");
        GsmModem.hold("+391000000003 perch\u00e9 merda");
        GsmModem.hold("+399999999999 ammesso");

        SmsLoop.startThread();
        waitFor(() -> SmsFactory.selectSms("select * from smswall").size() == 3);
        assertTrue(bus.toString(), bus.contains("stus=20") && bus.contains("stus=30"));
        List<SmsBean> wall = SmsFactory.selectSms("select * from smswall order by sms_key");
        assertEquals("+391000000002", wall.get(0).getFromCell());
        assertEquals(SmsBean.STATE_TOSHOW, wall.get(0).getSmsState()); // validation delay 0
        assertEquals("perch\u00e9 ***a", wall.get(1).getSmsOutbox());
        assertEquals("+399999999999", wall.get(2).getFromCell());
        // only the stored SMS are deleted from the SIM: not the skipped one, not the denied one
        assertFalse(deleted("+391000000001"));
        assertFalse(deleted("+399700000000"));
        assertTrue(deleted("+391000000002") && deleted("+391000000003") && deleted("+399999999999"));

        // Test spedizione, then Force send
        CupidoSms.singleton().sendOneSms("+395550000000", "prova merda");
        CupidoSms.singleton().dePending();
        waitFor(() -> GsmModem.sent.contains("+395550000000 prova ***a"));
        assertEquals(SmsBean.STATE_SENT, SmsFactory.selectSms("select * from smswall where to_cell='+395550000000'").get(0).getSmsState());

        long stop = System.currentTimeMillis();
        SmsLoop.stopThread(true);
        waitFor(() -> bus.contains("stus=10"));
        assertTrue("stop waited for the loop's pause", System.currentTimeMillis() - stop < 5000);
    }

    private static boolean deleted(String from) {
        for (String l : GsmModem.log)
            if (l.startsWith("holding sms ") && l.contains(" from " + from + ":"))
                return GsmModem.log.contains("deleted sms " + l.split(" ")[2]);
        throw new AssertionError("not held: " + from);
    }

    private static void waitFor(Callable<Boolean> done) throws Exception {
        while (!done.call()) Thread.sleep(200);
    }

}
