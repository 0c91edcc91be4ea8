// Stand-in for the SMSLib 3.x API (org.smslib.InboundMessage): only what zenvirix.sms.SmsGate uses.
package org.smslib;

/**
 * An SMS read from a gateway.
 */
public class InboundMessage {

	/** Which stored messages to read; the name is the AT+CMGL status. */
	public enum MessageClasses {
		/**
		 * SMSLib's own enum also has UNREAD and READ, unlike this stub.
		 */
		ALL
	}

	private final int memIndex;
	private final String originator;
	private final String text;
	/** The gateway it was read from, set by the Service. */
	AGateway gateway;

	/**
	 * @param memIndex index of the message in the modem memory
	 * @param originator
	 * @param text
	 */
	public InboundMessage(int memIndex, String originator, String text) {
		this.memIndex = memIndex;
		this.originator = originator;
		this.text = text;
	}

	public int getMemIndex() {
		return memIndex;
	}

	public String getOriginator() {
		return originator;
	}

	public String getText() {
		return text;
	}
}
