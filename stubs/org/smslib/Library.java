// Stand-in for the SMSLib 3.x API (org.smslib.Library): only what zenvirix.sms.SmsGate uses.
package org.smslib;

/**
 * Library information.
 */
public class Library {

	/**
	 * @return the version of this stand-in
	 */
	public static String getLibraryVersion() {
		return "3.4 stand-in (text mode over gnu.io)";
	}
}
