/*
 * Converts fonts and page formats to and from JSON text with fixed key names, so printer settings
 * can be stored as strings and applied to Java printing objects. PrinterGd reads the font this
 * way, and PrinterBase applies the page format before a graphical print.
 */
package zenvirix.printer;

import java.awt.Font;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.util.logging.Logger;

import org.json.JSONObject;

public final class PrinterExtra {
    private static Logger log = Logger.getLogger(PrinterExtra.class.getName());
    //---
    public static Font deserialize_fontjson_to_Font(String fontjson) throws Exception {
        // Null or empty JSON gives the default font. The JSON must hold FontName, Style and Size,
        // or getString or getInt throws.
        if (fontjson != null && !fontjson.equals("")) {
            JSONObject font_jo = new JSONObject(fontjson);
            return new Font(
                font_jo.getString("FontName"),
                font_jo.getInt("Style"),
                font_jo.getInt("Size")
            );
        }
        return new Font("Arial",Font.PLAIN,10);
    }
    public static String serialize_Font_to_fontjson(Font f1) throws Exception {
        if (f1 == null) { return null; }
        JSONObject jo1 = new JSONObject();
        jo1.put("FontName",f1.getFontName());
        jo1.put("Style",f1.getStyle());
        jo1.put("Size",f1.getSize());
        return jo1.toString();
    }
    public static void deserialize_pagejson_to_PageFormat(String pagejson, PageFormat pg) throws Exception {
        // Without stored settings, the PageFormat keeps what it already had.
        if (pagejson == null || pagejson.equals("")) { return; }
        JSONObject pagef_jo = new JSONObject(pagejson);
        Paper myPaper = pg.getPaper();
        // Sizes are in PageFormat units of 1/72 inch. getPaper returns a copy, so the modified
        // Paper must be set back with setPaper.
        pg.setOrientation(pagef_jo.getInt("Orientation"));
        myPaper.setSize(pagef_jo.getDouble("Width"),pagef_jo.getDouble("Height"));
        myPaper.setImageableArea(pagef_jo.getDouble("ImageableX"),
                                 pagef_jo.getDouble("ImageableY"),
                                 pagef_jo.getDouble("ImageableWidth"),
                                 pagef_jo.getDouble("ImageableHeight"));
        pg.setPaper(myPaper);
    }
    public static String serialize_PageFormat_to_pagejson(PageFormat pg) throws Exception {
        // The key names match those read by deserialize_pagejson_to_PageFormat, so the output can
        // be read back.
        if (pg == null) { return null; }
        Paper pp1 = pg.getPaper();
        JSONObject jo1 = new JSONObject();
        jo1.put("Orientation",pg.getOrientation());
        jo1.put("Width",pp1.getWidth());
        jo1.put("Height",pp1.getHeight());
        jo1.put("ImageableX",pp1.getImageableX());
        jo1.put("ImageableY",pp1.getImageableY());
        jo1.put("ImageableWidth",pp1.getImageableWidth());
        jo1.put("ImageableHeight",pp1.getImageableHeight());
        return jo1.toString();
    }
}
