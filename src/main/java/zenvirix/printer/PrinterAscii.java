/*
 * Renders a docket as plain text lines into a fixed byte buffer, serving as the text-printer
 * backend for the hooks that PrinterBase.makeDockets drives. Lines are counted per page, so
 * cbIsEoff can report a full page and cbAddFormFeed can pad it with blank lines. Logos are turned
 * into rows of characters by pixel brightness. cbGetFlow returns the bytes written so far, which
 * PrinterBase.cbPrintBuffer sends on to the printer.
 */
package zenvirix.printer;

import zenvirix.dao.LogoBean;
import zenvirix.dao.LogoFactoryCache;
import zenvirix.dao.PrinterBean;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class PrinterAscii extends PrinterBase {
    private static Logger log = Logger.getLogger(PrinterAscii.class.getName());
    //---
    byte[] prnbuf = new byte[256000];
    int prnidx = 0;
    int lines, height;
    boolean isdebugmode; 
    //
    int nlines = 0;
    PrinterAscii(PrinterBean ptb, HashMap<String,String> hhSys) {
        int  h = ptb.getLines();
        int ht = ptb.getHeight();
        log.fine("lines="+h+" height="+ht);
        // lines is the count at which a page counts as full, and height is what a form feed pads
        // to. A zero or too-large lines is clamped to height, so lines=0 or lines=70 with
        // height=60 both give 60. With height 0 there is no paging at all.
        if (ht > 0 && (h == 0 || h > ht)) {
            h = ht;
            log.warning("invalid area size, reset to "+h);
        }
        lines = h;
        height = ht;
        isdebugmode = ptb.hasPrn_Bitopt(PrinterBean.PRN_BITOPT_DEBUGMODE);
        //
    }
    protected void cbAddLogo(int ak) throws Exception {
        LogoBean lgb = LogoFactoryCache.singleton().getLogoBean(ak);
        if (lgb == null) { return; }
        ArrayList<String> asLogo = imageFlow(lgb.getLogo_Image());
        // A logo as tall as a whole page or taller is refused outright; a shorter one that reaches
        // a full page is cut off instead.
        if (asLogo.size() >= lines) {
            throw new Exception(String.format("logo %s too big %d lines",
                                        lgb.getLogo_Name(),
                                        asLogo.size()));
        }
        for (String s : asLogo) {
            if (cbIsEoff()) {
                log.warning(String.format("logo %s too big, truncated",
                                        lgb.getLogo_Name()));
                break;
            }
            cbAddLine(s);
        }
    }
    protected void cbAddLine(String s) throws Exception {
        try {
            if (isdebugmode) {
                // Overwrites up to the first three characters with the line number, so the fifth
                // line "Hello" becomes " 5|lo".
                s = s.replaceFirst("^.{0,3}", String.format("%2d|", 1+nlines));
            }
            // One byte per char, as hexItIfn makes the escape codes.
            byte[] bba = (s + "\n").getBytes("ISO-8859-1");
            System.arraycopy(bba, 0, prnbuf, prnidx, bba.length);
            prnidx += bba.length;
            nlines++;
        } catch(Exception e) {
            log.log(Level.SEVERE,"exception",e);
            throw new Exception("Print buffer exhausted, check printer parameters (logo size, paper size, ...)");
        }
    }
    protected boolean cbIsEoff() throws Exception {
        return (height > 0 && nlines >= lines);
    }
    protected void cbAddFormFeed() throws Exception {
        if (height > 0) {
            // Pads with blank lines up to the next multiple of height, so height 60 with 45 lines
            // written adds 15 blank lines. A page already at a multiple, including an empty one,
            // gets none.
            while (nlines % height != 0) {
                cbAddLine("");
            }
        }
        nlines = 0;
    }    
    protected byte[] cbGetFlow() throws Exception {
        byte [] bb = new byte[prnidx];
        System.arraycopy(prnbuf,0,bb,0,prnidx);
        return bb;
    }
    private ArrayList<String> imageFlow(BufferedImage bim)
                                      throws Exception {
        try {
            int ww = bim.getWidth();
            int hh = bim.getHeight();
            log.fine("ww="+ww+" hh="+hh);
            StringBuffer sb;
            ArrayList<String> al1 = new ArrayList<String>();
            for (int i = 0; i < hh; ++i) {
                sb = new StringBuffer();
                for (int j = 0; j < ww; ++j) {
                    // Eight bands of 32 luma levels each, from "@" for the darkest to a space for
                    // the lightest. Each pixel gives one character and each pixel row gives one
                    // string.
                    if (imgLuma(bim.getRGB(j,i)) < 32) {
                        sb.append("@");
                    }
                    else if (imgLuma(bim.getRGB(j,i)) < 64) {
                        sb.append("a");
                    }
                    else if (imgLuma(bim.getRGB(j,i)) < 96) {
                        sb.append("b");
                    }
                    else if (imgLuma(bim.getRGB(j,i)) < 128) {
                        sb.append("J");
                    }
                    else if (imgLuma(bim.getRGB(j,i)) < 160) {
                        sb.append("r");
                    }
                    else if (imgLuma(bim.getRGB(j,i)) < 192) {
                        sb.append("i");
                    }
                    else if (imgLuma(bim.getRGB(j,i)) < 224) {
                        sb.append(".");
                    }
                    else {
                        sb.append(" ");
                    }
                }
                al1.add(sb.toString());
            }
            return al1;
        } catch(Exception e) {
            log.log(Level.SEVERE,"exception",e);
            throw new Exception("Unable to print logo");
        }
    }
    private int imgLuma(int Argb) {
        int a = (Argb >> 24) & 0xff;
        int r = (Argb >> 16) & 0xff;
        int g = (Argb >>  8) & 0xff;
        int b = (Argb >>  0) & 0xff;
        // mostly transparent pixels count as white
        if (a < 128) { return 255; }
        // The weights add up to 100, so the result stays within 0..255. Opaque pure red (255,0,0)
        // gives 7650/100 = 76, which imageFlow prints as "b".
        return (30 * r + 59 * g + 11 * b) / 100;
    }
}
