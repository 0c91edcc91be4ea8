/*
 * Tests the stock-alert texts that reach the message receiver. A listener added once in start
 * stores each message as "type:text" in seen, shared by all tests, and each test clears seen
 * first. The alerts come from Sender.articleQtAlert directly, from tickets created with the stock
 * flag set, and from a multicast sender and receiver on a free port.
 */
package zenvirix.msg;

import static org.junit.Assert.*;

import java.util.ArrayList;

import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

import zenvirix.TestServer;
import zenvirix.dao.ArticleBean;
import zenvirix.dao.ArticleCache;
import zenvirix.dao.TicketBean;
import zenvirix.dao.TicketFactory;
import zenvirix.dao.TicketItemBean;
import zenvirix.util.Helper;

/**
 * The stock alerts of Set quantity and of a sale, as the messages pane receives them.
 */
public class MessagesTest {

    static final ArrayList<String> seen = new ArrayList<String>();

    @BeforeClass
    public static void start() throws Exception {
        TestServer.start();
        Helper.singleton().receiver.addListener(Sender.TYPE_ALL, (type, host, message) -> seen.add(type + ":" + message));
    }

    @Test
    public void theStockAlertTellsSoldOutPiecesOrAvailable() throws Exception {
        seen.clear();
        ArticleBean a = new ArticleBean();
        a.setShortDesc("pizza");
        // Quantity 0 gives FINITO, a positive quantity gives "N pezzi", and -1 gives disponibile,
        // each sent as a text message.
        for (int qt : new int[] { 0, 3, -1 }) {
            a.setAvailQt(qt);
            Helper.singleton().sender.articleQtAlert(a);
        }
        assertEquals("[1:pizza FINITO, 1:pizza 3 pezzi, 1:pizza disponibile]", seen.toString());
    }

    static void sell(ArticleBean a, int qt) throws Exception {
        TicketItemBean item = new TicketItemBean();
        item.setItemArt(a.getArtKey());
        item.setItemArea(a.getArtArea());
        item.setItemQt(qt);
        ArrayList<TicketItemBean> items = new ArrayList<TicketItemBean>();
        items.add(item);
        // Passing true has createTicket take the quantity from the article's stock, which produces
        // the alerts checked below.
        TicketFactory.createTicket(new TicketBean(), items, true);
    }

    @Test
    public void aSaleAlertsTheQuantityItLeaves() throws Exception {
        ArticleBean a = ArticleCache.singleton().articleData(1);
        a.setAvailQt(3);
        ArticleCache.singleton().saveBean(a);
        seen.clear();
        // Starting from 3, selling 2 leaves 1 and alerts "1 pezzi", and selling 1 more leaves 0
        // and alerts FINITO.
        sell(a, 2);
        sell(a, 1);
        // Only text messages are kept, so other message types from the sales do not affect the
        // comparison.
        seen.removeIf(m -> !m.startsWith(Sender.TYPE_TEXT + ":"));
        assertEquals("[1:patatine 1 pezzi, 1:patatine FINITO]", seen.toString());
    }

    @Test
    public void aMulticastTextArrivesWhole() throws Exception {
        Assume.assumeTrue("è".getBytes().length > 1); // a platform charset that encodes it in more bytes than chars
        int port = TestServer.freePort();
        new MulticastReceiver("239.0.20.21", null, port);
        seen.clear();
        new MulticastSender("239.0.20.21", null, port, 0).sendMessage(Sender.TYPE_TEXT, "caffè corretto 1 pezzi");
        // Waits up to 50 × 100 ms, five seconds, for the message to arrive.
        for (int i = 0; i < 50 && seen.isEmpty(); i++) Thread.sleep(100);
        // The accented text must arrive complete, even though its byte length is greater than its
        // character count.
        assertEquals("[1:caffè corretto 1 pezzi]", seen.toString());
    }
}
