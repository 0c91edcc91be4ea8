/*
 * Decides whether a user key wins a lucky ticket from registry settings: window size (every),
 * winning key, window start, minimum payment and a list of free articles. When a user falls
 * outside the current window, a new window starting at that user's key is drawn with a random
 * winning key, and both values are written back to the registry.
 */
package zenvirix.biz;

import zenvirix.dao.RegistryBean;
import zenvirix.dao.RegistryFactory;
import zenvirix.util.CommaField;
import zenvirix.util.Helper;

import java.util.Date;
import java.util.Random;
import java.util.logging.Logger;

public class LuckyTicket {
	private static Logger log = Logger.getLogger(LuckyTicket.class.getName());

	/**
	 * Winning needs a key match, exactly one clone and a total of at least minpay; otherwise the
	 * win passes on to key user_key + clones.
	 */
	public static boolean isLucky(int user_key, int total, int clones) throws Exception {
		if (!my_isLucky(user_key)) {
			return false;
		}
		int minpay = Helper.singleton().zenvirixCfg.intRegProperty("ticket.lucky.minpay");
		log.info("LuckyTicket.isLucky clones=" + clones + " total=" + total);
		if (clones != 1 || total < minpay) {
			reLucky(user_key, clones);
			return false;
		}
		return true;
	}

	private static boolean my_isLucky(int user_key) throws Exception {
		int every = Helper.singleton().zenvirixCfg.intRegProperty("ticket.lucky.every");
		if (every <= 0)
			return false;
		int lukykey = Helper.singleton().zenvirixCfg.intRegProperty("ticket.lucky.lukykey");
		if (lukykey == user_key) {
			log.info("luky customer lukykey=" + lukykey);
			return true;
		}
		int fromkey = Helper.singleton().zenvirixCfg.intRegProperty("ticket.lucky.fromkey");
		// The window is open when both the winning key and the user lie strictly between fromkey
		// and fromkey + every; e.g. fromkey 100, every 10, lukykey 105, user 103 gives false with
		// no new draw, while user 100 fails the strict test and triggers a draw.
		if (fromkey < lukykey && lukykey < fromkey + every && fromkey < user_key && user_key < fromkey + every)
			return false;
		fromkey = user_key;
		// The new winning key falls in user_key to user_key + every - 1, so this user wins with
		// chance 1 in every.
		int newlukykey = fromkey + (new Random(new Date().getTime())).nextInt(every);
		log.info("random fromkey=" + fromkey + " every=" + every + " ex-lukykey=" + lukykey + " new-lukykey="
				+ newlukykey);
		RegistryBean mb = Helper.singleton().zenvirixCfg.getRegBeanXorNew("ticket.lucky.lukykey");
		mb.setRegValue("" + newlukykey);
		RegistryFactory.writeRegistry(mb);
		mb = Helper.singleton().zenvirixCfg.getRegBeanXorNew("ticket.lucky.fromkey");
		mb.setRegValue("" + fromkey);
		RegistryFactory.writeRegistry(mb);
		if (newlukykey == user_key) {
			log.info("luky customer lukykey=" + lukykey);
			return true;
		}
		return false;
	}

	private static void reLucky(int user_key, int clones) throws Exception {
		// E.g. user 50 with 2 clones passes the win to key 52.
		int lukykey = user_key + clones;
		log.info("reLucky new-lukykey=" + lukykey);
		RegistryBean mb = Helper.singleton().zenvirixCfg.getRegBeanXorNew("ticket.lucky.lukykey");
		mb.setRegValue("" + lukykey);
		RegistryFactory.writeRegistry(mb);
	}

	public static Integer[] getFreeArticles() throws Exception {
		String r = Helper.singleton().zenvirixCfg.getRegProperty("ticket.lucky.artcsv", "");
		// An unset registry value defaults to an empty string.
		return (new CommaField(r)).getIntegerList();
	}

}
