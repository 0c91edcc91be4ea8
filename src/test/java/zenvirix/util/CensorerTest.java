package zenvirix.util;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

import zenvirix.TestServer;

public class CensorerTest {

    @BeforeClass
    public static void start() throws Exception {
        TestServer.start();
    }

    @Test
    public void oneBlackWordStarsItEvenStretchedOrSpelledOut() throws Exception {
        TestServer.writeRegistry("sms.cupido.words.black", "merd\nfiga\n");
        TestServer.writeRegistry("sms.cupido.words.grey", "zio\ncane\n");
        assertEquals("che ***a", Censorer.censore("che merda"));
        assertEquals("che ***A", Censorer.censore("che MEEERDA"));
        assertEquals("che *** a", Censorer.censore("che m.e.r-d a"));
        // the grey word goes too once the message is censorable
        assertEquals("*** ***", Censorer.censore("cane merd"));
        // a word is matched at its start only
        assertEquals("commerdale", Censorer.censore("commerdale"));
    }

    @Test
    public void greyWordsCountOnlyInPairs() throws Exception {
        TestServer.writeRegistry("sms.cupido.words.black", "merd\n");
        TestServer.writeRegistry("sms.cupido.words.grey", "zio\ncane\n");
        assertFalse(Censorer.isCensorable("ciao zio"));
        assertEquals("ciao zio", Censorer.censore("ciao zio"));
        assertEquals("ciao *** e ***", Censorer.censore("ciao zio e cane"));
        // the same grey word twice is one word of the list
        assertEquals("zio zio", Censorer.censore("zio zio"));
    }

}
