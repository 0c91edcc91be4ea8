/*
 * Renders a JSSP template for an SMS player or for a private message with a JavaScript engine and
 * prints the result on each enabled, non-ticket-only printer of this host. Each public method puts
 * its bean in a map; merge binds it with the printer's escape codes and an output buffer, compiles
 * the template from res/ and evaluates it.
 */
package zenvirix.biz;

import zenvirix.dao.PrinterBean;
import zenvirix.dao.PrinterFactory;
import zenvirix.dao.SmsBean;
import zenvirix.dao.SmsPlayerBean;
import zenvirix.printer.PrinterManager;
import zenvirix.util.Helper;
import zenvirix.util.JsspCompiler;

import java.util.HashMap;
import java.util.logging.Logger;

import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;

public final class PrintSmsPlayer {
	private static Logger log = Logger.getLogger(PrintSmsPlayer.class.getName());

	private PrintSmsPlayer() {
	}

	public static void printPlayer(SmsPlayerBean smsPlayerBean) throws Exception {
		HashMap<String, Object> vars = new HashMap<>();
		vars.put("smsPlayerBean", smsPlayerBean);
		merge(vars, "smsplayer.jssp");
	}

	public static void printPrivateMessage(SmsBean smsBean) throws Exception {
		HashMap<String, Object> vars = new HashMap<>();
		vars.put("smsBean", smsBean);
		String suggest = CupidoSms.singleton().getCellInfo(smsBean.getFromCell(), smsBean.getToPlayer());
		// The suggestion is added only when getCellInfo returns one.
		if (suggest != null) {
			vars.put("suggest", suggest);
		}
		merge(vars, "smsprivate.jssp");
	}

	private static void merge(HashMap<String, Object> vars, String templateName)
			throws Exception {
		for (PrinterBean printerBean : PrinterFactory.selectByHostname(Helper.singleton().zenvirixCfg.getHostName())) {
			if (printerBean.isPrn_Enabled() && !printerBean.isPrn_Onlyticket()) {
				log.fine("" + printerBean.getPrn_driver());
				// A new engine and buffer per printer keep one printer's output and bindings out
				// of the next.
				ScriptEngineManager factory = new ScriptEngineManager();
				ScriptEngine engine = factory.getEngineByName("js");
				engine.put("log", log);
				OutToString out = new OutToString();
				engine.put("out", out);
				HashMap<String, String> pesc = PrinterManager.loadEscDriver(printerBean);
				engine.put("esc", pesc);
				// All three values are bound every time; keys missing from the map are bound as
				// null.
				engine.put("smsPlayerBean", vars.get("smsPlayerBean"));
				engine.put("smsBean", vars.get("smsBean"));
				engine.put("suggest", vars.get("suggest"));
				engine.put("sms_mobile_number", Helper.singleton().zenvirixCfg.getRegProperty("sms.phone.nr"));
				JsspCompiler jc = new JsspCompiler();
				// "out.print" is the output call used by the compiled script, matching the
				// OutToString bound as out.
				engine.eval(jc.readAndCompile("res/" + templateName, "out.print"));
				String flow = out.toString();
				log.fine(flow);
				PrinterManager.printFlow2(printerBean, pesc, null, new StringBuffer(flow), null);
			}
		}
	}

}
