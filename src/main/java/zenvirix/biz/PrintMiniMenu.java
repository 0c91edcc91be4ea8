/*
 * Prints a menu of the current user's available normal articles, limited to the given areas, on
 * each enabled printer of this host that is not ticket-only. makeFlow builds the text with the
 * escape codes from that printer's driver, and print sends it, one flow per printer.
 */
package zenvirix.biz;

import zenvirix.dao.AreaBean;
import zenvirix.dao.AreaCache;
import zenvirix.dao.ArticleBean;
import zenvirix.dao.ArticleCache;
import zenvirix.dao.PrinterBean;
import zenvirix.dao.PrinterFactory;
import zenvirix.printer.PrinterManager;
import zenvirix.util.CentInteger;
import zenvirix.util.Helper;

import java.util.HashMap;
import java.util.logging.Logger;

public final class PrintMiniMenu {
	private static Logger log = Logger.getLogger(PrintMiniMenu.class.getName());

	private PrintMiniMenu() {
	}

	public static void print(String areaKeys) throws Exception {
		for (PrinterBean printerBean : PrinterFactory.selectByHostname(Helper.singleton().zenvirixCfg.getHostName())) {
			if (printerBean.isPrn_Enabled() && !printerBean.isPrn_Onlyticket()) {
				log.info("" + printerBean.getPrn_driver());
				// Escape codes differ per driver, so the flow is rebuilt for each printer.
				HashMap<String, String> pesc = PrinterManager.loadEscDriver(printerBean);
				String flow = makeFlow(printerBean, areaKeys, pesc);
				log.fine(flow);
				PrinterManager.printFlow2(printerBean, pesc, null, new StringBuffer(flow), null);
			}
		}
	}

	private static String makeFlow(PrinterBean printerBean, String areaKeys, HashMap<String, String> pesc)
			throws Exception {
		// Wrapping in commas makes the test match whole keys: "1,12" becomes ",1,12,", which holds
		// ",12," but not ",2,".
		areaKeys = "," + areaKeys + ",";
		StringBuffer sb = new StringBuffer();
		Integer lastAreaKey = null;
		for (ArticleBean articleBean : ArticleCache.singleton()
				.selectArticlesByUser(Helper.singleton().currentUserBean.getLoginId())) {
			if (!articleBean.isAvaiable() || articleBean.getArtType() != ArticleBean.ART_TYPE_NORMAL) {
				continue;
			}
			// A header is written whenever the area key changes, so if an area's articles are not
			// consecutive its header repeats; articles of excluded areas leave lastAreaKey
			// unchanged and are tested again one by one.
			if (lastAreaKey == null || !lastAreaKey.equals(articleBean.getArtArea())) {
				if (areaKeys.indexOf("," + articleBean.getArtArea() + ",") == -1) {
					continue;
				}
				lastAreaKey = articleBean.getArtArea();
				AreaBean areaBean = AreaCache.singleton().areaData(articleBean.getArtArea());
				sb.append("\n");
				sb.append(String.format("\t%s->> %s%s\n", pesc.get("size2w"), areaBean.getAreaDesc(),
						pesc.get("size2w-off")));
				sb.append("\n");
			}
			// Short description in double width, the optional long description as plain text, then
			// the price formatted from cents.
			sb.append(String.format("____ %s%s%s\n", pesc.get("size2w"), articleBean.getShortDesc(), pesc.get("size2w-off")));
			String desc = articleBean.getLongDesc();
			if (desc != null && !desc.equals("")) {
				sb.append(String.format("%s\n", desc));
			}
			sb.append(String.format("\tx %s", CentInteger.toString(articleBean.getsell_price(), true)));
			sb.append("\n");
		}
		return sb.toString();
	}

}
