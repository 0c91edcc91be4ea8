package zenvirix.biz;

import static org.junit.Assert.*;

import java.awt.Font;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.SequenceInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import zenvirix.TestServer;
import zenvirix.dao.AreaBean;
import zenvirix.dao.AreaCache;
import zenvirix.dao.ArticleBean;
import zenvirix.dao.ArticleCache;
import zenvirix.dao.LogoBean;
import zenvirix.dao.PrinterBean;
import zenvirix.dao.PrinterFactory;
import zenvirix.dao.ScodaFactory;
import zenvirix.dao.SmsBean;
import zenvirix.dao.SmsPlayerBean;
import zenvirix.dao.SmsPlayerFactory;
import zenvirix.dao.TicketBean;
import zenvirix.dao.TicketFactory;
import zenvirix.dao.TicketItemBean;
import zenvirix.dao.TombolaBean;
import zenvirix.printer.PrinterManager;
import zenvirix.tombola.IMAGECreator;
import zenvirix.tombola.TombolaLogic;
import zenvirix.util.Helper;
import zenvirix.util.I18n;
import zenvirix.util.ZenvirixCfg;

/**
 * Each print job run through the program's own code on printers whose driver is a file path, as
 * PrinterListDialog adds them; the file is read back byte for byte (ISO-8859-1, one char a byte).
 */
public class PrintJobsTest {

    static final String DRAWER = "\u001bp\u00002\u00fa";
    static final String CUT = "\u001dV\u0001";
    static final String W2 = "\u001d!\u0010", X2 = "\u001d!\u0011", OFF = "\u001d!\u0000";
    static String host;
    static ZenvirixCfg cfg;

    @BeforeClass
    public static void start() throws Exception {
        TestServer.start();
        I18n.load("en");
        Helper.singleton().setCurrentUserBean(AuthAndAcl.userLogon("admin", ""));
        cfg = Helper.singleton().zenvirixCfg;
        host = cfg.getHostName();
    }

    static int lastKey;

    @Before
    public void markTickets() throws Exception {
        lastKey = 0;
        for (TicketBean t : TicketFactory.selectTicketList("select * from ticket")) lastKey = Math.max(lastKey, t.getTicketKey());
    }

    /** the printers and tickets of a test go, so no test leans on another or on the demo cap */
    @After
    public void removePrintersAndTickets() throws Exception {
        for (PrinterBean p : PrinterFactory.selectByHostname(host)) PrinterFactory.removePrinter(p);
        for (TicketBean t : TicketFactory.selectTicketList("select * from ticket where ticket_key>" + lastKey))
            TicketFactory.removeTicket(t.getTicketKey());
    }

    static PrinterBean printer(String plang, String areas, int bits) throws Exception {
        return TestServer.filePrinter(plang, areas, bits);
    }

    static PrinterBean printer() throws Exception {
        return printer("esc_pos.properties", "", 0);
    }

    static String read(PrinterBean p) throws Exception {
        File f = new File(p.getPrn_driver());
        return f.exists() ? new String(Files.readAllBytes(f.toPath()), StandardCharsets.ISO_8859_1) : "";
    }

    static String take(PrinterBean p) throws Exception {
        String s = read(p);
        new File(p.getPrn_driver()).delete();
        return s;
    }

    static int count(String s, String part) {
        return s.split(Pattern.quote(part), -1).length - 1;
    }

    static int art(String desc) throws Exception {
        for (Integer k : ArticleCache.singleton().articleKeys())
            if (ArticleCache.singleton().articleData(k).getShortDesc().equals(desc)) return k;
        throw new IllegalArgumentException(desc);
    }

    static TicketBak ticket(Object... qtDesc) throws Exception {
        TicketBak t = new TicketBak();
        for (int i = 0; i < qtDesc.length; i += 2) t.addItem((Integer) qtDesc[i], art((String) qtDesc[i + 1]), true);
        return t;
    }


    // ---- jobs ----

    @Test
    public void printerSetupAddsListsPerHostAndRemoves() throws Exception {
        printer();
        ArrayList<PrinterBean> list = PrinterFactory.selectByHostname(host);
        assertEquals(1, list.size());
        assertTrue(list.get(0).hasPrn_Bitopt(PrinterBean.PRN_BITOPT_SYSTEM));
        assertTrue(PrinterFactory.selectDistinctHostname().contains(host));
        assertTrue(PrinterFactory.selectByHostname(host + "-other").isEmpty());
        PrinterFactory.removePrinter(list.get(0));
        assertTrue(PrinterFactory.selectByHostname(host).isEmpty());
    }

    @Test
    public void savedTicketPrintsHeaderRowsPricesAndTotal() throws Exception {
        PrinterBean p = printer();
        Integer key = ticket(2, "patatine", 1, "birra piccola").saveAndPrint(host, "admin", 1, null);
        String s = read(p);
        assertTrue(s.startsWith(DRAWER));
        assertEquals(2, count(s, "- #" + key + "\n"));
        assertTrue(s.contains(W2 + "CUCINA" + OFF + "\n2 patatine\n    2 x 2,00\n"));
        assertTrue(s.contains(W2 + "BAR" + OFF + "\n1 birra piccola\n    1 x 1,70\n"));
        assertTrue(s.contains(W2 + "TOTALE 5,70 "));
        assertEquals(2, count(s, CUT));
    }

    /** adds the articles as the buttons do and saves; returns what the saved rows add up to, which is the ticket's total */
    static int savedRows(String... descs) throws Exception {
        TicketOne.singleton().reset();
        for (String d : descs) TicketOne.singleton().addItem2(1, art(d), true, false);
        Integer key = TicketOne.singleton().ticketBak.saveAndPrint(host, "admin", 1, null);
        TicketBean b = TicketFactory.selectTicket_by_key(key);
        int sum = 0;
        for (TicketItemBean i : TicketFactory.selectTicketItem_by_key(key)) sum += i.getsold_price() * i.getItemQt() - i.getItemDiscount();
        assertEquals(b.getTicketAmount() - b.getTicketDiscount(), sum);
        return sum;
    }

    @Test
    public void menuAndDiscountRowsKeepTheirAmountAtSave() throws Exception {
        printer();
        ArticleBean menu = new ArticleBean(), pane = new ArticleBean();
        Object[][] arts = { { menu, ArticleBean.ART_TYPE_COMPOSITE, "menu fisso", 1000 }, { pane, ArticleBean.ART_TYPE_NORMAL, "pane", 0 } };
        for (Object[] a : arts) {
            ArticleBean ab = (ArticleBean) a[0];
            ab.setArtType((Integer) a[1]);
            ab.setArtArea(1);
            ab.setShortDesc((String) a[2]);
            ab.setsell_price((Integer) a[3]);
            ab.setcauz_price(0);
            ArticleCache.singleton().saveBean(ab);
        }
        try {
            assertEquals(1000, savedRows("menu fisso", "pane")); // the menu's price goes to its only row, priced 0
            assertEquals(936, savedRows("birra piccola", "sconto VIP", "menu fisso")); // a menu with no rows keeps its price
            assertEquals(0, savedRows("pane", "sconto VIP")); // 20% of nothing
        } finally {
            TicketOne.singleton().reset();
            ArticleCache.singleton().deleteBean(menu);
            ArticleCache.singleton().deleteBean(pane);
        }
    }

    @Test
    public void printWithOptionsPutsSeatWaiterCustomerNoteOnEveryCopy() throws Exception {
        PrinterBean p = printer();
        TicketBak t = ticket(1, "patatine");
        TicketBean b = t.ticketData();
        b.setTSeat("A01");
        b.setTWaiter("Ecam1");
        b.setTCustomer("staff");
        b.setTNote("senza sale");
        b.setTicketStus(TicketBean.STUS_TOPAY);
        Integer key = t.saveAndPrint(host, "admin", 2, null);
        String s = read(p);
        assertEquals(2, count(s, "* Customer: staff\n* Waiter: Ecam1\n" + W2 + "* Seat: A01" + OFF + "\n* senza sale\n"));
        assertTrue(s.contains("- #" + key + "\n"));
        assertEquals(10, (int) TicketFactory.selectTicket_by_key(key).getTicketStus());
    }

    @Test
    public void printOnePerUnitOverridesThePrinterBreak() throws Exception {
        PrinterBean p = printer();
        ticket(2, "patatine").saveAndPrint(host, "admin", 1, "ticket_unit.jssp");
        String s = read(p);
        assertEquals(2, count(s, "1 patatine\n    1 x 2,00\n"));
        assertEquals(2, count(s, CUT));
    }

    @Test
    public void courtesyNumberAndBarcodeOfAnArea() throws Exception {
        PrinterBean p = printer();
        AreaBean cucina = AreaCache.singleton().areaData(1);
        try {
            cucina.setRSequence(AreaBean.SEQ_AREASEQ);
            cucina.setArea_Bitopt(AreaBean.AREA_BITOPT_BARCODE);
            AreaCache.singleton().saveBean(cucina);
            TestServer.writeRegistry("printer.sequence.courtesy", "2");
            ticket(1, "patatine").saveAndPrint(host, "admin", 1, null);
            String s = take(p);
            Matcher m = Pattern.compile(X2 + "Nr\\. (\\d+)" + OFF).matcher(s);
            assertTrue(m.find());
            String nr = m.group(1);
            assertTrue(m.start() < s.indexOf(CUT));
            assertTrue(s.contains(W2 + "CUCINA" + OFF + "\n" + W2 + "Nr. " + nr + OFF + "\n"));
            assertTrue(s.contains("\u001dk\u0002"));
            TestServer.writeRegistry("printer.sequence.courtesy", "1");
            ticket(1, "patatine").saveAndPrint(host, "admin", 1, null);
            s = take(p);
            assertFalse(s.contains(X2 + "Nr. "));
            assertTrue(s.matches("(?s).*1 patatine\n    1 x 2,00\n- - [- ]*\nNr\\. \\d+\n.*"));
        } finally {
            cucina.setRSequence(AreaBean.SEQ_OFF);
            cucina.setArea_Bitopt(0);
            AreaCache.singleton().saveBean(cucina);
            TestServer.writeRegistry("printer.sequence.courtesy", "0");
        }
    }

    @Test
    public void rowSortOptionOrdersRowsAsTheArticleList() throws Exception {
        PrinterBean p = printer();
        try {
            TestServer.writeRegistry("ticket.artrows.sort", "1");
            ticket(1, "birra media", 1, "birra piccola").saveAndPrint(host, "admin", 1, null);
            assertTrue(take(p).contains("1 birra piccola\n    1 x 1,70\n1 birra media\n"));
            TestServer.writeRegistry("ticket.artrows.sort", "0");
            ticket(1, "birra media", 1, "birra piccola").saveAndPrint(host, "admin", 1, null);
            assertTrue(take(p).contains("1 birra media\n    1 x 3,00\n1 birra piccola\n"));
        } finally {
            TestServer.writeRegistry("ticket.artrows.sort", "1");
        }
    }

    @Test
    public void deletedTicketPrintsTheCancellationSlipOnlyWhereItsAreasPrint() throws Exception {
        PrinterBean cucina = printer("esc_pos.properties", "1", 0);
        PrinterBean bar = printer("esc_pos.properties", "2", 0);
        Integer key = ticket(1, "patatine").saveAndPrint(host, "admin", 1, null);
        take(cucina);
        take(bar);
        TicketHelper.delete_ticket(host, key);
        assertTrue(read(cucina).contains(X2 + "*** ANNULLATO ***" + OFF + "\n\u001bE\u0001Scontrino #" + key + "\u001bE\u0000\n"));
        assertEquals("", read(bar));
        assertEquals(TicketBean.STUS_DELETED, (int) TicketFactory.selectTicket_by_key(key).getTicketStus());
    }

    @Test
    public void searchDialogReprintsAndPaysNowOrLater() throws Exception {
        PrinterBean p = printer();
        Integer key = ticket(1, "mezzo acqua").saveAndPrint(host, "admin", 1, null);
        take(p);
        TicketHelper.reprint_ticket(null, key, 0);
        String s = read(p);
        assertFalse(s.contains(DRAWER));
        assertTrue(s.contains("- #" + key + "\n") && s.contains("1 mezzo acqua\n"));
        TicketHelper.paylater_ticket(key);
        assertEquals(10, (int) TicketFactory.selectTicket_by_key(key).getTicketStus());
        TicketHelper.pay_ticket(key);
        assertEquals(20, (int) TicketFactory.selectTicket_by_key(key).getTicketStus());
    }

    @Test
    public void openDrawerSendsTheKickByteForByte() throws Exception {
        PrinterBean pos = printer();
        PrinterBean forced = printer("esc_ascii.properties", "", PrinterBean.PRN_BITOPT_FORCEDRAWER);
        PrinterBean none = printer("esc_ascii.properties", "", 0);
        TicketOne.openDrawer();
        byte[] kick = { 0x1b, 0x70, 0x00, 0x32, (byte) 0xfa };
        assertArrayEquals(kick, Files.readAllBytes(new File(pos.getPrn_driver()).toPath()));
        assertArrayEquals(kick, Files.readAllBytes(new File(forced.getPrn_driver()).toPath()));
        assertFalse(new File(none.getPrn_driver()).exists());
    }

    @Test
    public void cashSubtotalPrintsOnPrintersNotOnlyForTickets() throws Exception {
        PrinterBean p = printer();
        PrinterBean onlyTickets = printer("esc_pos.properties", "", PrinterBean.PRN_BITOPT_ONLYTICKET);
        TicketBak t = ticket(1, "birra media");
        t.ticketData().setTicketStus(TicketBean.STUS_PAID);
        t.saveAndPrint(host, "admin", 1, null);
        take(p);
        take(onlyTickets);
        CashingSubtot.printSum(host, "*", false);
        assertTrue(read(p).matches("(?s).*\\* totali \u001bE\u0001" + host + "\u001bE\u0000\n.*\\d+ scontrini tot\\.incassato .*"));
        CashingSubqt.printSumqt(host, "*", false);
        assertTrue(read(p).matches("(?s).*\\d+ birra media +[\\d.]+,\\d\\d\n.*"));
        assertEquals("", read(onlyTickets));
    }

    @Test
    public void seatBillPrintsItsSummaryThenOpensTheDrawer() throws Exception {
        PrinterBean p = printer();
        TicketBak t = ticket(2, "birra piccola");
        t.ticketData().setTSeat("A02");
        Integer key = t.saveAndPrint(host, "admin", 1, null);
        take(p);
        ArrayList<TicketBean> tickets = new ArrayList<TicketBean>(Arrays.asList(TicketFactory.selectTicket_by_key(key)));
        SeatSummaryBiz.print_summary("A02", tickets);
        String s = read(p);
        assertTrue(s.contains("- riepilogo\n" + W2 + "* Seat: A02" + OFF + "\n"));
        assertTrue(s.contains("02 birra piccola\n    x 1,70\n"));
        assertTrue(s.contains(W2 + "TOTAL 3,40" + OFF));
        assertTrue(s.endsWith(CUT + DRAWER));
    }

    @Test
    public void miniMenuPrintsTheArticlesOfTheChosenAreas() throws Exception {
        PrinterBean p = printer();
        PrintMiniMenu.print("2");
        String s = read(p);
        assertTrue(s.contains("\t" + W2 + "->> BAR" + OFF + "\n"));
        assertTrue(s.contains("____ " + W2 + "birra piccola" + OFF + "\n\tx 1,70\n"));
        assertFalse(s.contains("patatine"));
    }

    @Test
    public void tombolaCardsPrintTitleNumberAndImage() throws Exception {
        PrinterBean p = printer();
        // the steps of TombolaPrintDialog.printCartella for one card of one sheet
        TombolaBean[] beans = TombolaLogic.get_next_cartella_seq("Sagra", 1);
        BufferedImage img = IMAGECreator.convertToImage(200, 100, new Font("Dialog", Font.PLAIN, 10), beans[0].getTomb_Scheda64());
        PrinterManager.printFlowTombola(p, PrinterManager.loadEscDriver(p), beans[0].getTomb_Estraz(),
                new String[] { "Sagra" }, new BufferedImage[] { img }, new String[] { "" + beans[0].getTomb_Key() });
        String s = read(p);
        assertTrue(s.contains(X2 + "Sagra" + OFF + "\n* scheda #" + beans[0].getTomb_Key() + "\n\u001dv0\u0000"));
        assertTrue(s.endsWith(CUT));
    }

    @Test
    public void luckyTicketWinsAndNamesItsFreeArticles() throws Exception {
        PrinterBean p = printer();
        int acqua = art("mezzo acqua");
        try {
            TestServer.writeRegistry("ticket.lucky.every", "1");
            TestServer.writeRegistry("ticket.lucky.minpay", "0");
            TestServer.writeRegistry("ticket.lucky.artcsv", "" + acqua);
            TicketOne.singleton().addItem2(1, art("patatine"), true, false);
            assertTrue(TicketOne.singleton().saveAndPrintThis(1, null));
            assertArrayEquals(new Integer[] { acqua }, LuckyTicket.getFreeArticles());
            assertTrue(read(p).contains("1 patatine\n"));
        } finally {
            TicketOne.singleton().reset();
            TestServer.writeRegistry("ticket.lucky.every", "0");
        }
    }

    @Test
    public void newPlayerCardPrintsBehindTheGamesGate() throws Exception {
        assertFalse(cfg.hasRegistrationFor(4)); // the demo builds no "New player" (F11) menu item
        PrinterBean p = printer();
        TestServer.writeRegistry("sms.phone.nr", "3330001111");
        SmsPlayerBean player = new SmsPlayerBean();
        player.setPlayerPassword("K7QX");
        player.setPlayerCtag("tavolo 4");
        player.setPlayerSex("F");
        player.setEyesSuggest("verdi");
        SmsPlayerFactory.writeSmsPlayer(player);
        PrintSmsPlayer.printPlayer(player);
        String s = read(p);
        assertTrue(s.contains(X2 + "Giocatore " + player.getPlayerKey() + OFF + "\n\u001bE\u0001Password: K7QX\u001bE\u0000\n"));
        assertTrue(s.contains("Categoria: tavolo 4\nSesso: F\nOcchi: verdi\n\n"));
        assertFalse(s.contains("Segno:"));
        assertTrue(s.contains("al 3330001111 con: xN messaggio\n"));
    }

    @Test
    public void privateSmsPrintsBehindTheGamesGate() throws Exception {
        assertFalse(cfg.hasRegistrationFor(4)); // the demo builds no "Print private SMS" (F12) menu item
        PrinterBean p = printer();
        TestServer.writeRegistry("sms.phone.nr", "3330001111");
        SmsBean sms = new SmsBean();
        sms.setFromCell("+390000000001");
        sms.setToPlayer(7);
        sms.setSmsCode("ABCD");
        sms.setSmsOutbox("x7 ciao");
        PrintSmsPlayer.printPrivateMessage(sms);
        String s = read(p);
        assertTrue(s.contains(X2 + "Giocatore 7" + OFF + "\n\u001bE\u0001x7 ciao\u001bE\u0000\n"));
        assertTrue(s.contains("invia un SMS al 3330001111\ncon: ABCD messaggio\n"));
    }

    // ---- rules ----

    @Test
    public void everyDriverFileDefinesEveryKeyTheCodeReads() throws Exception {
        PrinterBean pb = new PrinterBean();
        for (String plang : PrinterBean.PRN_PLANG_LIST) {
            pb.setPrn_plang(plang);
            HashMap<String, String> esc = PrinterManager.loadEscDriver(pb);
            for (String k : new String[] { "b", "b-off", "size2x", "size2x-off", "size2w", "size2w-off", "cut2", "drawer" })
                assertNotNull(plang + " " + k, esc.get(k));
        }
        pb.setPrn_plang("esc_gd.properties");
        assertEquals("<b>", PrinterManager.loadEscDriver(pb).get("b"));
    }

    @Test
    public void codesAboveSevenBitsArriveByteForByte() throws Exception {
        PrinterBean p = printer();
        p.setPrn_Hexinit("0x1b 0x40 0x80 0xff");
        PrinterFactory.writePrinter(p);
        PrintMiniMenu.print("2");
        byte[] b = Files.readAllBytes(new File(p.getPrn_driver()).toPath());
        assertArrayEquals(new byte[] { 0x1b, 0x40, (byte) 0x80, (byte) 0xff, 0x1d, 0x21, 0x11 }, Arrays.copyOf(b, 7));
    }

    @Test
    public void ticketGoesOnlyToEnabledPrintersOfItsAreasAndSeats() throws Exception {
        PrinterBean cucina = printer("esc_pos.properties", "1", 0);
        PrinterBean bar = printer("esc_ascii.properties", "2", 0);
        PrinterBean off = printer("esc_pos.properties", "", PrinterBean.PRN_BITOPT_ENABLED);
        PrinterBean seated = printer("esc_pos.properties", "", 0);
        seated.setPrn_seats("*");
        PrinterFactory.writePrinter(seated);
        ticket(1, "patatine", 1, "birra piccola").saveAndPrint(host, "admin", 1, null);
        assertTrue(read(cucina).contains("1 patatine") && !read(cucina).contains("birra"));
        assertTrue(read(bar).contains("BAR\n1 birra piccola\n") && !read(bar).contains("patatine"));
        assertEquals("", read(off));
        assertEquals(DRAWER, read(seated));
    }

    @Test
    public void eachTicketBreakEndsDocketsWhereItsNameSays() throws Exception {
        String[] breaks = PrinterBean.PRN_BREAK_LIST;
        int[] cuts = { 1, 2, 3, 4 }; // continue, area, article, unit
        PrinterBean[] p = new PrinterBean[breaks.length];
        for (int i = 0; i < breaks.length; i++) {
            p[i] = printer();
            p[i].setPrn_break(breaks[i]);
            PrinterFactory.writePrinter(p[i]);
        }
        ticket(2, "patatine", 1, "panino hamburger", 1, "birra media").saveAndPrint(host, "admin", 1, null);
        for (int i = 0; i < breaks.length; i++)
            assertEquals(breaks[i], cuts[i], count(read(p[i]), CUT));
    }

    @Test
    public void demoNoticeFramesEveryPrintAndFiftyTicketsStopTheSave() throws Exception {
        assertNull(cfg.getRegistrationName());
        PrinterBean p = printer();
        PrintMiniMenu.print("2");
        String s = read(p);
        assertTrue(s.contains("\u001bE\u0001" + I18n.ZENVIRIX_NOT_REGISTRED + "\u001bE\u0000\n"));
        assertTrue(s.contains("@@ " + I18n.ZENVIRIX_WWW_VISIT + " @@\n"));
        while (TicketFactory.countTicket() < 50)
            TicketFactory.createTicket(new TicketBean(), new ArrayList<TicketItemBean>(), false);
        take(p);
        try {
            ticket(1, "patatine").saveAndPrint(host, "admin", 1, null);
            fail("ticket 51 saved in demo mode");
        } catch (Exception e) {
            assertEquals(I18n.ZENVIRIX_NOT_REGISTRED + "\nMax Tickets: 50", e.getMessage());
        }
        assertEquals(50, TicketFactory.countTicket());
        assertEquals("", read(p));
    }

    @Test
    public void scanOfASequenceGivenAgainAfterTheWrapFindsTheNewestTicket() throws Exception {
        printer();
        AreaBean cucina = AreaCache.singleton().areaData(1);
        try {
            cucina.setRSequence(AreaBean.SEQ_AREASEQ);
            cucina.setArea_Maxseq(1);
            AreaCache.singleton().saveBean(cucina);
            ticket(1, "patatine").saveAndPrint(host, "admin", 1, null);
            Integer key = ticket(1, "patatine").saveAndPrint(host, "admin", 1, null);
            assertEquals("READY: " + key + " 1", ScodaFactory.scoda_barcode("1"));
        } finally {
            cucina.setRSequence(AreaBean.SEQ_OFF);
            cucina.setArea_Maxseq(199);
            AreaCache.singleton().saveBean(cucina);
        }
    }

    @Test
    public void logoReadFromAStreamInChunksIsStoredWhole() throws Exception {
        byte[] png = Files.readAllBytes(new File("src/main/resources/img/prn-left.png").toPath());
        LogoBean logo = new LogoBean();
        logo.setLogo_ByInputStream(new SequenceInputStream(new ByteArrayInputStream(png, 0, 100), new ByteArrayInputStream(png, 100, png.length - 100)));
        assertArrayEquals(png, logo.getLogo_Bytes());
    }
}
