/*
 * Wraps an smslib Service with one serial modem gateway, set up from registry properties when
 * constructed. The constructor starts the service once to record the modem identity in modemInfo,
 * then stops, pauses and restarts it. receiveAndSubmit filters inbound messages by sender regexes
 * and a skip/limit window, hands each accepted message to a SmsSubmitter and deletes it from the
 * SIM unless told not to. send queues one outbound message, and close stops the service.
 */
package zenvirix.sms;

import zenvirix.util.Helper;

import java.util.ArrayList;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import org.smslib.AGateway;
import org.smslib.IGatewayStatusNotification;
import org.smslib.InboundMessage;
import org.smslib.Library;
import org.smslib.OutboundMessage;
import org.smslib.Service;
import org.smslib.modem.SerialModemGateway;

public final class SmsGate implements IGatewayStatusNotification {

  /** The logger instance. */
  private static Logger log = Logger.getLogger(SmsGate.class.getName());

  /**
   * Seconds SmsLoop sleeps between two calls to receiveAndSubmit.
   */
  static final int SMS_LOOP_SLEEPSECONDS = 30;
  static final int SMS_RESTART_SLEEPSECONDS = 10;
  /**
   * At most this many messages are submitted in one call to receiveAndSubmit, counted after the
   * skipped ones.
   */
  static final int SMS_FETCH_ONCE = 50;
  private Service smslib;
  public String modemInfo;
  private int fetch_skipfirst;
  private int fetch_nodelete;
  /**
   * Left null when the property is missing or empty, which turns that filter off.
   */
  private Pattern fetch_denyre = null;
  private Pattern fetch_allowre = null;

  /**
   * 
   * @throws Exception
   */
  public SmsGate() throws Exception {
    init();
  }

  /**
   * Configures and starts the modem gateway.
   * 
   * @throws Exception
   */
  private void init() throws Exception {
    String configport = Helper.singleton().zenvirixCfg.getRegProperty("sms.phone.port");
    int configbaudrate = Helper.singleton().zenvirixCfg.intRegProperty("sms.phone.baudrate");
    String configpin = Helper.singleton().zenvirixCfg.getRegProperty("sms.phone.pin");
    String configsmsc = Helper.singleton().zenvirixCfg.getRegProperty("sms.phone.smsc");
    String configmanu = Helper.singleton().zenvirixCfg.getRegProperty("sms.phone.manufacturer");
    String configmodel = Helper.singleton().zenvirixCfg.getRegProperty("sms.phone.model");

    fetch_skipfirst = Helper.singleton().zenvirixCfg.intRegProperty("sms.fetch.skipfirst", 0);
    fetch_nodelete = Helper.singleton().zenvirixCfg.intRegProperty("sms.nodelete.onoff", 0);
    String denyre = Helper.singleton().zenvirixCfg.getRegProperty("sms.fetch.denyre");
    if (denyre != null && !denyre.equals("")) {
      fetch_denyre = Pattern.compile(denyre);
    }
    String allowre = Helper.singleton().zenvirixCfg.getRegProperty("sms.fetch.allowre");
    if (allowre != null && !allowre.equals("")) {
      fetch_allowre = Pattern.compile(allowre);
    }

    log.info("smslib version " + Library.getLibraryVersion());

    // The gateway id is "modem." plus the port name; smslib passes that id to process on status
    // changes.
    SerialModemGateway gw = new SerialModemGateway("modem." + configport, configport, configbaudrate, configmanu, configmodel);
    gw.setInbound(true);
    gw.setOutbound(true);
    if (configpin != null && !configpin.equals("")) {
      log.info("setting pin");
      gw.setSimPin(configpin);
    }
    if (configsmsc != null && !configsmsc.equals("")) {
      log.info("setting smsc");
      gw.setSmscNumber(configsmsc);
    }
    smslib = new Service();

    smslib.addGateway(gw);
    smslib.setGatewayStatusNotification(this);
    // The manufacturer, model and serial number are only read from the gateway after the first
    // startService.
    smslib.getSettings();
    smslib.startService();
    modemInfo = String.format("%s %s s/n %s", gw.getManufacturer(), gw.getModel(), gw.getSerialNo());
    log.info(modemInfo);
    // The service is then stopped, and started again after a 10-second pause before it is used.
    smslib.stopService();
    log.info("restart pause " + SMS_RESTART_SLEEPSECONDS + " seconds");
    Thread.sleep(SMS_RESTART_SLEEPSECONDS * 1000);
    smslib.startService();
  }

  /**
   * Scarico i messaggi ricevuti sulla sim.
   * 
   * @param smsSubmitter
   * @throws Exception
   */
  public int receiveAndSubmit(SmsSubmitter smsSubmitter) throws Exception {
    log.info("smslib.readMessages");
    ArrayList<InboundMessage> msgList = new ArrayList<InboundMessage>();
    int cnt = smslib.readMessages(msgList, InboundMessage.MessageClasses.ALL);
    log.info("avail msg=" + cnt);
    int notDenied = 0;
    int received = 0;
    for (int i = 0; i < msgList.size(); i++) {
      InboundMessage msg = msgList.get(i);

      String from = msg.getOriginator();
      String text = msg.getText();

      log.fine("from=" + from + " text=" + text + "=");

      // The allow pattern wins over the deny pattern; a sender that matches neither, or any sender
      // when neither is set, is accepted.
      if (fetch_allowre != null && matchre(fetch_allowre, from)) {
        log.info("allow=" + from);
      } else if (fetch_denyre != null && matchre(fetch_denyre, from)) {
        log.info("deny=" + from);
        continue;
      }

      // Only accepted messages are counted. With skipfirst=2, messages 1 and 2 are skipped, 3 to
      // 52 are submitted, and message 53 ends the loop.
      notDenied++;
      if (notDenied > fetch_skipfirst) {
        if (notDenied > fetch_skipfirst + SMS_FETCH_ONCE) {
          break;
        }
      } else {
        continue;
      }

      log.info("#" + notDenied + " from=" + from + " text=" + text + "=");
      // Round-tripping through latin1 turns characters outside that charset into '?'.
      smsSubmitter.putOne(from, new String(text.getBytes("latin1"), "latin1"));
      received++;

      if (fetch_nodelete != 0) {
        log.info("ocio fetch_nodelete");
      } else {
        // A message is deleted only after putOne returns without throwing, so a failed submit
        // leaves it on the SIM.
        smslib.deleteMessage(msg);
      }
    }

    // Runs even when no message was submitted or the limit ended the loop.
    smsSubmitter.putEnd();

    return received;
  }

  /**
   * @return vero se l'intera stringa corrisponde all'espressione regolare.
   *         <p>
   * @param re
   * @param str
   */
  private boolean matchre(Pattern re, String str) {
    // matches() needs the whole originator to match, not just a part of it.
    return re.matcher(str).matches();
  }

  /*****************************************************************************************************************************************
   * Send.
   * 
   * @param number
   * @param sms
   * @return numero sms ok
   * @throws Exception
   */
  public int send(String number, String sms) throws Exception {
    int cntok = 0;
    log.fine("new OutboundMessage");

    OutboundMessage msg = new OutboundMessage(number, sms);
    log.info("sendMessage");
    smslib.sendMessage(msg);
    // The count is 1 whenever sendMessage returns without throwing.
    cntok++;
    return cntok;
  }

  /**
   * Close.
   * 
   * @throws Exception
   */
  public void close() throws Exception {
    smslib.stopService();
  }

  /**
   * smslib calls this because init registers the instance with setGatewayStatusNotification; it
   * only logs.
   */
  public void process(String gatewayId, AGateway.GatewayStatuses oldStatus, AGateway.GatewayStatuses newStatus) {
    log.info(">>> Gateway Status change for " + gatewayId + ", OLD: " + oldStatus + " -> NEW: " + newStatus);
  }
}
