/*
 * Hands each message straight to the shared local receiver, with this machine's configured host
 * name as the sender. Delivery to the listeners happens synchronously on the calling thread.
 */
package zenvirix.msg;

import zenvirix.util.Helper;

import java.util.logging.Logger;

/**
 * Sender that dispatches messages directly to the local receiver.
 */
public final class LocalSender extends Sender {
	private static Logger log = Logger.getLogger(LocalSender.class.getName());
	public void sendMessage(byte type, String message) throws Exception {
		log.fine(message);
		Helper.singleton().receiver.dispatchMessage(type,
				Helper.singleton().zenvirixCfg.getHostName(),
		        message);
	}
}
