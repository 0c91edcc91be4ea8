/*
 * Builds ticket printouts and sends them to the printers configured for a host. Each public entry
 * point loads that host's printers, skips disabled ones, and loads each printer's escape-code
 * driver. print and ticketKiller then pass a header, a body and a footer to
 * PrinterManager.printFlow2, while openDrawer sends a raw drawer sequence instead; the three
 * differ in which printers they pick and what they send. For print, composeMap first filters the
 * ticket's items through the printer's seat and area lists into a map, which makeBody hands to a
 * script template. makeHeader and makeFooter build plain text from the ticket. The comma-list
 * matching on areas and seats treats an empty entry as matching everything.
 */
package zenvirix.biz;

import zenvirix.dao.AreaBean;
import zenvirix.dao.AreaCache;
import zenvirix.dao.ArticleBean;
import zenvirix.dao.ArticleCache;
import zenvirix.dao.DbUtils;
import zenvirix.dao.PrinterBean;
import zenvirix.dao.PrinterFactory;
import zenvirix.dao.TicketBean;
import zenvirix.dao.TicketItemBean;
import zenvirix.printer.PrinterManager;
import zenvirix.util.CentInteger;
import zenvirix.util.Helper;
import zenvirix.util.I18n;
import zenvirix.util.ZenvirixCfg;
import zenvirix.util.JsspCompiler;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Logger;

import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;

/**
 * <p>Utility class for manage printers.</p>
 **/

public final class PrintTicket {
    private static Logger log = Logger.getLogger(PrintTicket.class.getName());
    private static SimpleDateFormat sdfTimestamp = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");

    /**
     * Cannot be invoked
     */
    private PrintTicket() {
        super();
    }


    /**
     * Print a Ticket
     *
     * @param hostname  ticket origin hostname
     * @param bak       ticket to print
     * @param areaMap   areamap (used for sequence)
     * @param breakFeed arbitrary break feed
     * @throws Exception
     */
    public static void print(String hostname, TicketBak bak, HashMap areaMap, String breakFeed) throws Exception {
        // Only an empty printer list raises an error; if every printer is disabled or none matches
        // the ticket, the call returns without printing anything.
        ArrayList printers = PrinterFactory.selectByHostname(hostname);
        if (printers.size() <= 0)
            throw new Exception(I18n.s("No printer found, please setup printer"));

        for (Iterator iterator = printers.iterator(); iterator.hasNext(); ) {
            PrinterBean pr = (PrinterBean) iterator.next();

            if (!pr.isPrn_Enabled())
                continue;

            log.fine("print to " + pr.getPrn_driver());

            // A fresh map is made for each printer, because composeMap fills it with only the
            // items that this printer's seat and area lists accept.
            HashMap loopMap = new HashMap();
            boolean ticCopy = composeMap(pr, loopMap, bak, areaMap);
            // composeMap returns false when the seat does not match or no item survives the area
            // filter, so that printer gets no slip; a ticket holding only tag articles never
            // produces a slip.
            if (!ticCopy)
                continue;

            HashMap esc = PrinterManager.loadEscDriver(pr);
            // breakFeed is passed to makeBody as the template file name under res/; when the
            // caller gives null, the printer's own prn_break setting is used instead.
            PrinterManager.printFlow2(
                    pr, esc,
                    makeHeader(esc, pr, bak.ticketBean),
                    makeBody(loopMap, pr, breakFeed == null ? pr.getPrn_break() : breakFeed, esc),
                    makeFooter(esc, pr, bak.ticketBean));

        }
    }


    /**
     * Print a ticket kille on some printer only
     * @param hostname  ticket hostname origin
     * @param ticket    ticket to print
     * @param areaKeys  area to print on
     * @throws Exception
     */
    public static void ticketKiller(String hostname, TicketBean ticket, ArrayList<Integer> areaKeys) throws Exception {
        // Unlike print, an empty printer list is not an error here; nothing is sent.
        ArrayList printers = PrinterFactory.selectByHostname(hostname);
        // Records the printers already sent the killer slip, so a printer serving several of the
        // requested areas prints it once; e.g. areas [1,2] and a printer listing "1,2" give one
        // slip, not two.
        HashMap done = new HashMap();

        for (Integer areaKey : areaKeys) {
            for (Iterator iterator = printers.iterator(); iterator.hasNext(); ) {
                PrinterBean pr = (PrinterBean) iterator.next();
                if (!pr.isPrn_Enabled())
                    continue;

                // Wrapping the list in commas makes each area match as a whole entry, so ",12,"
                // does not contain ",1,". An empty list, or any empty entry, yields ",," and the
                // printer accepts every area.
                String prareas = "," + pr.getPrn_areas() + ",";
                if (prareas.indexOf(",,") == -1) {
                    log.fine("" + prareas + " / " + areaKey);
                    if (prareas.indexOf("," + areaKey + ",") == -1)
                        continue;
                }

                if (done.get(pr) != null)
                    continue;

                log.info("send killer to " + pr.getPrn_driver());

                HashMap map = new HashMap();
                // The killer template receives only the ticket, under the same key that composeMap
                // uses.
                map.put("ticket_obj", ticket);

                HashMap esc = PrinterManager.loadEscDriver(pr);
                PrinterManager.printFlow2(
                        pr, esc,
                        makeHeader(esc, pr, ticket),
                        makeBody(map, pr, "ticket_killer.jssp", esc),
                        makeFooter(esc, pr, ticket));

                done.put(pr, 1);
            }
        }
    }


    /**
     * Open the payment drawer
     *
     * @param hostname hostname
     * @throws Exception
     */
    public static void openDrawer(String hostname) throws Exception {
        ArrayList printers = PrinterFactory.selectByHostname(hostname);
        HashMap done = new HashMap();

        for (Iterator iterator = printers.iterator(); iterator.hasNext(); ) {
            PrinterBean pr = (PrinterBean) iterator.next();

            if (!pr.isPrn_Enabled())
                continue;

            // Skips a printer that appears more than once in the host's list.
            if (done.get(pr) != null)
                continue;

            HashMap esc = PrinterManager.loadEscDriver(pr);
            String drawer = (String) esc.get("drawer");
            // A printer whose driver defines no drawer sequence is skipped unless its force-drawer
            // option bit is set, in which case a built-in sequence is sent instead.
            if (DbUtils.isnvl(drawer))
                if (pr.hasPrn_Bitopt(PrinterBean.PRN_BITOPT_FORCEDRAWER))
                    drawer = ZenvirixCfg.hexItIfn("0x1b 0x70 0x00 0x32 0xfa");
                else
                    continue;

            log.fine("open drawer on " + pr.getPrn_driver());

            StringBuffer body = new StringBuffer(drawer);
            // Sent raw, with no header or footer, since the drawer sequence is the whole payload.
            PrinterManager.printFlowRaw(pr, esc, body);

            done.put(pr, 1);
        }
    }


    /* *************************************************** */
    /* internals                                           */
    /* *************************************************** */
    // return true if it should be printed
    private static boolean composeMap(PrinterBean pr, HashMap map, TicketBak bak, HashMap areaMap) throws Exception {
        // The seat filter runs first: a printer whose seat list rejects this ticket's seat gets
        // nothing, and no map entries are made.
        if (!match_prn_seats(bak.getTicketSeat(), pr.getPrn_seats()))
            return false;

        ArticleCache.singleton();

        map.put("ticket_obj", bak.ticketBean);
        map.put("printer.sequence.courtesy", Helper.singleton().zenvirixCfg.getRegProperty("printer.sequence.courtesy"));

        // Option bits are stored as 1 or 0 rather than as booleans.
        map.put("printer.bitopt.withprice", pr.hasPrn_Bitopt(PrinterBean.PRN_BITOPT_WITHPRICE) ? 1 : 0);
        map.put("printer.bitopt.priceondesc", pr.hasPrn_Bitopt(PrinterBean.PRN_BITOPT_PRICEONDESC) ? 1 : 0);
        map.put("printer.bitopt.witharea", pr.hasPrn_Bitopt(PrinterBean.PRN_BITOPT_WITHAREA) ? 1 : 0);

        // Groups accepted items by item area. Each value holds the AreaBean under "area", that
        // area's entry from areaMap under "areaSequence", and the items under "itemList" in ticket
        // order.
        HashMap metaAreaHash = new HashMap();
        map.put("metaAreaHash", metaAreaHash);

        // Stays true until at least one item is placed in an area list; tag articles and filtered
        // items leave it unchanged.
        boolean missingList = true;
        // **********************************************************
        String prareas = "," + pr.getPrn_areas() + ",";

        // Collects the short descriptions of tag articles, comma joined, so two tags give "A,B".
        // Tags are gathered from all items regardless of area and never enter an item list.
        StringBuffer tags = new StringBuffer("");
        for (int i = 0; i < bak.ticketItemBeans.size(); i++) {
            TicketItemBean itemBean = bak.ticketItemBeans.get(i);
            ArticleBean artBean = ArticleCache.singleton().selectArticleData(itemBean.getItemArt());
            // An item whose article is not in the cache is handled like a normal article; only
            // known articles whose type is neither tag nor normal are dropped.
            if (artBean != null) {
                if (artBean.getArtType().intValue() == ArticleBean.ART_TYPE_TAG) { // tag article
                    if (tags.length() > 0)
                        tags.append(",");
                    tags.append(artBean.getShortDesc());
                    continue;
                } else if (artBean.getArtType().intValue() == ArticleBean.ART_TYPE_NORMAL) {
                    // ok
                } else
                    continue;
            }
            // This is the same whole-entry area test as in ticketKiller: an empty area list
            // accepts every item.
            if (prareas.indexOf(",,") == -1) {
                log.fine("" + prareas + " / " + itemBean.getItemArea());
                if (prareas.indexOf("," + itemBean.getItemArea() + ",") == -1)
                    continue;
            }

            List itemList = null;

            HashMap metaArea = (HashMap) metaAreaHash.get(itemBean.getItemArea());
            if (metaArea == null) {
                // The area is looked up only once; later items of the same area reuse its entry.
                // ab is dereferenced right away, so the area is expected to be known to AreaCache.
                AreaBean ab = AreaCache.singleton().areaData(itemBean.getItemArea());
                // ***************************************************
                metaArea = new HashMap();
                metaArea.put("area", ab);
                // areaMap is keyed by the area's own key; an absent key stores null.
                metaArea.put("areaSequence", areaMap.get(ab.getAreaKey()));
                itemList = new ArrayList();
                metaArea.put("itemList", itemList);
                metaAreaHash.put(itemBean.getItemArea(), metaArea);
                // ***************************************************
            } else {
                // metaArea
                itemList = (List) metaArea.get("itemList");
            }

            itemList.add(itemBean);

            missingList = false;

        } // for each item in ticket
        map.put("tags", tags.toString());
        // **********************************************************


        return !missingList;
    }


    // body printed the same for all customer
    private static StringBuffer makeBody(HashMap map, PrinterBean pr, String template, HashMap<String, String> esc) throws Exception {
        // A new compiler and a new script engine are made on each call, so no script state carries
        // over between printers.
        JsspCompiler incl = new JsspCompiler();

        String src = incl.readAndCompile("res/" + template, "out.print");
        ScriptEngineManager fac = new ScriptEngineManager();
        // The engine is looked up by the name "js" through javax.script. The template sees the
        // logger, the output collector, the escape-code map and the composed map as log, out, esc
        // and prmap.
        ScriptEngine engine = fac.getEngineByName("js");
        engine.put("log", log);
        OutToString out = new OutToString();
        engine.put("out", out);
        engine.put("esc", esc);
        engine.put("prmap", map);
        engine.eval(src);
        // Whatever the script wrote to out becomes the body text.
        return new StringBuffer(out.toString());
    }

    /**
     * Each header line starts with "* ". The notice, customer, waiter, seat and note lines appear
     * only when their value is not empty according to DbUtils.isnvl.
     */
    private static StringBuffer makeHeader(HashMap<String, String> esc, PrinterBean pr, TicketBean ticketBean) throws Exception {
        StringBuffer header = new StringBuffer("");

        if (!DbUtils.isnvl(pr.getNotice()))
            header.append("* " + pr.getNotice() + "\n");
        header.append("* ");
        // The shared SimpleDateFormat is not thread-safe, so concurrent prints take turns on it.
        synchronized (sdfTimestamp) {
            header.append(sdfTimestamp.format(ticketBean.getCreationDate()));
        }
        // The timestamp line ends with " - #" followed by the ticket key.
        header.append(" - #");
        header.append(ticketBean.getTicketKey());
        header.append("\n");
        if (!DbUtils.isnvl(ticketBean.getTCustomer()))
            header.append("* " + I18n.s("Customer") + ": " + ticketBean.getTCustomer() + "\n");
        if (!DbUtils.isnvl(ticketBean.getTWaiter()))
            header.append("* " + I18n.s("Waiter") + ": " + ticketBean.getTWaiter() + "\n");
        if (!DbUtils.isnvl(ticketBean.getTSeat())) {
            // Seat is the only header line printed double width, wrapped in the driver's size2w
            // and size2w-off codes.
            header.append(esc.get("size2w"));
            header.append("* " + I18n.s("Seat") + ": " + ticketBean.getTSeat());
            header.append(esc.get("size2w-off"));
            header.append("\n");
        }
        if (!DbUtils.isnvl(ticketBean.getTNote()))
            header.append("* " + ticketBean.getTNote() + "\n");

        // A blank line separates the header from the body.
        header.append("\n");

        log.fine("header=" + header + "=");

        return header;
    }


    private static StringBuffer makeFooter(HashMap<String, String> esc, PrinterBean pr, TicketBean ticketBean) throws Exception {
        StringBuffer footer = new StringBuffer("");
        // The footer stays empty unless the printer shows prices in either form, matching the
        // price bits that composeMap passes to the template.
        if (!(pr.hasPrn_Bitopt(PrinterBean.PRN_BITOPT_WITHPRICE) || pr.hasPrn_Bitopt(PrinterBean.PRN_BITOPT_PRICEONDESC)))// print prices ??
            return footer;

        footer.append("------------------------------------------\n");
        // Amount and discount are integers formatted by CentInteger. E.g. amount 1250 with
        // discount 250 prints a discount line and a total of 1000, while a discount of zero or
        // less is neither printed nor subtracted.
        int dtot = ticketBean.getTicketAmount();

        if (ticketBean.getTicketDiscount().intValue() > 0) {
            footer.append("        " + I18n.s("Discount") + " " + CentInteger.toString(ticketBean.getTicketDiscount(), true));
            footer.append("\n");
            dtot -= ticketBean.getTicketDiscount().intValue();
        }

        footer.append("");
        footer.append(esc.get("size2w"));
        footer.append(I18n.s("TOTALE"));
        footer.append(" ");
        footer.append(CentInteger.toString(dtot, true));
        // The currency label comes from the party.currency setting and is appended after the
        // amount.
        footer.append(" " + Helper.singleton().zenvirixCfg.getRegProperty("party.currency"));
        footer.append(esc.get("size2w-off"));
        footer.append("\n");

        log.fine("footer=" + footer + "=");

        return footer;
    }


    /**
     * The seat list is comma-wrapped so entries match whole. An empty entry accepts any seat, a
     * seat of 0 or less matches only a "!" entry, and a positive seat matches "*" or its own
     * number. E.g. the list "3,7" accepts seat 7 and rejects seats 5 and 0.
     */
    private static boolean match_prn_seats(int seat, String lst) {
        String plst = "," + lst + ",";

        if (plst.indexOf(",,") >= 0)  // all lst
            return true;

        if (seat <= 0) {
            if (plst.indexOf(",!,") >= 0)
                return true;
        } else {
            if (plst.indexOf(",*,") >= 0)
                return true;
            if (plst.indexOf("," + seat + ",") >= 0)
                return true;
        }

        return false;
    }
}
