/*
 * Tests that the lucky-ticket registry keys written here decide the outcome of
 * LuckyTicket.isLucky. With the every value at 0 the draw is off, even when the first argument
 * equals the stored lucky key. With a minimum payment set, a payment of 499 against 500 loses and
 * moves the key from 500 to 501, while exactly 500 wins. The free-article list is compared as a
 * set, so the order in the CSV does not matter.
 */
package zenvirix.biz;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

import zenvirix.TestServer;
import zenvirix.util.Helper;

/**
 * Games > Lucky ticket: the keys the settings dialog writes are the ones the draw reads.
 */
public class LuckyTicketTest {

    @BeforeClass
    public static void start() throws Exception {
        TestServer.start();
    }


    @Test
    public void theSettingsDecideTheDrawAndTheGifts() throws Exception {
        TestServer.writeRegistry("ticket.lucky.every", "0");
        TestServer.writeRegistry("ticket.lucky.lukykey", "500");
        assertFalse("off", LuckyTicket.isLucky(500, 1000, 1));

        TestServer.writeRegistry("ticket.lucky.every", "3");
        TestServer.writeRegistry("ticket.lucky.minpay", "500");
        TestServer.writeRegistry("ticket.lucky.artcsv", "3,1");
        assertFalse("below the minimum payment", LuckyTicket.isLucky(500, 499, 1));
        assertEquals("the lucky key moves on", 501, Helper.singleton().zenvirixCfg.intRegProperty("ticket.lucky.lukykey"));
        assertTrue(LuckyTicket.isLucky(501, 500, 1));
        assertEquals(new java.util.HashSet<Integer>(java.util.Arrays.asList(1, 3)), new java.util.HashSet<Integer>(java.util.Arrays.asList(LuckyTicket.getFreeArticles())));
        // Turns the draw back off so later tests do not win by accident.
        TestServer.writeRegistry("ticket.lucky.every", "0");
    }
}
