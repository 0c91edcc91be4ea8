/*
 * Lays out a docket from info, message and legal text and sends it to a printer through hook
 * methods that PrinterAscii and PrinterGd override to build their own output. makeDockets walks
 * the rows with a small state machine, expands %logo% and %barcode% markers, and breaks pages when
 * cbIsEoff reports a full page, repeating the info rows at the top of each page. cbPrintBuffer
 * must run afterwards to send what the hooks built: appended to a file, as Printable page jobs, or
 * as a raw byte job. The static maps keep footer and logo rotation going across calls and
 * instances.
 */
package zenvirix.printer;

import zenvirix.dao.DbUtils;
import zenvirix.dao.PrinterBean;
import zenvirix.dao.ScodaFactory;
import zenvirix.util.Helper;
import zenvirix.util.ZenvirixCfg;

import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterJob;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.print.Doc;
import javax.print.DocFlavor;
import javax.print.DocPrintJob;
import javax.print.PrintService;
import javax.print.SimpleDoc;
import javax.print.attribute.HashPrintRequestAttributeSet;

import org.json.JSONObject;

public class PrinterBase {
    private static Logger log = Logger.getLogger(PrinterBase.class.getName());
    //---
    Pattern reg_barcode = null;
    /**
     * The marker takes the whole line, and the text around it is not printed. The digits are
     * looked up as a position name in the logo JSON, not used as a logo key.
     */
    Pattern reg_logo = null;
    //---
    private static HashMap<String, Integer> cycleMap = new HashMap<String, Integer>();
    /**
     * Per position name, the logo key next_logo_key returned last, so successive dockets rotate
     * through the matching logos.
     */
    public static HashMap<String, Integer> last_logo_map = new HashMap<String, Integer>(); 
    public PrinterBase() {
        reg_barcode = Pattern.compile("(.*)%barcode tk=(.*) sq=(.*)%(.*)");
        reg_logo = Pattern.compile("(.*)%logo ak=(\\d+)%(.*)");
    }
    boolean makeDockets(PrinterBean ptb, HashMap<String, String> hhSys,
                        StringBuffer sbInfo,
                        StringBuffer sbMsg,
                        StringBuffer sbLegal) throws Exception {
        // Without message rows, nothing is laid out and false is returned.
        if (sbMsg.length() <= 0) { return false; }

        String logopos_json = ptb.getPrn_logopos_json();
        // The JSON maps each logo key to a comma-separated list of position names, such as "T" for
        // top and "B" for bottom.
        if (logopos_json == null || logopos_json.equals("")) { logopos_json = "{}"; }
        JSONObject jo1 = new JSONObject(logopos_json);

        //
        String[] aFoot = new String[0];
        if (ptb.isPrnCyclefoot()) {
            aFoot = DbUtils.splitString(Helper.singleton().zenvirixCfg.getRegProperty("printer.footers"), "\n");
        }
        String cyFoot = (String)nextCycleItem(aFoot,"msglist");
        // The rotating footer is appended to the caller's sbLegal before it is split, so it prints
        // as the last legal row.
        if (cyFoot != null) { sbLegal.append(cyFoot + "\n"); }
        //
        String[] saInfo = splitRows(sbInfo);
        String[] saMsg = splitRows(sbMsg);
        String[] saLegal = splitRows(sbLegal);
        //
        boolean retflag = false;
        // states: 10 info rows, 20 message rows, 30 legal rows, 40 final form feed
        int satus = 10;
        int kerror = 0;
        int k10 = 0, k20 = 0, k30 = 0;
        Integer logo_ak = null;
        String linx = null;
        while (kerror == 0) {
            linx = null;
            switch (satus) {
            case 10:
                if (k10 >= saInfo.length) { satus = 20; break; }
                // The top logo comes before the first info row of every page, because a page break
                // sets k10 back to 0.
                if (k10 <= 0) {
                    logo_ak = next_logo_key(jo1,"T");
                    if (logo_ak != null) { cbAddLogo(logo_ak); }
                }
                linx = saInfo[k10++];
                break;
            case 20:
                if (k20 >= saMsg.length) { satus = 30; break; }
                linx = saMsg[k20++];
                break;
            case 30:
                if (k30 >= saLegal.length) {
                    // The bottom logo follows the last legal row; state 40 then emits one final
                    // "%ff%" and ends the loop.
                    logo_ak = next_logo_key(jo1, "B");
                    if (logo_ak != null) { cbAddLogo(logo_ak); }
                    satus = 40;
                    break;
                }
                linx = saLegal[k30++];
                break;
            case 40:
                linx = "%ff%";
                ++kerror;
                break;
            default:
                ++kerror;
                break;
            }
            if (linx == null) { continue; }
            Matcher match1 = reg_logo.matcher(linx);
            if (match1.matches()) {
                logo_ak = next_logo_key(jo1,match1.group(2));
                if (logo_ak != null) { cbAddLogo(logo_ak); }
                continue;
            }
            Matcher match = reg_barcode.matcher(linx);
            if (match.matches()) {
                // When no EAN-13 can be made from tk and sq, the line falls through and prints as
                // plain text with the marker still in it.
                String ean13 = ScodaFactory.make_ean13_by_tk_sq(match.group(2),match.group(3));
                if (ean13 != null) {
                    cbAddLine(""+match.group(1));
                    cbAddEAN13(ean13);
                    cbAddLine(""+match.group(4));
                    continue;
                }
            }
            // cbIsEoff is asked before the line is written, so a full page is detected by the row
            // that would overflow it. Take a page full at 5 lines, 2 info rows and 4 message rows:
            // page 1 holds both info rows and messages 1 to 3, message 4 is pushed back, and page
            // 2 repeats the info rows before printing it.
            if (linx.startsWith("%ff%") || cbIsEoff()) {
                // a message row that did not fit is repeated on the next page
                if (!linx.startsWith("%ff%") && satus == 20) { --k20; }
                cbAddFormFeed(); satus = 10; k10 = 0;
            }
            else {
                // retflag records that at least one plain row reached the output.
                cbAddLine(linx); retflag = true;
            }
        }
        return retflag;
    }
    public void cbPrintBuffer(PrinterBean ptb) throws Exception {
        // Optional init bytes are sent as a separate raw job, ahead of the content.
        String phx = ZenvirixCfg.hexItIfn(ptb.getPrn_Hexinit());
        if (phx != null && !phx.equals("")) {
            printRawBytes(ptb,phx.getBytes("ISO-8859-1"));
        }
        //
        if (ptb.hasPrn_Bitopt(PrinterBean.PRN_BITOPT_SYSTEM)) {
            FileOutputStream fos2 = new FileOutputStream(ptb.getPrn_driver(), true);
            try { fos2.write(cbGetFlow()); } finally { fos2.close(); }
            return;
        }
        //
        PrintService ps = PrinterManager.getPrintService_cached(ptb);
        if (ptb.isPrnGd()) {
            // With this option, each page goes out as its own job followed by a raw byte sequence,
            // until cbPrintable returns null past the last page. Otherwise a single job with index
            // -1 prints all pages.
            boolean isexportPages = ptb.hasPrn_Bitopt(PrinterBean.PRN_BITOPT_FORCECUT2);
            PrinterJob pringj = PrinterJob.getPrinterJob();
            pringj.setPrintService(ps);
            pringj.setJobName("zenvirix ticket");
            PageFormat pf = pringj.defaultPage();
            PrinterExtra.deserialize_pagejson_to_PageFormat(ptb.getPrn_pagejson(), pf);                
            Printable pr1 = null;
            int pageno = 0;
            while (true) {
                if (isexportPages) {
                    pr1 = cbPrintable(pageno);
                }
                else {
                    pr1 = cbPrintable(-1);
                }
                if (pr1 == null) { break; }
                pringj.setPrintable(pr1,pringj.validatePage(pf));
                pringj.print();
                //
                if (!isexportPages) { break; }
                printRawBytes(ptb,ZenvirixCfg.hexItIfn("0x1b 0x6d").getBytes("ISO-8859-1"));
                ++pageno;
            }
        }
        else {
            // Other printers get the cbGetFlow bytes as a raw job, and the service detects the
            // format.
            DocFlavor df = DocFlavor.BYTE_ARRAY.AUTOSENSE;
            Doc dd = new SimpleDoc(cbGetFlow(),df,null);
            DocPrintJob dpp = ps.createPrintJob();
            dpp.print(dd,new HashPrintRequestAttributeSet());
        }
    }
    public void printRawBytes(PrinterBean ptb, byte[] pbuf) throws Exception {
        if (ptb.hasPrn_Bitopt(PrinterBean.PRN_BITOPT_SYSTEM)) {
            FileOutputStream fos2 = new FileOutputStream(ptb.getPrn_driver(), true);
            try { fos2.write(pbuf); } finally { fos2.close(); }
            return;
        }
        PrintService ps = PrinterManager.getPrintService_cached(ptb);
        DocPrintJob dpp = ps.createPrintJob();
        DocFlavor df = DocFlavor.BYTE_ARRAY.AUTOSENSE;
        Doc dd = new SimpleDoc(pbuf,df,null);
        dpp.print(dd,new HashPrintRequestAttributeSet());                
    }
    private String[] splitRows(StringBuffer sb1) {
        // Drops carriage returns and one trailing newline, then splits while keeping empty rows.
        // "a\nb\n" gives ["a","b"], "a\n\n" gives ["a",""], and an empty buffer gives one empty
        // row.
        String[] retarr = sb1.toString()
                               .replaceAll("\\r","")
                    .replaceFirst("\\n$","")
                                       .split("\\n",-1);
        return retarr;
    }
    /**
     * The default hooks only log; each subclass overrides the ones its output needs.
     */
    protected void cbAddLogo(int ak) throws Exception {
        log.info("n/d");
    }
    protected void cbAddLine(String s) throws Exception {
        log.info("n/d");
    }
    protected boolean cbIsEoff() throws Exception {
        return false;
    }
    protected void cbAddFormFeed() throws Exception {
        log.info("n/d");
    }
    protected void cbAddEAN13(String s) throws Exception {
        log.info("n/d");
    }
    protected void cbAddImage(BufferedImage im) throws Exception {
        log.info("n/d");
    }
    protected byte[] cbGetFlow() throws Exception  {
        throw new Exception("Not available for this printer");
    }
    protected Printable cbPrintable(int onlypage) throws Exception  {
        throw new Exception("Not available for this printer");
    }
    public static Object nextCycleItem(Object[] items, String key) {
        // An empty list returns null and leaves the stored index untouched.
        if (items.length <= 0) { return null; }
        Integer kcyl = cycleMap.get(key);
        log.fine("key="+key+" cur="+kcyl);
        // The first call for a key returns item 0 and later calls the next item modulo the length,
        // so three footers come out as 0, 1, 2, 0.
        kcyl = (kcyl == null) ? 0:((kcyl+1)%items.length);
        cycleMap.put(key,kcyl);
        return items[kcyl];
    }
    public static Integer next_logo_key(JSONObject jo1, String pos) throws Exception {
        // retin starts at -1, meaning the previous key has not been seen yet. null marks that the
        // previous key was just passed, so the next match should be taken.
        Integer retin = -1, fstin = null, last_ak = last_logo_map.get(pos);
        Iterator<?> it1 = jo1.keys();
        while (it1.hasNext()) {
            // Keys must parse as integers, or this throws. They are visited in the order
            // jo1.keys() yields them.
            Integer kknn = new Integer(""+it1.next());
            String plogo = jo1.getString(""+kknn);
            boolean isfound = false;
            for (String pitem : DbUtils.splitString(plogo,",")) {
                if (pos.equals(pitem)) { isfound = true; break; }
            }
            if (isfound) {
                // Take keys 1, 2 and 3, all listing "T", with last key 2: key 1 becomes fstin, key
                // 2 sets retin to null, and key 3 is returned. On the next call, with last key 3,
                // the loop ends on null and key 1 is returned.
                if (fstin == null) { fstin = kknn; }
                if (last_ak != null && last_ak.equals(kknn)) { retin = null; }
                else if (retin == null) { retin = kknn; break; }
            }
        }
        // A retin still -1 means the previous key was not found, and null means it was the last
        // match; both fall back to the first match.
        if (retin == null || retin.equals(-1)) { retin = fstin; }
        if (retin != null) {
            last_logo_map.put(pos,retin);
        }
        return retin;
    }
}
