package zenvirix.msg;

import java.util.ArrayList;
import java.util.logging.Logger;

/** Low level message receiver, simply redirects the messages to the listeners.
 */
public final class LocalReceiver {
	private static Logger log = Logger.getLogger(LocalReceiver.class.getName());
	/** Local array of listeners. One named array for each message type.
	 */
	private ArrayList[] listeners;
	public LocalReceiver() {
		// One list per type from 0 to TYPE_LENGHT-1. Any other type except TYPE_ALL indexes out of
		// range.
		listeners = new ArrayList[Sender.TYPE_LENGHT];
		for (int ii=0; ii<listeners.length; ++ii) {
			listeners[ii] = new ArrayList();
		}
	}
	/** Dispatch the message to listeners
	 * @param type the message type
	 * @param host sender host name
	 * @param message the message itself
	 */
	public void dispatchMessage(byte type, String host, String message) throws Exception {
		// Listeners run in registration order on the caller's thread. An exception from one skips
		// the rest and is passed to the caller.
		for (int ii=0; ii<listeners[type].size(); ii++) {
			((MessageListener)listeners[type].get(ii)).manageMessage(type, host, message);
		}
	}
	/** Adds the specified listener to receive messages of a specified type.
	 * The type constants are defined in the Sender Class.
	 * If TYPE_ALL is choosen it will listen messages of any type.
	 * @param type Message type Sender.TYPE_xxx
	 * @param l the message listener
	 */
	public void addListener(byte type, MessageListener l) {
		// A listener added with TYPE_ALL sits in every list and needs TYPE_ALL to be fully
		// removed. Adding it twice makes it get each message twice.
		if (type != Sender.TYPE_ALL) {
			listeners[type].add(l);
		} else {
			for (int ii=0; ii<listeners.length; ++ii) {
				listeners[ii].add(l);
			}
		}
	}
	/** Removes the listener
	 * @param type Message type Sender.TYPE_xxx
	 * @param l the message listener
	 */
	public void removeListener(byte type, MessageListener l) {
		if (type != Sender.TYPE_ALL) {
			listeners[type].remove(l);
		} else {
			for (int ii=0; ii<listeners.length; ++ii) {
				listeners[ii].remove(l);
			}
		}
	}
}
