package zenvirix.sms;

import zenvirix.biz.CupidoSms;

import java.util.logging.Logger;

/**
 * SMS Submitter.
 * 
 */
public final class SmsSubmitter {

  /** The logger instance. */
  private static Logger log = Logger.getLogger(SmsSubmitter.class.getName());

  /**
   * Stores and evaluates one received sms.
   */
  public void putOne(String from, String text) throws Exception {
    // Exceptions reach receiveAndSubmit, which then ends its pass without deleting this message.
    String ret = CupidoSms.singleton().storeAndEvaluateSms(from, text);
    log.info("cupido result=" + ret);
  }

  /**
   * Called after all received sms have been submitted.
   */
  public void putEnd() throws Exception {
    CupidoSms.singleton().dePending();
  }
}
