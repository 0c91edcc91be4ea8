package zenvirix.sms;

import zenvirix.msg.Sender;
import zenvirix.util.Helper;

import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * La procedura che continuamente cerca sms da ricevere.
 * 
 * 
 */
public final class SmsLoop extends Thread {

  /** The logger instance. */
  private static Logger log = Logger.getLogger(SmsLoop.class.getName());

  /** The singleton instance of the SmsLoop thread class. */
  private static SmsLoop thesingleton = null;

  // variabili di stato.
  public Date loopLast = null;
  public static String lastError = null;
  public Date readSmsLast = null;
  public int readSmsCnt = 0;
  public Date writeSmsLast = null;
  public int writeSmsCnt = 0;
  public String modemInfo;

  /** The object used to send and received SMS .*/
  private SmsGate smsGate = null;

  /**
   * SMS data handler: each sms read by SmsGate is passed to it with the phone number and the sms string.
   * **/
  private SmsSubmitter smsSubmitter = null;

  /** Status vocabulary. */
  public final static int // stus
  STUS_NOP = 10;
  public final static int // stus
  STUS_STARTING = 20;
  public final static int // stus
  STUS_RUNNING = 30;
  public final static int // stus
  STUS_STOPPING = 40;

  /** The stus values. */
  private static volatile int stus = STUS_NOP;

  public boolean isreading = false;

  /**
   * Singleton.
   * 
   * @return the class singleton (creates it if doesn't exist).
   */
  static SmsLoop singleton() {
    if (thesingleton == null)
      thesingleton = new SmsLoop();
    return thesingleton;
  }

  /**
   * The private constructor.
   */
  private SmsLoop() {
    stus = STUS_NOP;
  }

  /**
   * Init sms engine.
   * 
   * @throws Exception
   */
  private void initGate() throws Exception {
    log.info("init");
    smsGate = new SmsGate();
    modemInfo = smsGate.modemInfo;
    Helper.singleton().sender.sendMessage(Sender.TYPE_SMSINFO, "modemInfo=" + modemInfo);
    smsSubmitter = new SmsSubmitter();
  }

  /**
   * Done.
   */
  private void done() {
    try {
      if (smsGate != null)
        smsGate.close();
      smsGate = null;
    } catch (Exception e) {
      log.severe("ex=" + e);
    }
  }

  /*
   * (non-Javadoc)
   * 
   * @see java.lang.Object#finalize()
   */
  @Override
  protected void finalize() throws Throwable {
    done();
  }

  // ///////////////////////////__THREAD__////////////////////////////////////////
  /**
   * Start thread.
   * 
   * @throws Exception
   */
  public static void startThread() throws Exception {
    singleton();

    // Only one loop at a time: the previous run must have reached STUS_NOP in its finally block.
    if (stus != STUS_NOP)
      throw new Exception("Sms engine is already running");

    log.info("starting");

    String configport = Helper.singleton().zenvirixCfg.getRegProperty("sms.phone.port");
    // A port and a positive baud rate are required before starting.
    if (configport == null || Helper.singleton().zenvirixCfg.intRegProperty("sms.phone.baudrate") <= 0)
      throw new Exception("Sms engine is not configured");

    // A Thread can be started only once, so each start uses a new instance.
    thesingleton = null; // riparto per resettare tutto
    singleton().start();

  }

  /**
   * Stop thread.
   * 
   * @throws Exception
   */
  public static void stopThread(boolean strict) throws Exception {
    singleton();

    if (stus == STUS_STARTING || stus == STUS_RUNNING) { // OK dovrebbe esserci
    } else {
      if (strict)
        throw new Exception("Sms engine is already stopped");
      else
        return;
    }

    log.info("stopping");

    boolean running = stus == STUS_RUNNING;
    // STUS_STOPPING ends the loop at its next check. It also keeps a thread still connecting from
    // switching to STUS_RUNNING.
    stus = STUS_STOPPING;
    singleton();
    // The interrupt only wakes the sleep between cycles; a thread still starting is not
    // interrupted.
    if (running)
      singleton().interrupt();

    // Non-strict callers wait 3 s for the loop to wind down; strict callers return at once.
    if (!strict)
      Thread.sleep(3000);
  }

  public int getStus() {
    return stus;
  }

  /**
   * Run.
   */
  @Override
  public void run() {
    try {
      stus = STUS_STARTING;
      Helper.singleton().sender.sendMessage(Sender.TYPE_SMSINFO, "stus=" + STUS_STARTING);

      initGate();

      // inizializzazione fatta
      // **************************************************************************
      // **************************************************************************
      int pauseSeconds = SmsGate.SMS_LOOP_SLEEPSECONDS;
      if (stus == STUS_STARTING) // not stopped while connecting
        stus = STUS_RUNNING;
      Helper.singleton().sender.sendMessage(Sender.TYPE_SMSINFO, "stus=" + STUS_RUNNING);

      // **************************************************************************
      // **************************************************************************
      while (stus == STUS_RUNNING) {

        // controllo gli sms
        loopLast = new Date();
        // lastError holds only the failure of the current cycle.
        lastError = null;

        log.info("try sms reading...");
        try {
          readSms();
        } catch (Exception e) {
          log.log(Level.SEVERE, "failure", e);
          // A failed read is logged and retried after the pause; the loop keeps running.
          lastError = "" + new Date() + "\n " + e.toString();
          // readSms leaves isreading set when it throws, so it is cleared here.
          isreading = false;
        }

        // ed ora aspetto
        log.info("sleep " + pauseSeconds + " seconds");
        try {
          // 30 000 ms; an interrupt from stopThread ends the wait early.
          Thread.sleep(pauseSeconds * 1000);
        } catch (Exception e) {
          log.fine("ex=" + e);
        }
      }

      Helper.singleton().sender.sendMessage(Sender.TYPE_SMSINFO, "stus=" + STUS_STOPPING);

    } catch (Exception e) {
      log.log(Level.SEVERE, "failure", e);
      lastError = "" + new Date() + "\n " + e.toString();
    } finally {
      // Whatever ended the loop, the state returns to STUS_NOP so startThread can run again.
      done();
      stus = STUS_NOP;
      try {
        Helper.singleton().sender.sendMessage(Sender.TYPE_SMSINFO, "stus=" + STUS_NOP);
      } catch (Exception e1) {
        // niente
      }
    }
  }

  // ///////////////////////////__METHODS__///////////////////////////////////
  /**
   * Read the sms.
   * 
   * @throws Exception
   */
  private void readSms() throws Exception {
    isreading = true;
    log.info("readSms");
    readSmsLast = new Date();

    int cntsms = smsGate.receiveAndSubmit(smsSubmitter);

    readSmsCnt += cntsms;
    Helper.singleton().sender.sendMessage(Sender.TYPE_SMSINFO, "Received " + readSmsCnt + " sms");
    isreading = false;
  }

  /**
   * Write the sms to a specified number.
   * 
   * @param number
   * @param sms
   * @throws Exception
   */
  public void writeSms(String number, String sms) throws Exception {
    // smsGate is set only during startup, so sending is refused until the loop runs.
    if (stus != STUS_RUNNING)
      throw new Exception("SMS engine is not running");

    log.info("writeSms");
    writeSmsLast = new Date();

    int cntsms = smsGate.send(number, sms);

    writeSmsCnt += cntsms;
    Helper.singleton().sender.sendMessage(Sender.TYPE_SMSINFO, "Sent " + writeSmsCnt + " sms");
  }

}
