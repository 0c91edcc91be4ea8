/*
 * Shows a modal tools dialog for the SMS service, with three tabs: service start/stop with pending
 * counts, a test sender for one message, and maintenance actions with a log view. Every button
 * reports to the single actionPerformed, which picks the branch by event source and turns any
 * Throwable into an error dialog through GuiUtils. The two pending counts are read from the
 * smswall table once, while the tabs are built. Callers construct the dialog and then call
 * dialog(), which packs it and blocks until the dialog is hidden again by Close, Escape or the
 * window's close button.
 */
package zenvirix.gui;

import zenvirix.biz.CupidoSms;
import zenvirix.dao.DbSelect;
import zenvirix.dao.SmsBean;
import zenvirix.dao.SmsFactory;
import zenvirix.sms.SmsLoop;
import zenvirix.util.GuiUtils;
import zenvirix.util.I18n;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.BoxLayout;
import javax.swing.JButton;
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

public final class SmsToolsDialog extends JDialog implements ActionListener {

	private static Logger log = Logger.getLogger(SmsToolsDialog.class.getName());

	// -----------------------------------------------------

	JTabbedPane jTabs = new JTabbedPane(JTabbedPane.TOP);
	JButton jButtonStart;
	JButton jButtonStop;
	JButton jButtonForce;
	JButton jButtonResetPrivate;
	JTextField jTextToCell;
	JTextArea jTextSMS;
	JButton jButtonSend;			
	/**
	 * Read-only view of SmsLoop.lastError; only the Start, Stop and Refresh branches of
	 * actionPerformed write to it.
	 */
	JTextArea jTextLog;
	JButton jButtonResetPlayer;				
	JButton jButtonAzz;				
	JButton jButtonRefreshLog;
	/**
	 * Also the target of the Escape binding set up in build, so it must exist before Escape can be
	 * pressed.
	 */
	JButton jButtonCancel;

	// -----------------------------------------------------

	/**
	 * ctor
	 * @param parent
	 * @throws Exception
	 */
	public SmsToolsDialog(final JFrame parent) throws Exception {
		// The true flag makes the dialog modal, which is what lets dialog() block until the user
		// closes it.
		super(parent, true);
		build();
		setLocationRelativeTo(parent);
	}

	// -----------------------------------------------------

	/**
	 * build gui
	 * @throws Exception
	 */
	private void build() throws Exception {

        setTitle( I18n.s("Tools"));
        // Closing the window only hides it, the same as the Close button, so the same instance can
        // be shown again through dialog().
        setDefaultCloseOperation( JDialog.HIDE_ON_CLOSE);
        
        getContentPane().setLayout(new BorderLayout());

        jTabs = new JTabbedPane(JTabbedPane.TOP);
        jTabs.addTab(I18n.s("Service"), buildService());
        jTabs.addTab(I18n.s("Test spedizione"), buildSender());
        jTabs.addTab(I18n.s("More"), buildMore());
		getContentPane().add(jTabs, BorderLayout.CENTER);

		// The Close button sits in its own column on the trailing edge, beside the tabs rather
		// than inside any one of them.
		getContentPane().add(buildButtons(), BorderLayout.LINE_END);
		
        // ESCAPE
        getRootPane().getInputMap( JComponent.WHEN_IN_FOCUSED_WINDOW).put( KeyStroke.getKeyStroke( KeyEvent.VK_ESCAPE, 0), "escape");
        // Escape goes through jButtonCancel.doClick, so it takes exactly the Close branch of
        // actionPerformed instead of a separate hide path.
        getRootPane().getActionMap().put( "escape", new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                jButtonCancel.doClick();
            }
        });		
	}

	/**
	 * Runs two database queries while the dialog is being built; any SQL failure leaves the
	 * constructor as an Exception.
	 */
	private JPanel buildService() throws Exception {
		
		JPanel ris = new JPanel();
		ris.setLayout(new GridBagLayout());
		// lc places a cell without ending the row, and fc with REMAINDER ends it, so each lc/fc
		// pair added below makes one grid row.
		GridBagConstraints lc=new GridBagConstraints();
		lc.anchor=GridBagConstraints.LINE_START;
		lc.insets=new Insets(2,2,2,2);
		GridBagConstraints fc=new GridBagConstraints();
		fc.anchor=GridBagConstraints.LINE_START;
		fc.gridwidth=GridBagConstraints.REMAINDER;				
		fc.insets=new Insets(2,2,2,2);

		ris.add(new JLabel("Avvia il servizio"), lc);
		jButtonStart = new JButton(I18n.s("Start"));
		jButtonStart.addActionListener(this);
		ris.add(jButtonStart, fc);

		ris.add(new JLabel("Ferma il servizio"), lc);
		jButtonStop = new JButton(I18n.s("Stop"));
		jButtonStop.addActionListener(this);
		ris.add(jButtonStop, fc);	

		// Messaggi private da spedire
		DbSelect sel = new DbSelect("select count(*) from smswall where sms_state="+SmsBean.STATE_TOSEND);
		int tosend = 0;
		// count(*) returns a single row; if no row is read, the count stays 0.
		if (sel.rs.next())
			tosend = sel.rs.getInt(1);
		// The first select is closed before the variable is reused for the second query.
		sel.close();
		// Messaggi private da stampare
		sel = new DbSelect("select count(*) from smswall where sms_state="+SmsBean.STATE_TOGIVE);
		int toprint = 0;
		if (sel.rs.next())
			toprint = sel.rs.getInt(1);
		sel.close();
		// The counts are baked into this label at build time, so they do not change while the
		// dialog stays open.
		ris.add(new JLabel("<html>per la verifica del funzionamento del servizio SMS si consiglia <br/>di avviare Zenvirix dalla riga di comando \"java -jar zenvirix.jar\".<br/><br/>Messaggi privati da spedire <b>"+tosend+"</b> e da stampare <b>"+toprint+"</b>"), fc);
		
		jButtonForce = new JButton(I18n.s("Force send"));
		jButtonForce.addActionListener(this);
		// Force uses lc and Reset uses fc, so both buttons share one row.
		ris.add(jButtonForce, lc);	

		jButtonResetPrivate = new JButton(I18n.s("Reset private SMS"));
		jButtonResetPrivate.addActionListener(this);
		ris.add(jButtonResetPrivate, fc);	

		return ris;
	}

	private JPanel buildSender() throws Exception {
		
		JPanel ris = new JPanel();
		ris.setLayout(new GridBagLayout());
		GridBagConstraints lc=new GridBagConstraints();
		lc.anchor=GridBagConstraints.LINE_START;
		lc.insets=new Insets(2,2,2,2);
		GridBagConstraints fc=new GridBagConstraints();
		fc.anchor=GridBagConstraints.LINE_START;
		fc.gridwidth=GridBagConstraints.REMAINDER;				
		fc.insets=new Insets(2,2,2,2);

		ris.add(new JLabel(I18n.s("Numero di cellulare")), lc);
		jTextToCell = new JTextField(13);
		ris.add(jTextToCell, fc);
		
		ris.add(new JLabel(I18n.s("Messaggio")), lc);
		jTextSMS = new JTextArea(5,35);
		JScrollPane scr = new JScrollPane(jTextSMS);
		ris.add(scr, fc);
		
		// An empty label fills the label column so the Send button lines up under the input
		// fields.
		ris.add(new JLabel(""), lc);
		jButtonSend = new JButton(I18n.s("Invia"));
		jButtonSend.addActionListener(this);
		ris.add(jButtonSend, fc);
		
		return ris;
	}

	private JPanel buildMore() throws Exception {
		
		JPanel ris = new JPanel();
		ris.setLayout(new GridBagLayout());
		GridBagConstraints lc=new GridBagConstraints();
		lc.anchor=GridBagConstraints.LINE_START;
		lc.insets=new Insets(2,2,2,2);
		GridBagConstraints fc=new GridBagConstraints();
		fc.anchor=GridBagConstraints.LINE_START;
		fc.gridwidth=GridBagConstraints.REMAINDER;				
		fc.insets=new Insets(2,2,2,2);
		
		ris.add(new JLabel("Player"), lc);
		jButtonResetPlayer = new JButton(I18n.s("Reset player"));
		jButtonResetPlayer.addActionListener(this);
		ris.add(jButtonResetPlayer, fc);
		
		ris.add(new JLabel("Database"), lc);
		jButtonAzz = new JButton(I18n.s("Reset all SMS"));
		jButtonAzz.addActionListener(this);
		ris.add(jButtonAzz, fc);		
		
		ris.add(new JLabel(I18n.s("Log")), lc);
		jTextLog = new JTextArea(5,35);
		jTextLog.setEditable(false);
		JScrollPane scr = new JScrollPane(jTextLog);
		ris.add(scr, fc);
		
		ris.add(new JLabel(""), lc);
		jButtonRefreshLog = new JButton(I18n.s("Refresh"));
		jButtonRefreshLog.addActionListener(this);
		ris.add(jButtonRefreshLog, fc);
		
		return ris;
	}
	
	private JPanel buildButtons() {
		JPanel ris = new JPanel();
		ris.setLayout(new BoxLayout(ris, BoxLayout.PAGE_AXIS));
		// Spacer that pushes the Close button one line down in the vertical box.
		ris.add(new JLabel(" "));

		jButtonCancel = new JButton(I18n.s("Close"));
		jButtonCancel.setDefaultCapable(true);
		jButtonCancel.addActionListener(this);
		ris.add(jButtonCancel);
		return ris;
	}

	/**
	 * ActionListener
	 */
	public void actionPerformed(ActionEvent e) {
	    // One try covers every branch, so a failing action shows an error dialog instead of
	    // propagating into the event thread.
	    try {
	        if (e.getSource().equals(jButtonCancel)) {
				setVisible(false);
			} 
	        else if (e.getSource().equals(jButtonStart)) {
                // The info box is modal, so lastError is read only after the user dismisses it,
                // giving the loop that much time to record a state.
                SmsLoop.startThread();
                JOptionPane.showMessageDialog( this, I18n.s("L'operazione potrebbe richiedere 1 minuto"), I18n.s("SMS"), JOptionPane.INFORMATION_MESSAGE);
                jTextLog.setText(SmsLoop.lastError);
			} 
	        else if (e.getSource().equals(jButtonStop)) {
                // Stop is followed by the same wait-then-read of lastError as Start.
                SmsLoop.stopThread(true);
                JOptionPane.showMessageDialog( this, I18n.s("L'operazione potrebbe richiedere 1 minuto"), I18n.s("SMS"), JOptionPane.INFORMATION_MESSAGE);
                jTextLog.setText(SmsLoop.lastError);
			} 
	        else if (e.getSource().equals(jButtonRefreshLog)) {
				jTextLog.setText(SmsLoop.lastError);
			} 
			else if (e.getSource().equals(jButtonForce)) {
				CupidoSms.singleton().dePending();
                JOptionPane.showMessageDialog( this, I18n.s("Operation done"), I18n.s("SMS"), JOptionPane.INFORMATION_MESSAGE);
			}
			else if (e.getSource().equals(jButtonResetPrivate)) {
				// showConfirmDialog offers Yes, No and Cancel; only Yes runs the reset, and No,
				// Cancel or closing the box do nothing.
				if (JOptionPane.showConfirmDialog( this, I18n.s("Are you sure?")) == JOptionPane.YES_OPTION)				
					SmsFactory.azzAllPrivate();
			}
			else if (e.getSource().equals(jButtonResetPlayer)) {
				// The input box returns null on cancel; an empty or non-numeric entry makes new
				// Integer throw NumberFormatException, which the outer catch shows.
				String no = JOptionPane.showInputDialog(this, I18n.s("Player number"), "");
				// null if cancelled
				if (no!=null)
				{
					SmsFactory.resetPlayer(new Integer(no));
				}
			}
	        else if (e.getSource().equals(jButtonAzz)) {
                // Only the exact, case-sensitive text "YES" proceeds; "yes", other text or cancel
                // (null) do nothing, and calling equals on the literal makes null harmless.
                String no = JOptionPane.showInputDialog( this, I18n.s("Are you sure to delete all SMS? Digit YES"), I18n.s("Reset all SMS"), JOptionPane.WARNING_MESSAGE);
                if ("YES".equals(no)) {
                    SmsFactory.resetAllSms();
                    JOptionPane.showMessageDialog( this, I18n.s("Reset all SMS"), I18n.s("SMS"), JOptionPane.INFORMATION_MESSAGE);
                }						
            }
			else if (e.getSource().equals(jButtonSend)) {
				// The number and message are passed as typed, without trimming here; the follow-up
				// box reports the message as queued, not delivered.
				CupidoSms.singleton()
					.sendOneSms(jTextToCell.getText(), jTextSMS.getText());
                JOptionPane.showMessageDialog( this, I18n.s("Messaggio accodato"), I18n.s("SMS"), JOptionPane.INFORMATION_MESSAGE);						
			}
		} catch (Throwable mye) {
			GuiUtils.showException( this, mye);
		}
	}

	// -----------------------------------------------------

	/**
	 * show dialog
	 * @throws Exception
	 */
	public void dialog()
		throws Exception 
	{
		// pack sizes the dialog to its tabs' preferred sizes; because the dialog is modal,
		// setVisible(true) returns only once it is hidden.
		pack();
		// modal
		setVisible( true);
	}

	// -----------------------------------------------------
}
