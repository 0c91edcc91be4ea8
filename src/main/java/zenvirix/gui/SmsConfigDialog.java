/*
 * A modal Swing dialog for editing the SMS settings kept as registry properties in
 * Helper.singleton().zenvirixCfg, with operator actions on the SMS service and the smswall table.
 * The constructor only builds the controls, so callers show the dialog through dialog(): it calls
 * load() to fill every control from the registry, then packs and shows it. Ok calls save(), which
 * writes each control back one key at a time through RegistryFactory.writeRegistry and then hides
 * the dialog. All buttons share actionPerformed, which reports any Throwable through
 * GuiUtils.showException.
 */
package zenvirix.gui;

import zenvirix.biz.CupidoSms;
import zenvirix.dao.DbSelect;
import zenvirix.dao.RegistryBean;
import zenvirix.dao.RegistryFactory;
import zenvirix.dao.SmsBean;
import zenvirix.dao.SmsFactory;
import zenvirix.sms.MeSerial;
import zenvirix.sms.SmsLoop;
import zenvirix.util.GuiUtils;
import zenvirix.util.Helper;
import zenvirix.util.I18n;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.Map;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;

/**
 * Dialog to set sms configuration parameters
 **/
public final class SmsConfigDialog extends JDialog implements ActionListener {

   // logger
   static private Logger log = Logger.getLogger(SmsConfigDialog.class.getName());

   // controls
   JTabbedPane jTabs;
   /**
    * Word lists for the censorship tab, stored as raw text under sms.cupido.words.black and
    * sms.cupido.words.grey.
    */
   JTextArea jTextBlack;
   JTextArea jTextGrey;
   /**
    * Editable combo holding the sms.validate.secs value; save() parses its editor text as an int.
    */
   JComboBox jComboValidateSecs;

   JButton jButtonOk;
   JButton jButtonCancel;
   JButton jButtonTest;

   /**
    * Phone and serial settings; load() fills them and save() writes them back under the matching
    * sms.* keys.
    */
   JTextField jTextMobileNr;
   JTextField jTextPIN;
   JTextField jTextSMSC;
   JTextField jTextManufacturer;
   JTextField jTextModel;
   JTextField jTextSkipFirst;
   JTextField jTextFetchDenyre;
   JTextField jTextFetchAllowre;
   JCheckBox jCheckCupido;
   JCheckBox jCheckNoDelete;

   /**
    * Port list is filled by load(), not at build time; both combos are editable, so code reads the
    * editor item rather than the selected item.
    */
   JComboBox jComboMobilePort;
   JComboBox jComboMobileSpeed;

   /**
    * Service tab buttons that drive SmsLoop and CupidoSms directly; they do not touch the
    * registry.
    */
   JButton jButtonStart;
   JButton jButtonStop;
   JButton jButtonForce;
   
   JButton jButtonResetPrivate;
   
   /**
    * Controls of the test-send tab; their text goes to CupidoSms.sendOneSms as typed.
    */
   JTextField jTextToCell;
   JTextArea jTextSMS;
   JButton jButtonSend;
   
   /**
    * Read-only view of SmsLoop.lastError, refreshed only by the Start, Stop and Refresh buttons.
    */
   JTextArea jTextLog;
   JButton jButtonResetPlayer;
   JButton jButtonAzz;
   JButton jButtonRefreshLog;

   /**
    * Preset baud rates for the speed combo; because it is editable, other rates can be typed, and
    * save() keeps only what parses as an int.
    */
   private String ALL_SPEED[] = {"9600", "14400", "38400", "57600"};
   /**
    * Preset validation seconds; the help text built in buildCensore says -1 means manual check
    * from the Sms Inbox tab, 0 no check, and 60 waits that many seconds before publishing.
    */
   private String ALL_SECS[] = {"-1", "0", "60"};

   /**
    * Modal to pApp; controls exist after this but hold no values until dialog() runs load().
    */
   public SmsConfigDialog(JFrame pApp) throws Exception {
      super(pApp, true);
      build();
      setLocationRelativeTo(pApp);
   }

   /**
    * cNL places a label at the start of a row and cNR, with gridwidth REMAINDER, ends the row, so
    * alternating adds give label/control rows. The two objects are shared by every tab, which
    * works because GridBagLayout copies the constraints on each add.
    */
   private void build() throws Exception {

      setTitle(I18n.s("Sms Config"));
      setDefaultCloseOperation(HIDE_ON_CLOSE);
      getContentPane().setLayout(new BorderLayout());
      JPanel jt;

      GridBagConstraints cNL = new GridBagConstraints();
      cNL.anchor = GridBagConstraints.LINE_START;
      cNL.insets = new Insets(2, 2, 2, 2);
      GridBagConstraints cNR = new GridBagConstraints();
      cNR.anchor = GridBagConstraints.LINE_START;
      cNR.gridwidth = GridBagConstraints.REMAINDER;
      cNR.insets = new Insets(2, 2, 2, 2);

      // tabbed panel
      jTabs = new JTabbedPane(SwingConstants.LEFT);

      jt = buildGeneral(cNL, cNR);
      jTabs.addTab(I18n.s("Cellulare"), jt);

      jt = buildConfig(cNL, cNR);
      jTabs.addTab(I18n.s("Configurazione"), jt);

      jt = buildCensore(cNL, cNR);
      jTabs.addTab(I18n.s("Censura"), jt);

      jt = buildOther(cNL, cNR);
      jTabs.addTab(I18n.s("Avanzate"), jt);

      jt = buildService(cNL, cNR);
      jTabs.addTab(I18n.s("Servizio"), jt);

      jt = buildSender(cNL, cNR);
      jTabs.addTab(I18n.s("Test spedizione"), jt);

      jt = buildMore(cNL, cNR);
      jTabs.addTab(I18n.s("More"), jt);
      
      // Index 4 is the fifth tab added, the service tab, so the dialog opens there.
      jTabs.setSelectedIndex(4);
      getContentPane().add(jTabs, BorderLayout.CENTER);

      // control buttons
      getContentPane().add(buildButtons(), BorderLayout.LINE_END);

      // escape key triggers cancel
      getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
            KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "escape");
      // Escape goes through doClick on Cancel, so it follows the same path: hide without saving.
      getRootPane().getActionMap().put("escape", new AbstractAction() {
         public void actionPerformed(ActionEvent e) {
            jButtonCancel.doClick();
         }
      });

   }
   
   /**
    * The Cupido checkbox is only placed on the panel when the configuration has registration 4;
    * otherwise it is still created but not added, so load() and save() can use it without null
    * checks, and its loaded value is saved back unchanged.
    */
   private JPanel buildGeneral(GridBagConstraints cNL, GridBagConstraints cNR) throws Exception {
      
      JPanel jt = new JPanel();
      jt.setLayout(new GridBagLayout());
      jt.add(new JLabel(I18n.s("Numero di cellulare")), cNL);
      jTextMobileNr = new JTextField(32); 
      jTextMobileNr.addFocusListener(FocusSelectAllAdapter.singleton);
      jt.add(jTextMobileNr, cNR);
      
      if(Helper.singleton().zenvirixCfg.hasRegistrationFor(4)){
         jt.add(new JLabel(I18n.s("Cupido/televoto")), cNL);
         jCheckCupido = new JCheckBox(I18n.s("enabled"), false);
         jt.add(jCheckCupido, cNR);
      }
      else{
         jCheckCupido = new JCheckBox(I18n.s("enabled"), false); 
      }
      
      return jt;
   }
   
   /**
    * Port and speed stay editable so a value missing from the list can be typed; save() and the
    * test button read whatever is in the editor.
    */
   private JPanel buildConfig(GridBagConstraints cNL, GridBagConstraints cNR){
      JPanel jt = new JPanel();
      jt.setLayout(new GridBagLayout());
      jt.add(new JLabel(I18n.s("Porta seriale")), cNL);
      jComboMobilePort = new JComboBox();
      jComboMobilePort.setEditable(true);
      jt.add(jComboMobilePort, cNR);
      jt.add(new JLabel(I18n.s("Velocita'")), cNL);
      jComboMobileSpeed = new JComboBox(ALL_SPEED);
      jComboMobileSpeed.setEditable(true);
      jt.add(jComboMobileSpeed, cNR);
      jt.add(new JLabel(I18n.s("PIN")), cNL);
      jTextPIN = new JTextField(32);
      jTextPIN.addFocusListener(FocusSelectAllAdapter.singleton);
      jt.add(jTextPIN, cNR);
      jt.add(new JLabel(I18n.s("SMSC (opz)")), cNL);
      jTextSMSC = new JTextField(32);
      jTextSMSC.addFocusListener(FocusSelectAllAdapter.singleton);
      jt.add(jTextSMSC, cNR);
      jt.add(new JLabel(I18n.s("Produttore (opz)")), cNL);
      jTextManufacturer = new JTextField(32);
      jTextManufacturer.addFocusListener(FocusSelectAllAdapter.singleton);
      jt.add(jTextManufacturer, cNR);
      jt.add(new JLabel(I18n.s("Modello (opz)")), cNL);
      jTextModel = new JTextField(32);
      jTextModel.addFocusListener(FocusSelectAllAdapter.singleton);
      jt.add(jTextModel, cNR);

      jt.add(new JLabel(""), cNL);
      // Testing uses the values currently shown in the combos, not the saved ones, so a port can
      // be tried before pressing Ok.
      jButtonTest = new JButton(I18n.s("Test cellulare"));
      jButtonTest.addActionListener(this);
      jt.add(jButtonTest, cNR);
      return jt;
   }
   
   /**
    * Black and grey areas sit side by side: the black list ends with cNL and the grey list with
    * cNR, which closes the row.
    */
   private JPanel buildCensore(GridBagConstraints cNL, GridBagConstraints cNR ){
      JPanel jt = new JPanel();
      jt.setLayout(new GridBagLayout());
      jt.add(new JLabel("Black list"), cNL);
      jt.add(new JLabel("Grey list"), cNR);
      jTextBlack = new JTextArea(10, 25);
      jt.add(new JScrollPane(jTextBlack), cNL);
      jTextGrey = new JTextArea(10, 25);
      jt.add(new JScrollPane(jTextGrey), cNR);

      StringBuffer sb = new StringBuffer("<html>\n");
      sb.append("- <b>Black list</b>, parole del sms censurate automaticamente\n");
      sb.append("<br/>\n");
      sb.append("- <b>Grey list</b>, parole del sms censurate se combinate con altre parole black o grey\n");
      sb.append("<br/>\n");
      sb.append("- evitare le lettere doppie, il maiuscolo/minuscolo, lettere separate da punteggiatura\n");
      sb.append("<br/>\n");

      jt.add(new JLabel(sb.toString()), cNR);

      jt.add(new JLabel("Controllo SMS"), cNL);
      // Any integer can be typed, such as 90 or 300; text that is not an integer makes save()
      // throw when it reaches this key.
      jComboValidateSecs = new JComboBox(ALL_SECS);
      jComboValidateSecs.setEditable(true);
      jt.add(jComboValidateSecs, cNR);

      sb = new StringBuffer("<html>\n");
      sb.append("- <b>-1</b>, controllo manuale da tab Sms Inbox\n");
      sb.append("<br/>\n");
      sb.append("- <b>0</b>, nessun controllo\n");
      sb.append("<br/>\n");
      sb.append("- <b>60</b>, (oppure 90, 300, ...) attende 60 secondi e poi pubblica\n");
      sb.append("<br/>\n");

      jt.add(new JLabel(sb.toString()), cNR);

      return jt;
   }
   
   /**
    * Skip-first count, keep-on-phone flag and the optional number allow/deny regular expressions;
    * the regexps are stored as typed and not checked here.
    */
   private JPanel buildOther(GridBagConstraints cNL, GridBagConstraints cNR){
      JPanel jt = new JPanel();
      jt.setLayout(new GridBagLayout());
      jt.add(new JLabel(I18n.s("Evita i primi n messaggi")), cNL);
      jTextSkipFirst = new JTextField(32);
      jTextSkipFirst.addFocusListener(FocusSelectAllAdapter.singleton);
      jt.add(jTextSkipFirst, cNR);
      jt.add(new JLabel(I18n.s("Lascia gli SMS sul cellulare")), cNL);
      jCheckNoDelete = new JCheckBox(I18n.s("enabled"), false);
      jt.add(jCheckNoDelete, cNR);
      jt.add(new JLabel(I18n.s("Nr di cellulare ammessi (regexp opz)")), cNL);
      jTextFetchAllowre = new JTextField(32);
      jTextFetchAllowre.addFocusListener(FocusSelectAllAdapter.singleton);
      jt.add(jTextFetchAllowre, cNR);
      jt.add(new JLabel(I18n.s("Nr di cellulare soppressi (regexp opz)")), cNL);
      jTextFetchDenyre = new JTextField(32);
      jTextFetchDenyre.addFocusListener(FocusSelectAllAdapter.singleton);
      jt.add(jTextFetchDenyre, cNR);
      return jt;
   }
   
   /**
    * Besides start/stop, shows how many smswall rows are in STATE_TOSEND and STATE_TOGIVE. The two
    * counts are read once while building, so the label keeps the values from construction even
    * across later dialog() calls; an empty result leaves a count at 0, and a database error
    * propagates out of the constructor.
    */
   private JPanel buildService(GridBagConstraints cNL, GridBagConstraints cNR) throws Exception{
      JPanel jt = new JPanel();
      jt.setLayout(new GridBagLayout());
      jt.add(new JLabel("Avvia il servizio"), cNL);
      jButtonStart = new JButton(I18n.s("Start"));
      jButtonStart.addActionListener(this);
      jt.add(jButtonStart, cNR);
      jt.add(new JLabel("Ferma il servizio"), cNL);
      jButtonStop = new JButton(I18n.s("Stop"));
      jButtonStop.addActionListener(this);
      jt.add(jButtonStop, cNR);
      
      DbSelect sq = new DbSelect("select count(*) from smswall where sms_state="+SmsBean.STATE_TOSEND);
      int tosend = 0;
      if(sq.rs.next()) tosend = sq.rs.getInt(1);
      sq.close();
      sq = new DbSelect("select count(*) from smswall where sms_state="+SmsBean.STATE_TOGIVE);
      int toprint = 0;
      if(sq.rs.next()) toprint = sq.rs.getInt(1);
      sq.close();
      
      jt.add(new JLabel("<html>per la verifica del funzionamento del servizio SMS si consiglia <br/>"
            + "di avviare Zenvirix dalla riga di comando \"java -jar zenvirix.jar\"."
            + "<br/><br/>Messaggi privati da spedire <b>"+tosend+"</b> e da stampare <b>"+toprint+"</b>"), cNR);
      // Force send calls CupidoSms dePending; Reset private calls SmsFactory.azzAllPrivate after a
      // confirmation.
      jButtonForce = new JButton(I18n.s("Force send"));
      jButtonForce.addActionListener(this);
      jt.add(jButtonForce, cNL);
      jButtonResetPrivate = new JButton(I18n.s("Reset private SMS"));
      jButtonResetPrivate.addActionListener(this);
      jt.add(jButtonResetPrivate, cNR);
      return jt;
   }

   /**
    * Queues one message built from the typed number and text; nothing is checked before sending.
    */
   private JPanel buildSender(GridBagConstraints cNL, GridBagConstraints cNR) throws Exception{
      JPanel jt = new JPanel();
      jt.setLayout(new GridBagLayout());
      jt.add(new JLabel(I18n.s("Numero di cellulare")), cNL);
      jTextToCell = new JTextField(13);
      jt.add(jTextToCell, cNR);
      jt.add(new JLabel(I18n.s("Messaggio")), cNL);
      jTextSMS = new JTextArea(5, 35);
      jt.add(new JScrollPane(jTextSMS), cNR);
      jt.add(new JLabel(""), cNL);
      jButtonSend = new JButton(I18n.s("Invia"));
      jButtonSend.addActionListener(this);
      jt.add(jButtonSend, cNR);
      
      return jt;
   }

   /**
    * Maintenance actions: reset of a single player by number, full SMS reset guarded by typing
    * YES, and the service log view.
    */
   private JPanel buildMore(GridBagConstraints cNL, GridBagConstraints cNR) throws Exception{
      JPanel jt = new JPanel();
      jt.setLayout(new GridBagLayout());
      jt.add(new JLabel("Player"), cNL);
      jButtonResetPlayer = new JButton(I18n.s("Reset player"));
      jButtonResetPlayer.addActionListener(this);
      jt.add(jButtonResetPlayer, cNR);
      
      jt.add(new JLabel("Database"), cNL);
      jButtonAzz = new JButton(I18n.s("Reset all SMS"));
      jButtonAzz.addActionListener(this);
      jt.add(jButtonAzz, cNR);

      jt.add(new JLabel(I18n.s("Log")), cNL);
      jTextLog = new JTextArea(5, 35);
      jTextLog.setEditable(false);
      jt.add(new JScrollPane(jTextLog), cNR);
      jt.add(new JLabel(""), cNL);
      jButtonRefreshLog = new JButton(I18n.s("Refresh"));
      jButtonRefreshLog.addActionListener(this);
      jt.add(jButtonRefreshLog, cNR);

      return jt;
   }

   /**
    * Buttons are stacked vertically on the right edge with a blank label as top spacer.
    * setDefaultCapable only allows Ok to become the root pane default; it does not make it so.
    */
   private JPanel buildButtons() {
      JPanel jt = new JPanel();
      jt.setLayout(new BoxLayout(jt, BoxLayout.PAGE_AXIS));
      jt.add(new JLabel(" "));
      jButtonOk = new JButton(I18n.s("Ok"));
      jButtonOk.setDefaultCapable(true);
      jButtonOk.addActionListener(this);
      jt.add(jButtonOk);
      jButtonCancel = new JButton(I18n.s("Cancel"));
      jButtonCancel.addActionListener(this);
      jt.add(jButtonCancel);
      return jt;
   }

   /** handles button actions */
   public void actionPerformed(ActionEvent e) {
      try {
         if(e.getSource().equals(jButtonCancel)) {
            setVisible(false);
         } 
         else if(e.getSource().equals(jButtonOk)) {
            save();
            setVisible(false);
         } 
         else if(e.getSource().equals(jButtonTest)) {
            // The speed editor text goes through Integer.parseInt, so a value like "abc" raises
            // NumberFormatException, which the catch below shows.
            JOptionPane.showMessageDialog(this,
                  MeSerial.modemTest(
                        jComboMobilePort.getEditor().getItem().toString(),
                        Integer.parseInt(jComboMobileSpeed.getEditor().getItem().toString())),
                        "Test", JOptionPane.INFORMATION_MESSAGE);
         } 
         // other actions
         else if(e.getSource().equals(jButtonCancel)) {
            setVisible(false);
         } 
         // other actions
         else if(e.getSource().equals(jButtonStart)) {
            // The log is read after the user closes the notice, so it reflects the loop state at
            // that moment rather than right after the start call.
            SmsLoop.startThread();
            JOptionPane.showMessageDialog(this, I18n.s("L'operazione potrebbe richiedere 1 minuto"), I18n.s("SMS"), JOptionPane.INFORMATION_MESSAGE);
            jTextLog.setText(SmsLoop.lastError);
         } 
         // other actions
         else if(e.getSource().equals(jButtonStop)) {
            SmsLoop.stopThread(true);
            JOptionPane.showMessageDialog(this, I18n.s("L'operazione potrebbe richiedere 1 minuto"), I18n.s("SMS"), JOptionPane.INFORMATION_MESSAGE);
            jTextLog.setText(SmsLoop.lastError);
         } 
         else if(e.getSource().equals(jButtonRefreshLog)) {
            jTextLog.setText(SmsLoop.lastError);
         } 
         else if(e.getSource().equals(jButtonForce)) {
            CupidoSms.singleton().dePending();
            JOptionPane.showMessageDialog(this, I18n.s("Operation done"), I18n.s("SMS"), JOptionPane.INFORMATION_MESSAGE);
         } 
         else if(e.getSource().equals(jButtonResetPrivate)) {
            // The default confirm dialog offers yes, no and cancel; only yes runs the reset.
            if(javax.swing.JOptionPane.showConfirmDialog(this, I18n.s("Are you sure?")) == javax.swing.JOptionPane.YES_OPTION){
               SmsFactory.azzAllPrivate();
            }
         } 
         else if(e.getSource().equals(jButtonResetPlayer)) {
            // The input dialog returns null on cancel, which skips the reset; empty or non-numeric
            // text makes new Integer throw, and the handler shows it.
            String ss = JOptionPane.showInputDialog(this, I18n.s("Player number"),"");
            if(ss!=null) SmsFactory.resetPlayer(new Integer(ss));
         } 
         else if(e.getSource().equals(jButtonAzz)) {
            // Only the exact uppercase text YES proceeds; cancel returns null and "yes" does not
            // match, so both leave the data untouched.
            if("YES".equals(JOptionPane.showInputDialog(this, I18n.s("Are you sure to delete all SMS? Digit YES"),I18n.s("Reset all SMS"), JOptionPane.WARNING_MESSAGE))){
               SmsFactory.resetAllSms();
               JOptionPane.showMessageDialog(this, I18n.s("Reset all SMS"), I18n.s("SMS"), JOptionPane.INFORMATION_MESSAGE);
            }
         } 
         else if(e.getSource().equals(jButtonSend)) {
            CupidoSms.singleton().sendOneSms(jTextToCell.getText(), jTextSMS.getText()); 
            JOptionPane.showMessageDialog(this, I18n.s("Messaggio accodato"), I18n.s("SMS"), JOptionPane.INFORMATION_MESSAGE);
         } 
      } 
      // exception
      catch(Throwable ex) {
         GuiUtils.showException(this, ex);
      }

   }

   /**
    * load() runs before pack() so sizes fit the loaded content. Closing only hides the dialog
    * (HIDE_ON_CLOSE), so the same instance can be shown again and is reloaded each time.
    */
   public void dialog() throws Exception {
      load();
      pack();
      setVisible(true);
   }

   // load parameters
   private void load() throws Exception {
      
      // Each control gets its registry value, using the given default where the key is missing,
      // for example 9600 for the baud rate and -1 for validation seconds.
      jTextMobileNr.setText(Helper.singleton().zenvirixCfg.getRegProperty("sms.phone.nr", "3xx"));
      
      // Clearing first keeps repeated dialog() calls from listing the same ports twice.
      jComboMobilePort.removeAllItems();
      try{
         // If listing the ports throws, the error and every environment variable are logged and a
         // warning naming JAVA_HOME asks for the serial library to be copied; loading then
         // continues with an empty but editable port list.
         for(String comPort:MeSerial.listSystemPorts(true)){
            jComboMobilePort.addItem(comPort);
         }
      }
      catch(Throwable t){
         // no library rxtx
         log.severe("ex=" + t);
         Map<String,String> env = System.getenv();            
         for(String s:env.keySet()){
            log.info("env["+s+"]=" + env.get(s));
         }
         
         String java_home = System.getenv("JAVA_HOME");         
         JOptionPane.showMessageDialog(this, 
               "Prego, copia la libreria rxtx nella directory Java JRE\n"
               +"(es: " + java_home + "\\bin\\)\n\n"
               +"Sotto windows copia il file rxtxSerial.dll, sotto Linux il file librxtxSerial.so.\n"
               +"Ulteriori informazioni sul sito rxtx http://rxtx.qbang.org \n\n"
               +"(Errore " + t + ")", "Serial ports", JOptionPane.WARNING_MESSAGE );
      }
      // Set after the list is filled so the saved port shows in the editor even when it is not
      // among the listed ports.
      jComboMobilePort.getEditor().setItem(Helper.singleton().zenvirixCfg.getRegProperty("sms.phone.port", ""));
      
      jComboMobileSpeed.getEditor().setItem(Helper.singleton().zenvirixCfg.getRegProperty("sms.phone.baudrate", "9600"));
      jCheckCupido.setSelected(Helper.singleton().zenvirixCfg.isRegProperty("sms.cupido.onoff"));
      jTextPIN.setText(Helper.singleton().zenvirixCfg.getRegProperty("sms.phone.pin", ""));
      jTextSMSC.setText(Helper.singleton().zenvirixCfg.getRegProperty("sms.phone.smsc", ""));
      jTextManufacturer.setText(Helper.singleton().zenvirixCfg.getRegProperty("sms.phone.manufacturer"));
      jTextModel.setText(Helper.singleton().zenvirixCfg.getRegProperty("sms.phone.model"));
      jTextBlack.setText(Helper.singleton().zenvirixCfg.getRegProperty("sms.cupido.words.black"));
      jTextGrey.setText(Helper.singleton().zenvirixCfg.getRegProperty("sms.cupido.words.grey"));
      // Integer settings are turned into text with ""+ for the editor and text field.
      jComboValidateSecs.getEditor().setItem(""+Helper.singleton().zenvirixCfg.intRegProperty("sms.validate.secs",-1));
      jTextSkipFirst.setText(""+Helper.singleton().zenvirixCfg.intRegProperty("sms.fetch.skipfirst",0));
      jCheckNoDelete.setSelected(Helper.singleton().zenvirixCfg.isRegProperty("sms.nodelete.onoff"));
      jTextFetchDenyre.setText(Helper.singleton().zenvirixCfg.getRegProperty("sms.fetch.denyre"));
      jTextFetchAllowre.setText(Helper.singleton().zenvirixCfg.getRegProperty("sms.fetch.allowre"));
   }

   // save parameters
   private void save() throws Exception {

      // Each key is fetched or created with getRegBeanXorNew, given a value and written at once.
      // There is no rollback, so if a later parse fails, for example the baud rate, the keys
      // written before it stay saved and the rest keep their old values.
      RegistryBean r = Helper.singleton().zenvirixCfg.getRegBeanXorNew("sms.phone.nr");
      r.setRegValue("" + jTextMobileNr.getText());
      RegistryFactory.writeRegistry(r);

      r = Helper.singleton().zenvirixCfg.getRegBeanXorNew("sms.phone.port");
      r.setRegValue(jComboMobilePort.getEditor().getItem().toString());
      RegistryFactory.writeRegistry(r);

      r = Helper.singleton().zenvirixCfg.getRegBeanXorNew("sms.phone.baudrate");
      // Parsing and re-printing normalizes the number, for example "019200" is stored as "19200";
      // text with spaces or letters throws and stops the save here.
      r.setRegValue("" + Integer.parseInt(jComboMobileSpeed.getEditor().getItem().toString()));
      RegistryFactory.writeRegistry(r);

      r = Helper.singleton().zenvirixCfg.getRegBeanXorNew("sms.cupido.onoff");
      // Checkboxes are stored as "1" or "0" and read back through isRegProperty.
      r.setRegValue(jCheckCupido.isSelected() ? "1" : "0");
      RegistryFactory.writeRegistry(r);

      r = Helper.singleton().zenvirixCfg.getRegBeanXorNew("sms.phone.pin");
      r.setRegValue("" + jTextPIN.getText());
      RegistryFactory.writeRegistry(r);

      r = Helper.singleton().zenvirixCfg.getRegBeanXorNew("sms.phone.smsc");
      r.setRegValue("" + jTextSMSC.getText());
      RegistryFactory.writeRegistry(r);

      r = Helper.singleton().zenvirixCfg.getRegBeanXorNew("sms.phone.manufacturer");
      r.setRegValue("" + jTextManufacturer.getText());
      RegistryFactory.writeRegistry(r);

      r = Helper.singleton().zenvirixCfg.getRegBeanXorNew("sms.phone.model");
      r.setRegValue("" + jTextModel.getText());
      RegistryFactory.writeRegistry(r);

      r = Helper.singleton().zenvirixCfg.getRegBeanXorNew("sms.cupido.words.black");
      r.setRegValue("" + jTextBlack.getText());
      RegistryFactory.writeRegistry(r);

      r = Helper.singleton().zenvirixCfg.getRegBeanXorNew("sms.cupido.words.grey");
      r.setRegValue("" + jTextGrey.getText());
      RegistryFactory.writeRegistry(r);

      r = Helper.singleton().zenvirixCfg.getRegBeanXorNew("sms.validate.secs");
      // As with the baud rate, a non-integer stops the save here and the four keys after it are
      // not written.
      r.setRegValue("" + Integer.parseInt(jComboValidateSecs.getEditor().getItem().toString()));
      RegistryFactory.writeRegistry(r);

      r = Helper.singleton().zenvirixCfg.getRegBeanXorNew("sms.fetch.skipfirst");
      // Unlike validation seconds, the skip count is stored as typed without parsing; load() reads
      // it back through intRegProperty with default 0.
      r.setRegValue("" + jTextSkipFirst.getText());
      RegistryFactory.writeRegistry(r);

      r = Helper.singleton().zenvirixCfg.getRegBeanXorNew("sms.nodelete.onoff");
      r.setRegValue(jCheckNoDelete.isSelected() ? "1" : "0");
      RegistryFactory.writeRegistry(r);

      r = Helper.singleton().zenvirixCfg.getRegBeanXorNew("sms.fetch.denyre");
      r.setRegValue("" + jTextFetchDenyre.getText());
      RegistryFactory.writeRegistry(r);

      r = Helper.singleton().zenvirixCfg.getRegBeanXorNew("sms.fetch.allowre");
      r.setRegValue("" + jTextFetchAllowre.getText());
      RegistryFactory.writeRegistry(r);
   }
}
