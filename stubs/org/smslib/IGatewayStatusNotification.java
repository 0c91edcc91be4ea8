// Stand-in for the SMSLib 3.x API (org.smslib.IGatewayStatusNotification): only what zenvirix.sms.SmsGate uses.
package org.smslib;

/**
 * Told by the Service of each status change of a gateway.
 */
public interface IGatewayStatusNotification {

	void process(String gatewayId, AGateway.GatewayStatuses oldStatus, AGateway.GatewayStatuses newStatus);
}
