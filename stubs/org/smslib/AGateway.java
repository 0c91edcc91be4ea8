// Stand-in for the SMSLib 3.x API (org.smslib.AGateway): only what zenvirix.sms.SmsGate uses.
package org.smslib;

import java.util.Collection;

/**
 * A device the Service receives and sends SMS through.
 */
public abstract class AGateway {

	public enum GatewayStatuses {
		STOPPED, STARTING, STARTED, STOPPING, RESTART, FAILURE
	}

	final String gatewayId;
	boolean inbound;
	boolean outbound;
	GatewayStatuses status = GatewayStatuses.STOPPED;

	/** Milliseconds to wait for an answer of the device, set by the Service from its settings. */
	protected int timeout;

	protected AGateway(String gatewayId) {
		this.gatewayId = gatewayId;
	}

	/**
	 * @param inbound true if the Service reads SMS from this gateway
	 */
	public void setInbound(boolean inbound) {
		this.inbound = inbound;
	}

	/**
	 * @param outbound true if the Service sends SMS through this gateway
	 */
	public void setOutbound(boolean outbound) {
		this.outbound = outbound;
	}

	protected abstract void startGateway() throws Exception;

	protected abstract void stopGateway() throws Exception;

	protected abstract int readMessages(Collection<InboundMessage> msgList, InboundMessage.MessageClasses msgClass) throws Exception;

	protected abstract void deleteMessage(InboundMessage msg) throws Exception;

	protected abstract void sendMessage(OutboundMessage msg) throws Exception;
}
