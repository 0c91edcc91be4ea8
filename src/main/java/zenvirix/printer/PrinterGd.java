/*
 * Builds each docket page as a list of Swing labels from the hooks that PrinterBase.makeDockets
 * calls: text lines become HTML labels, and logos and barcodes become image labels. A form feed
 * closes the current page, and the next added item opens a new one. PrinterBase.cbPrintBuffer then
 * uses this object as the Printable. print lays out one page's labels in a vertical panel and
 * paints it into the imageable area.
 */
package zenvirix.printer;

import zenvirix.dao.LogoBean;
import zenvirix.dao.LogoFactoryCache;
import zenvirix.dao.PrinterBean;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.SOLRONO.EAN13;

public final class PrinterGd extends PrinterBase implements Printable {
    private static Logger log = Logger.getLogger(PrinterGd.class.getName());
    //---
    public static class GdPage {
        ArrayList<JComponent> jCompList = new ArrayList<JComponent>();
    }
    //---
    private Font myfont = null;
    /**
     * gdlines is the limit on text lines per page, and nline the text lines on the current page.
     * Logos and images do not count toward it.
     */
    private int gdlines = 0, nline = 0;
    /**
     * The page selected by cbPrintable; -1 means all pages.
     */
    int onlypage = -1;
    private boolean isdebug = false;
    //---
    private ArrayList<GdPage> gdpageList = new ArrayList<GdPage>();
    private GdPage pageCurr = null;
    PrinterGd(PrinterBean ptb, HashMap<String, String> hhSys) throws Exception {
        myfont = PrinterExtra.deserialize_fontjson_to_Font(ptb.getPrn_fontjson());
        gdlines = ptb.getPrn_gdlines();
        isdebug = ptb.hasPrn_Bitopt(PrinterBean.PRN_BITOPT_DEBUGMODE);
        // A missing or non-positive limit falls back to 20 lines per page.
        if (gdlines <= 0) { gdlines = 20; }
    }
    private void newPageIfn() {
        // Pages are created lazily, so a form feed with nothing after it, such as the final one
        // from makeDockets, leaves no empty page.
        if (pageCurr == null) {
            pageCurr = new GdPage();
            gdpageList.add(pageCurr);
        }
    }
    protected void cbAddLogo(int ak) throws Exception {
        LogoBean lgb = LogoFactoryCache.singleton().getLogoBean(ak);
        if (lgb == null) { return; }
        newPageIfn();
        pageCurr.jCompList.add(new JLabel(new ImageIcon(lgb.getLogo_Image())));
    }
    protected void cbAddLine(String s) throws Exception {
        try {
            newPageIfn();
            // The label renders HTML, which collapses runs of spaces, so each run of four spaces
            // becomes four non-breaking spaces. The line text itself is also read as HTML.
            s = s.replaceAll("    ","&nbsp;&nbsp;&nbsp;&nbsp;");
            ++nline;
            if (isdebug) {
                s = "" + nline + "|" + s;
            }
            JLabel jla = new JLabel("<html>" + s);
            jla.setFont(myfont);
            pageCurr.jCompList.add(jla);
        } catch(Exception e) {
            log.log(Level.SEVERE,"exception",e);
            throw new Exception("Print buffer exhausted, check printer parameters (logo size, paper size, ...)");
        }
    }
    protected boolean cbIsEoff() throws Exception {
        return (nline >= gdlines);
    }
    protected void cbAddFormFeed() throws Exception {
        pageCurr = null;
        nline = 0;
    }
    public void cbAddEAN13(String code) throws Exception {
        cbAddImage(new EAN13(code,50,myfont).drawItNow());        
    }
    protected void cbAddImage(BufferedImage im) throws Exception {
        newPageIfn();
        pageCurr.jCompList.add(new JLabel(new ImageIcon(im)));
    }
    protected Printable cbPrintable(int onlypage) throws Exception {
        // Returning null past the last page ends the page loop in cbPrintBuffer. -1 is never at or
        // past the size, so that value always returns this.
        if (onlypage >= gdpageList.size()) { return null; }
        this.onlypage = onlypage;
        return this;
    }
    public int print(Graphics gg, PageFormat pf, int pageidx) {
        // when a single page is selected, it is printed as the only page of the job
        if (onlypage != -1) {
            if (pageidx > 0) { return Printable.NO_SUCH_PAGE; }
            pageidx = onlypage;
        }
        if (pageidx >= gdpageList.size()) { return Printable.NO_SUCH_PAGE; }
        //
        Graphics2D g2 = (Graphics2D) gg;
        // Moves the origin to the imageable corner, so the panel paints inside the margins.
        g2.translate(pf.getImageableX(), pf.getImageableY());
        double iwidth = pf.getImageableWidth();
        double iheight = pf.getImageableHeight();
        JPanel jp1 = new JPanel(false);
        jp1.setLayout(new BoxLayout(jp1,BoxLayout.PAGE_AXIS));
        jp1.setFont(myfont);
        jp1.setForeground(Color.BLACK);
        jp1.setBackground(Color.WHITE);
        for (JComponent jc1 : gdpageList.get(pageidx).jCompList) {
            jp1.add(jc1);
        }
        int xw = (int)iwidth, yh = (int)iheight;
        // The panel takes the imageable size, truncated to whole units, and lays its labels out
        // top to bottom before painting.
        jp1.setSize(new Dimension(xw,yh));
        //
        jp1.doLayout();
        jp1.paint(g2);
        return (Printable.PAGE_EXISTS);
    }
}
