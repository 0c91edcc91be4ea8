package zenvirix.msg;

/** Interface MessageListener.
 * It's the interface for any message listener in jaba.
 */
public interface MessageListener {
	/** Manage a message with this method.
	 * @param type Message type
	 * @param host Message sender host name
	 * @param message Message text
	 */
	public void manageMessage(byte type, String host, String message);
}
