package zenvirix.msg;

import static org.junit.Assert.*;

import java.util.ArrayList;

import org.junit.BeforeClass;
import org.junit.Test;

import zenvirix.TestServer;
import zenvirix.dao.ArticleBean;
import zenvirix.util.Helper;

/**
 * The stock alerts of Set quantity, as the messages pane receives them.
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
        for (int qt : new int[] { 0, 3, -1 }) {
            a.setAvailQt(qt);
            Helper.singleton().sender.articleQtAlert(a);
        }
        assertEquals("[1:pizza FINITO, 1:pizza 3 pezzi, 1:pizza disponibile]", seen.toString());
    }
}
