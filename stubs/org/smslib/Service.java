// Stand-in for the SMSLib 3.x API (org.smslib.Service): only what zenvirix.sms.SmsGate uses.
package org.smslib;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * Starts and stops the gateways, reads, deletes and sends SMS through them.
 */
public class Service {

	private static Logger log = Logger.getLogger(Service.class.getName());

	/** Setting: milliseconds to wait for an answer of a gateway. */
	private static final String SETTING_TIMEOUT = "gateway.timeout";

	private final List<AGateway> gateways = new ArrayList<AGateway>();
	private final Properties settings = new Properties();
	private IGatewayStatusNotification notification;

	public Service() {
		settings.setProperty(SETTING_TIMEOUT, "30000");
	}

	public synchronized void addGateway(AGateway gateway) {
		gateways.add(gateway);
	}

	public void setGatewayStatusNotification(IGatewayStatusNotification notification) {
		this.notification = notification;
	}

	/**
	 * @return the settings, read when the service starts: "gateway.timeout", milliseconds to wait for an answer of a gateway
	 */
	public Properties getSettings() {
		return settings;
	}

	/**
	 * Starts every gateway.
	 * 
	 * @throws Exception
	 */
	public synchronized void startService() throws Exception {
		for (AGateway gw : gateways) {
			gw.timeout = Integer.parseInt(settings.getProperty(SETTING_TIMEOUT));
			setStatus(gw, AGateway.GatewayStatuses.STARTING);
			try {
				gw.startGateway();
			} catch (Exception e) {
				setStatus(gw, AGateway.GatewayStatuses.FAILURE);
				throw e;
			}
			setStatus(gw, AGateway.GatewayStatuses.STARTED);
		}
	}

	/**
	 * Stops every gateway that is not stopped.
	 * 
	 * @throws Exception
	 */
	public synchronized void stopService() throws Exception {
		for (AGateway gw : gateways) {
			if (gw.status == AGateway.GatewayStatuses.STOPPED)
				continue;
			setStatus(gw, AGateway.GatewayStatuses.STOPPING);
			gw.stopGateway();
			setStatus(gw, AGateway.GatewayStatuses.STOPPED);
		}
	}

	/**
	 * Reads the SMS held by the inbound gateways.
	 * 
	 * @param msgList receives the messages
	 * @param msgClass which messages
	 * @return the number of messages read
	 * @throws Exception
	 */
	public synchronized int readMessages(Collection<InboundMessage> msgList, InboundMessage.MessageClasses msgClass) throws Exception {
		int cnt = 0;
		for (AGateway gw : gateways) {
			if (!gw.inbound || gw.status != AGateway.GatewayStatuses.STARTED)
				continue;
			List<InboundMessage> read = new ArrayList<InboundMessage>();
			cnt += gw.readMessages(read, msgClass);
			for (InboundMessage msg : read)
				msg.gateway = gw;
			msgList.addAll(read);
		}
		return cnt;
	}

	/**
	 * Deletes a message from the gateway it was read from.
	 * 
	 * @param msg
	 * @throws Exception
	 */
	public synchronized void deleteMessage(InboundMessage msg) throws Exception {
		msg.gateway.deleteMessage(msg);
	}

	/**
	 * Sends the message through the first started outbound gateway.
	 * 
	 * @param msg
	 * @throws Exception if there is no such gateway or the sending fails
	 */
	public synchronized void sendMessage(OutboundMessage msg) throws Exception {
		// This stub uses only the first started outbound gateway, while SMSLib's Service picks a
		// gateway through its router and load balancer.
		for (AGateway gw : gateways) {
			if (gw.outbound && gw.status == AGateway.GatewayStatuses.STARTED) {
				gw.sendMessage(msg);
				return;
			}
		}
		throw new Exception("no started outbound gateway");
	}

	private void setStatus(AGateway gw, AGateway.GatewayStatuses newStatus) {
		AGateway.GatewayStatuses oldStatus = gw.status;
		gw.status = newStatus;
		log.fine(gw.gatewayId + " " + oldStatus + " -> " + newStatus);
		if (notification != null)
			notification.process(gw.gatewayId, oldStatus, newStatus);
	}
}
