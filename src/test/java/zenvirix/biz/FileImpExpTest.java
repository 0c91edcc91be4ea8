/*
 * Tests that exported XML archives can be read back into the program. The first test saves an
 * area, two articles and a seat, then exports them and checks the file parses as XML. It then
 * changes the local data and imports the file three times, with a different mode each time,
 * checking which rows come back. The second test round-trips a ticket and checks that importing it
 * twice still leaves one copy. It also checks that a file with a broken structure is refused. Both
 * tests share one server started before any test runs.
 */
package zenvirix.biz;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.BeforeClass;
import org.junit.Test;

import zenvirix.TestServer;
import zenvirix.dao.AreaBean;
import zenvirix.dao.AreaCache;
import zenvirix.dao.ArticleBean;
import zenvirix.dao.ArticleCache;
import zenvirix.dao.GenCache;
import zenvirix.dao.SeatBean;
import zenvirix.dao.SeatFactory;
import zenvirix.dao.TicketBean;
import zenvirix.dao.TicketFactory;
import zenvirix.dao.TicketItemBean;
import zenvirix.util.Helper;

/**
 * Archives > Export (FileImpExp.exportFile, behind the registration gate) and Import back.
 */
public class FileImpExpTest {

    /**
     * Starts the shared test server once, before any test in the class.
     */
    @BeforeClass
    public static void start() throws Exception {
        TestServer.start();
    }

    /**
     * Saves an article in the given area through the article cache and returns the same bean, so
     * the caller can change and save it again later.
     */
    static ArticleBean article(AreaBean area, String desc, int price) throws Exception {
        ArticleBean a = new ArticleBean();
        a.setArtArea(area.getAreaKey());
        a.setShortDesc(desc);
        a.setsell_price(price);
        ArticleCache.singleton().saveBean(a);
        return a;
    }

    /**
     * Scans every cached article and returns the first whose short description matches, or null
     * when none does, so a deleted article reads as null.
     */
    static ArticleBean find(String desc) throws Exception {
        for (Integer k : ArticleCache.singleton().articleKeys())
            if (desc.equals(ArticleCache.singleton().articleData(k).getShortDesc()))
                return ArticleCache.singleton().articleData(k);
        return null;
    }

    /**
     * Scans every stored seat for one with this description and returns null when there is none.
     */
    static SeatBean seat(String desc) throws Exception {
        for (SeatBean s : SeatFactory.selectAll())
            if (desc.equals(s.getSeatDesc())) return s;
        return null;
    }

    @Test
    public void anExportImportsBackWithSkipUpdateAndReplace() throws Exception {
        // The unregistered setup has no export menu item, so the test calls exportFile directly.
        assertFalse("the menu item refuses export in demo", Helper.singleton().zenvirixCfg.hasRegistrationFor(1));
        AreaBean area = new AreaBean();
        area.setAreaDesc("IMPEXP");
        AreaCache.singleton().saveBean(area);
        ArticleBean kept = article(area, "impexp kept", 650);
        ArticleBean gone = article(area, "impexp gone", 200);
        SeatBean seat = new SeatBean();
        seat.setSeatDesc("IMPEXP-T1");
        SeatFactory.writeSeat(seat);

        File f = Files.createTempFile("export", ".xml").toFile();
        FileImpExp.exportFile(f.getPath(), true, false, false, true);
        // Parsing throws if the export is not well-formed XML.
        DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(f);

        // The article now differs from the file: its price was 650 at export and is now 900.
        kept.setsell_price(900);
        ArticleCache.singleton().saveBean(kept);
        ArticleCache.singleton().deleteBean(gone);
        SeatFactory.removeSeat(seat(seat.getSeatDesc()));
        GenCache.singleton().seatKeys();

        // Mode 0 is expected to import nothing, so the deleted article and seat stay missing.
        assertEquals("skip", 0, FileImpExp.importFile(f.getPath(), 0, 0, false, 0));
        assertNull(find("impexp gone"));
        assertNull(seat("IMPEXP-T1"));

        // Mode 2 is expected to add only the row absent locally (count 1), leaving the kept
        // article at 900 while the seat returns.
        assertEquals("update adds the missing article only", 1, FileImpExp.importFile(f.getPath(), 2, 0, false, 2));
        assertNotNull(find("impexp gone"));
        assertEquals("the newer local price stays", 900, find("impexp kept").getsell_price().intValue());
        SeatBean back = seat("IMPEXP-T1");
        assertNotNull(back);
        assertNotNull("the seat board hears of imported seats", GenCache.singleton().seatData(back.getSeatKey()));

        // Mode 1 is expected to overwrite local rows with the file, so the price goes back from
        // 900 to 650 and the article still points at the area named IMPEXP.
        FileImpExp.importFile(f.getPath(), 1, 0, false, 1);
        assertEquals("replace reloads the file", 650, find("impexp kept").getsell_price().intValue());
        assertNotNull(seat("IMPEXP-T1"));
        assertEquals("IMPEXP", AreaCache.singleton().areaData(find("impexp kept").getArtArea()).getAreaDesc());
    }

    @Test
    public void ticketsMergeOnceAndAMalformedFileIsRefused() throws Exception {
        TicketBean t = new TicketBean();
        t.setTHostName("impexp-host");
        t.setTSeat("IMPEXP-T2");
        t.setTicketAmount(300);
        TicketItemBean item = new TicketItemBean();
        item.setItemArt(1);
        item.setItemArtDesc("impexp item");
        item.setItemArea(1);
        item.setItemQt(2);
        item.setsold_price(150);
        ArrayList<TicketItemBean> items = new ArrayList<TicketItemBean>();
        items.add(item);
        TicketFactory.createTicket(t, items, false);

        File f = Files.createTempFile("tickets", ".xml").toFile();
        // Only the second flag is set for this export, and the ticket is deleted after it so the
        // import has something to restore.
        FileImpExp.exportFile(f.getPath(), false, true, false, false);
        TicketFactory.removeTicket(t.getTicketKey());

        // The same file is imported twice, and one ticket for seat IMPEXP-T2 must result, with its
        // item quantity of 2 intact.
        FileImpExp.importFile(f.getPath(), 0, 3, false, 0);
        FileImpExp.importFile(f.getPath(), 0, 3, false, 0);
        ArrayList<TicketBean> back = TicketFactory.selectTicketList("select * from ticket where t_seat='IMPEXP-T2'");
        assertEquals("merged once", 1, back.size());
        assertEquals(2, TicketFactory.selectTicketItem_by_key(back.get(0).getTicketKey()).get(0).getItemQt().intValue());

        File bad = Files.createTempFile("bad", ".xml").toFile();
        // The closing tag does not match the opening root element, so the import must throw an
        // error that names the expected root.
        Files.writeString(bad.toPath(), "<?xml version=\"1.0\"?>\n<zenvirix-data>\n</jabir-data>\n");
        try {
            FileImpExp.importFile(bad.getPath(), 0, 0, false, 0);
            fail("malformed file imported");
        } catch (Exception e) {
            assertTrue(e.getMessage(), e.getMessage().contains("zenvirix-data"));
        }
    }
}
