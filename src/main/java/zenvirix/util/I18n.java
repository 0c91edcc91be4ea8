/*
 * Translates UI strings through two maps read from a classpath XML file picked by language. s
 * returns a translation, or else the text itself, and records the unknown text so save can write
 * it back. m looks up integer values. load also fills the fixed product strings, with Italian text
 * only for "it" and English for every other language.
 */
package zenvirix.util;

import java.beans.XMLDecoder;
import java.beans.XMLEncoder;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.logging.Logger;

/** This class is a simple utility that implement a I18n pattern
**/
public final class I18n {
    private static Logger log = Logger.getLogger(I18n.class.getName());
    private static final String JABELBASENAME = "res/jabel_";
    private static String localeExt = "java";
    /**
     * Maps source text to translated text; s adds unknown text mapped to itself.
     */
    private static HashMap slog = new HashMap();
    private static HashMap mlog = new HashMap();
    public static String ZENVIRIX_NOT_REGISTRED = null;
    public static String ZENVIRIX_IS_REGISTRED = null;
    public static String ZENVIRIX_WWW_VISIT = null;
    public static String ECAM_NOT_REGISTRED = null;
    public static String ZENVIRIX_COPYRIGHT = "Zenvirix Copyright (c) 2005-2016 by Examplesoft";
    public static String ZENVIRIX_HTML_COPYRIGHT = null;
    public static String ZENVIRIX_HTML_WWW_VISIT = null;
    public static String ZENVIRIX_GETREG_FROM_WEB = null;

    public static String s(String a) {
	String r = (String) slog.get(a);
	// Example: s("Error") with no entry stores "Error"->"Error" and returns "Error"; later calls
	// find the entry.
	if(r == null) { slog.put(a, a); r = a; }
	return r;
    }

    /**
     * Unlike s, a missing key is not recorded and gives 0.
     */
    public static int m(String a) {
	Integer r = (Integer) mlog.get(a);
	if(r != null) return r.intValue();
	return 0;
    }

    public static String getLang() {
	return localeExt;
    }

    public static void load(String lang) {
	// A null language selects "java", so the file read is res/jabel_java.xml.
	if(lang != null) localeExt = lang; else localeExt = "java";
	String fn = JABELBASENAME + localeExt + ".xml";
	try {
	    log.fine("loading " + fn);
	    XMLDecoder d;
	    // A failure is only printed to standard error. A map already assigned before the failure
	    // keeps its new contents.
	    d = new XMLDecoder(new BufferedInputStream(I18n.class.
		getClassLoader().getResourceAsStream(fn)));
	    // The file holds slog first and mlog second; save writes them in the same order.
	    slog = (HashMap)d.readObject();
	    mlog = (HashMap)d.readObject();
	    d.close();
	    if("it".equals(localeExt)) {
		ZENVIRIX_NOT_REGISTRED = "Zenvirix NON REGISTRATO in modalita' DEMO";
		ZENVIRIX_IS_REGISTRED = "Zenvirix REGISTRATO correttamente";
		ZENVIRIX_WWW_VISIT = "visita il sito www.zenvirix.example";
		ECAM_NOT_REGISTRED = "Modulo Ecam NON REGISTRATO in modalita' DEMO";
		ZENVIRIX_HTML_COPYRIGHT = "<a href=\"http://www.zenvirix.example\">Zenvirix</a> Copyright (c) 2005-2016 by Examplesoft";
		ZENVIRIX_HTML_WWW_VISIT = "visita il sito <a href=\"http://www.zenvirix.example\">www.zenvirix.example</a>";
		ZENVIRIX_GETREG_FROM_WEB = "La chiave di registrazione si acquista sul sito www.zenvirix.example";
	    } else {
		ZENVIRIX_NOT_REGISTRED = "Zenvirix NOT REGISTERED in DEMO mode";
		ZENVIRIX_IS_REGISTRED = "Zenvirix is correctly registered";
		ZENVIRIX_WWW_VISIT = "please visit www.zenvirix.example";
		ECAM_NOT_REGISTRED = "Ecam module NOT REGISTERED in DEMO mode";
		ZENVIRIX_HTML_COPYRIGHT = "<a href=\"http://www.zenvirix.example\">Zenvirix</a> Copyright (c) 2005-2016 by Examplesoft";
		ZENVIRIX_HTML_WWW_VISIT = "please visit <a href=\"http://www.zenvirix.example\">www.zenvirix.example</a>";
		ZENVIRIX_GETREG_FROM_WEB = "Get your registration key on site www.zenvirix.example";
	    }
	} catch(Exception e) {
	    System.err.println("Error loading file '" + fn
		+ "', failure: " + e);
	}
    }

    public static void save() {
	// The file is written relative to the working directory, not to the classpath location load
	// reads from.
	String fn = JABELBASENAME + localeExt + ".xml";
	try {
	    XMLEncoder e = new XMLEncoder(new BufferedOutputStream(
		new FileOutputStream(fn)));
	    e.writeObject(slog);
	    e.writeObject(mlog);
	    e.close();
	} catch(Exception ew) {
	    System.err.println("Error saving file '" + fn
		+ "', failure: " + ew);
	}
    }
}
