/*
 * Sends one SMS through the SmsLoop singleton and reports the result as a status string instead of
 * throwing.
 */
package zenvirix.sms;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * SmsSender.
 * 
 */
public final class SmsSender {
  private static Logger log = Logger.getLogger(SmsSender.class.getName());

  /***************************************************************
   * Send an sms.
   * 
   * @param number
   * @param text
   * @return ok / failure
   */
  public static String sendSms(String number, String text) {
    try {
      // writeSms throws when the engine is not running, so that case also yields FAILURE.
      SmsLoop.singleton().writeSms(number, text);
      return "OK";
    } catch (Exception e) {
      log.log(Level.SEVERE, "sendSms failure", e);
      return "FAILURE " + e;
    }
  }
}
