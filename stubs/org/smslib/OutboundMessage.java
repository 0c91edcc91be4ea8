// Stand-in for the SMSLib 3.x API (org.smslib.OutboundMessage): only what zenvirix.sms.SmsGate uses.
package org.smslib;

/**
 * An SMS to send.
 */
public class OutboundMessage {

	private final String recipient;
	private final String text;

	public OutboundMessage(String recipient, String text) {
		this.recipient = recipient;
		this.text = text;
	}

	public String getRecipient() {
		return recipient;
	}

	public String getText() {
		return text;
	}
}
