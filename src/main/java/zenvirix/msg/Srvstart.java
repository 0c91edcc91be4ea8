package zenvirix.msg;

import zenvirix.dao.DbUtils;
import zenvirix.util.Helper;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * System message listener that forces clients to reconnect to the database
 * when the server announces its start.
 */
public class Srvstart implements MessageListener {
    private static Logger log = Logger.getLogger(Srvstart.class.getName());

	public Srvstart() {
		Helper.singleton().receiver.addListener(Sender.TYPE_SYS, this);
	}
	/**
	 * Manage system messages
	 */
	public void manageMessage(byte type, String host, String message) {
		try {
			log.fine("eval " + message);
			// eval the message
			if ("srvstart".equals(message) && !Helper.singleton().zenvirixCfg.isServer()) {
				DbUtils.invalidateConnection(); // force reconnection
			}
		} catch (Exception e) {
			log.log(Level.SEVERE, "failure", e);
		}
	}
}
