package zenvirix.msg;

import zenvirix.util.Helper;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * System message listener to test existence of the server through a
 * ping-pong message.
 */
public class Pong implements MessageListener {
    private static Logger log = Logger.getLogger(Pong.class.getName());

	/**
	 * Registers itself, so it gets every TYPE_SYS message, including its own "pong" replies, which
	 * are ignored.
	 */
	public Pong() {
		Helper.singleton().receiver.addListener(Sender.TYPE_SYS, this);
	}
	/**
	 * Manage system messages
	 */
	public void manageMessage(byte type, String host, String message) {
		try {
			log.fine("eval " + message);
			// eval the message
			if ("ping".equals(message)) {
				// The reply goes out through the shared sender, not only to whoever sent the ping.
				Helper.singleton().sender.sendMessage(Sender.TYPE_SYS, "pong");
			}
		} catch (Exception e) {
			// Errors are logged here, so the remaining listeners for the message still run.
			log.log(Level.SEVERE, "failure", e);
		}
	}
}
