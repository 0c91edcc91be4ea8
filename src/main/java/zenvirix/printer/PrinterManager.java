package zenvirix.printer;

import zenvirix.dao.PrinterBean;
import zenvirix.util.Helper;
import zenvirix.util.I18n;
import zenvirix.util.ZenvirixCfg;

import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Properties;
import java.util.logging.Logger;

import javax.print.PrintService;
import javax.print.PrintServiceLookup;

import org.json.JSONObject;

public final class PrinterManager {

	private static Logger log = Logger.getLogger(PrinterManager.class.getName());

	/** devices printer cache */
	private static HashMap<String, PrintService> psMapCache = new HashMap<String, PrintService>();

	private PrinterManager() {
	}

	/**
	 * Load/configure printer driver data
	 * 
	 * @param prinfo  driver specs
	 * @return parameters from configuration file
	 * @throws Exception something went wrong getting parameters
	 */
	public static HashMap<String, String> loadEscDriver(PrinterBean prinfo) throws Exception {
		HashMap<String, String> parms = new HashMap<String, String>();

		// The properties resource is looked up as "res/" plus the printer language name through
		// the class loader.
		log.fine("loading driver for " + prinfo.getPrn_driver() + " res/" + prinfo.getPrn_plang());
		Properties prop = new Properties();
		BufferedInputStream bis = new BufferedInputStream(
				PrinterManager.class.getClassLoader().getResourceAsStream("res/" + prinfo.getPrn_plang()));
		try {
			prop.load(bis);
		} finally {
			bis.close();
		}
		String pname = null;

		// Every value is trimmed and passed through hexItIfn before it is stored.
		for (Enumeration<?> en = prop.propertyNames(); en.hasMoreElements();) {
			pname = (String) en.nextElement();
			String pval = prop.getProperty(pname).trim();
			log.fine("value=" + pval);
			pval = ZenvirixCfg.hexItIfn(pval);
			log.fine("put key=" + pname + " value=" + pval);
			// The "esc." prefix is removed from the keys, so "esc.size2x" is stored as "size2x",
			// the key the printers look up.
			parms.put(pname.replaceAll("esc[.]", ""), pval);
		}
		return parms;
	}

	/**
	 * Print a flow made of body, extras (optional) and footer
	 * 
	 * @param prinfo  driver specs
	 * @param parms   printer parameters (from parameters file)
	 * @param body
	 * @param extras
	 * @param footer
	 * @throws Exception
	 */
	public static void printFlow2(PrinterBean prinfo, HashMap<String, String> parms, StringBuffer body,
			StringBuffer extras, StringBuffer footer) throws Exception {
		// A null body or footer becomes empty, because the header and footer are merged into these
		// buffers below.
		if (body == null)
			body = new StringBuffer();

		if (footer == null)
			footer = new StringBuffer();

		// This runs before the printer is created, so the header text is already part of the body
		// the dockets are built from.
		addStandartHeaderFooter(prinfo, parms, body, footer);

		// instance appropriate printer
		PrinterBase prnx = instanceIt(prinfo, parms);

		// ejobs buffer is ready to be printed
		if (!prnx.makeDockets(prinfo, parms, body, extras, footer)) {
			return;
		}
		// print it
		prnx.cbPrintBuffer(prinfo);
	}

	/**
	 * Send bytes unmodified to printer
	 * 
	 * @param prinfo  driver specs
	 * @param parms   printer parameters (from parameters file)
	 * @param rawBuffer
	 * @throws Exception
	 */
	public static void printFlowRaw(PrinterBean prinfo, HashMap<String, String> parms, StringBuffer rawBuffer)
			throws Exception {
		// One byte per char, as hexItIfn makes them.
		instanceIt(prinfo, parms).printRawBytes(prinfo, rawBuffer.toString().getBytes("ISO-8859-1"));
	}

	/**
	 * Print buffer of tombola
	 * 
	 * @param prinfo  driver specs
	 * @param parms   printer parameters (from parameters file)
	 * @param serie series number
	 * @param keyx title printed in double size before each image
	 * @param aBuffImage images to print
	 * @param aTxt card number printed before each image
	 * @throws Exception
	 */
	public static void printFlowTombola(PrinterBean prinfo, HashMap<String, String> parms, int serie, String[] keyx,
			BufferedImage[] aBuffImage, String[] aTxt) throws Exception {
		PrinterBase prnx = instanceIt(prinfo, parms);
		StringBuffer n2x = new StringBuffer();
		StringBuffer replica = new StringBuffer("--");
		StringBuffer n4x = new StringBuffer();
		
		// The series line goes first; the standard header is then inserted in front of it.
		n2x.append("* "+PrinterManager.sdfTimestamp.format(new Date())+" serie #" + serie + "\n");
		n2x.append("\n\n\n");

		// fill the buffer judging by request
		addStandartHeaderFooter(prinfo, parms, n2x, n4x);
		
		String _logo = prinfo.getPrn_logopos_json();
		// A missing or empty logo layout is treated as an empty JSON object.
		if (_logo == null || _logo.equals(""))
			_logo = "{}";
		JSONObject jo = new JSONObject(_logo);
		// "T" selects the top logo and "B" the bottom one; a null key adds no logo.
		Integer cic = PrinterBase.next_logo_key(jo, "T");
		if (cic != null)
			prnx.cbAddLogo(cic);
		for (String ss2 : n2x.toString().split("\\n")) {
			prnx.cbAddLine(ss2);
		}

		for (int i = 0; i < aBuffImage.length; i++) {
			// Each card prints its title in double size, then its number, its image and a blank
			// line. keyx and aTxt must be at least as long as aBuffImage.
			prnx.cbAddLine(parms.get("size2x") + keyx[i] + parms.get("size2x-off"));
			prnx.cbAddLine("* scheda #" + aTxt[i] + "");
			prnx.cbAddImage(aBuffImage[i]);
			prnx.cbAddLine("");
		}
		for (String ss4 : n4x.toString().split("\\n")) {
			prnx.cbAddLine(ss4);
		}
		cic = PrinterBase.next_logo_key(jo, "B");
		if (cic != null)
			prnx.cbAddLogo(cic);
		// The form feed pads the page and sends the cut command once, after all cards.
		prnx.cbAddFormFeed();
		
		// print it
		prnx.cbPrintBuffer(prinfo);
	}

	/**
	 * Get PrintService for specified printer info using internal cache
	 * 
	 * @param prinfo   - driver specs
	 * @return PrintService - to be used to create the printing job
	 * @throws Exception - printer not found (or not configured)
	 */
	public static PrintService getPrintService_cached(PrinterBean prinfo) throws Exception {
		// Services are cached by driver name; the system printers are only listed on a cache miss.
		// Failed lookups are not cached, so each one lists them again.
		PrintService ps = psMapCache.get(prinfo.getPrn_driver());
		if (ps == null) {
			log.info("Loading printer devices...");
			PrintService[] printServices = PrintServiceLookup.lookupPrintServices(null, null);
			for (int i = 0; i < printServices.length; i++) {
				if (printServices[i].getName().equals(prinfo.getPrn_driver())) {
					ps = printServices[i];
					break;
				}
			}
			if (ps != null) {
				psMapCache.put(prinfo.getPrn_driver(), ps);
			} else {
				throw new Exception("La stampante " + prinfo.getPrn_driver()
						+ " non e' piu' disponibile, verificare le impostazioni stampanti");
			}
		}
		return ps;
	}

	/** formatting timestamp for reports */
	private static SimpleDateFormat sdfTimestamp = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");

	/**
	 * internal instance of right printer
	 * 
	 * @param prinfo  prn_options checked for optimal
	 * @param parms   parameters from parms driver file
	 * @return prnx printer instance to load buffer with chars
	 * @throws Exception
	 */
	private static PrinterBase instanceIt(PrinterBean prinfo, HashMap<String, String> parms) throws Exception {
		PrinterBase prnx = null;
		// POS is checked first, then Gd; any other value falls back to plain ASCII.
		if (prinfo.isPrnPos())
			prnx = new PrinterPos(prinfo, parms);
		else if (prinfo.isPrnGd())
			prnx = new PrinterGd(prinfo, parms);
		else
			prnx = new PrinterAscii(prinfo, parms);
		return prnx;
	}

	/**
	 * Merge Header and Footer cfg and more standart stuff ..
	 * 
	 * @param prinfo
	 * @param parms
	 * @param body
	 * @param footer
	 * @throws Exception
	 */
	private static void addStandartHeaderFooter(PrinterBean prinfo, HashMap<String, String> parms, StringBuffer body,
			StringBuffer footer) throws Exception {
		StringBuffer notice = null;

		// header
		notice = new StringBuffer();
		// Option bit 8 prints the party name in double size at the top.
		if (prinfo.hasPrn_Bitopt(PrinterBean.PRN_BITOPT_PARTYNAME)) {
			notice.append(parms.get("size2x"));
			notice.append(Helper.singleton().zenvirixCfg.getRegProperty("party.name"));
			notice.append(parms.get("size2x-off"));
			notice.append("\n");
		}
		// Unregistered installs get a bold notice in the header and a website line in the footer.
		if (Helper.singleton().zenvirixCfg.getRegistrationName() == null) {
			notice.append(parms.get("b"));
			notice.append(I18n.ZENVIRIX_NOT_REGISTRED);
			notice.append(parms.get("b-off"));
			notice.append("\n");
		}
		notice.append("\n");
		// The header goes before the existing body text; the footer text is added after.
		body.insert(0, notice);

		// footer
		notice = new StringBuffer();
		if (Helper.singleton().zenvirixCfg.getRegistrationName() == null) {
			notice.append("@@ ");
			notice.append(I18n.ZENVIRIX_WWW_VISIT);
			notice.append(" @@");
			notice.append("\n");
			footer.append(notice);
		}
	}
}
