package zenvirix.biz;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

import zenvirix.TestServer;
import zenvirix.dao.RegistryBean;
import zenvirix.dao.RegistryFactory;
import zenvirix.util.Helper;

/**
 * Games > Lucky ticket: the keys the settings dialog writes are the ones the draw reads.
 */
public class LuckyTicketTest {

    @BeforeClass
    public static void start() throws Exception {
        TestServer.start();
    }

    static void write(String prop, String value) throws Exception {
        RegistryBean b = Helper.singleton().zenvirixCfg.getRegBeanXorNew(prop);
        b.setRegValue(value);
        RegistryFactory.writeRegistry(b);
    }

    @Test
    public void theSettingsDecideTheDrawAndTheGifts() throws Exception {
        write("ticket.lucky.every", "0");
        write("ticket.lucky.lukykey", "500");
        assertFalse("off", LuckyTicket.isLucky(500, 1000, 1));

        write("ticket.lucky.every", "3");
        write("ticket.lucky.minpay", "500");
        write("ticket.lucky.artcsv", "3,1");
        assertFalse("below the minimum payment", LuckyTicket.isLucky(500, 499, 1));
        assertEquals("the lucky key moves on", 501, Helper.singleton().zenvirixCfg.intRegProperty("ticket.lucky.lukykey"));
        assertTrue(LuckyTicket.isLucky(501, 500, 1));
        assertEquals(new java.util.HashSet<Integer>(java.util.Arrays.asList(1, 3)), new java.util.HashSet<Integer>(java.util.Arrays.asList(LuckyTicket.getFreeArticles())));
        write("ticket.lucky.every", "0");
    }
}
