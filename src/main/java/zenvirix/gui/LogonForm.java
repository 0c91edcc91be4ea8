/*
 * Shows the logon window, with an operator combo filled from the stored users, a password field, a
 * language combo and a version label. Ok or Enter runs runMainFrame. It loads the chosen language,
 * authenticates the operator, records the user in Helper, shows the main frame and then disposes
 * this form. Exit, Escape and the title-bar close all raise WINDOW_CLOSING. That event runs quit
 * to shut the database down, and the frame is disposed by its close operation. setParam can preset
 * the three inputs before the form is shown.
 */
package zenvirix.gui;

import zenvirix.biz.AuthAndAcl;
import zenvirix.dao.DbUtils;
import zenvirix.dao.UserBean;
import zenvirix.dao.UserFactory;
import zenvirix.util.GuiUtils;
import zenvirix.util.Helper;
import zenvirix.util.I18n;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.border.TitledBorder;

import org.anon.JRoundButton;

/** logon window. reads in the operator name and the password */
public final class LogonForm extends JFrame implements ActionListener {
	private static Logger log = Logger.getLogger(LogonForm.class.getName());

	JTextField jTextPassword;

	JButton jButtonOk;

	JButton jButtonExit;

	JComboBox jComboLogin;

	JComboBox jComboLang;

	public LogonForm() throws Exception {
		build();
		pack();

		setLocationRelativeTo(null);
	}

	private void build() throws Exception {
		setTitle(Helper.ZENVIRIX_VERSION);
		setDefaultCloseOperation(javax.swing.JFrame.DISPOSE_ON_CLOSE);
		ClassLoader cl = this.getClass().getClassLoader();
		setIconImage(new ImageIcon(cl.getResource("img/zenvirix16.png")).getImage());

		setResizable(false);
		setUndecorated(false);

		getContentPane().setLayout(new BorderLayout());

		JPanel img = new JPanel();
		img.setBackground(Color.WHITE);
		img.add(new JLabel(new ImageIcon(cl.getResource("img/zenvirix-logo-100.png"))));
		getContentPane().add(img, BorderLayout.NORTH);

		JPanel jPanel1 = new JPanel();
		jPanel1.setLayout(new GridBagLayout());
		jPanel1.setBorder(new TitledBorder(I18n.s("Logon")));

		GridBagConstraints cL = new GridBagConstraints();
		cL.anchor = GridBagConstraints.LINE_START;
		cL.insets = new Insets(2, 2, 2, 2);

		GridBagConstraints cR = new GridBagConstraints();
		cR.anchor = GridBagConstraints.LINE_START;
		cR.gridwidth = GridBagConstraints.REMAINDER;
		cR.insets = new Insets(2, 2, 2, 2);

		jPanel1.add(new JLabel(I18n.s("Operator")), cL);
		// The combo is editable, so a login can be typed even when the user list is empty or lacks
		// it.
		jComboLogin = new JComboBox(getUserLogins());
		jComboLogin.setEditable(true);
		jPanel1.add(jComboLogin, cR);

		jPanel1.add(new JLabel(I18n.s("Password")), cL);
		jTextPassword = new JPasswordField(10);
		jTextPassword.addFocusListener(FocusSelectAllAdapter.singleton);
		jPanel1.add(jTextPassword, cR);

		jPanel1.add(new JLabel(I18n.s("Language")), cL);
		jComboLang = new JComboBox(new String[] { "en", "it", "pt" });
		jComboLang.setEditable(true);
		jPanel1.add(jComboLang, cR);

		jPanel1.add(new JLabel("Ver."), cL);
		JLabel lbl = new JLabel(Helper.ZENVIRIX_VERSION + " (i)");
		try {
			// The tooltip shows the data directory and the local HTTP address built from the host
			// address and httpd.port. If the lookup or property read throws, the failure is logged
			// and the label gets no tooltip.
			lbl
					.setToolTipText("<html>" + "data dir <b>" + Helper.singleton().zenvirixCfg.dataDir + "</b><br/>\n"
							+ "server <u>" + "http://" + InetAddress.getLocalHost().getHostAddress() + ":"
							+ Helper.singleton().zenvirixCfg.intRegProperty("httpd.port") + "</u><br/>\n");
		} catch (Exception ex) {
			log.log(Level.SEVERE, "failure", ex);
		}
		jPanel1.add(lbl, cR);

		getContentPane().add(jPanel1, BorderLayout.CENTER);

		JPanel jPanel2 = new JPanel();
		jPanel2.setLayout(new BoxLayout(jPanel2, BoxLayout.PAGE_AXIS));
		jPanel2.add(new JLabel(" "));

		jButtonOk = new JRoundButton(I18n.s("Ok"), null, 2);
		((JRoundButton) jButtonOk).setButColor(ColorHelper.BGDEFAULT);
		jButtonOk.setDefaultCapable(true);
		jButtonOk.addActionListener(this);
		jPanel2.add(jButtonOk);
		jPanel2.add(new JLabel(" "));

		jButtonExit = new JRoundButton(I18n.s("Exit"), null, 2);
		((JRoundButton) jButtonExit).setButColor(ColorHelper.BGTOOL);
		jButtonExit.addActionListener(this);
		jPanel2.add(jButtonExit);
		jPanel2.add(new JLabel(" "));

		getContentPane().add(jPanel2, BorderLayout.LINE_END);

		getRootPane().setDefaultButton(jButtonOk);

		// quando premo esc esco
		getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
				"escape");
		// Escape clicks the Exit button, so it follows the same close path as pressing Exit.
		getRootPane().getActionMap().put("escape", new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				jButtonExit.doClick();
			}
		});

		// quit runs for every WINDOW_CLOSING, whether it comes from the window itself or is sent
		// by actionPerformed. It runs before DISPOSE_ON_CLOSE disposes the frame.
		addWindowListener(new java.awt.event.WindowAdapter() {
			public void windowClosing(java.awt.event.WindowEvent windowEvent) {
				quit();
			}
		});

	}

	public void actionPerformed(ActionEvent ae) {
		try {
			if (ae.getSource().equals(jButtonExit)) {
				// Sending WINDOW_CLOSING instead of calling quit directly makes Exit run both the
				// closing listener and the frame's default close operation.
				processWindowEvent(new WindowEvent(this, WindowEvent.WINDOW_CLOSING));
			} else if (ae.getSource().equals(jButtonOk)) {
				runMainFrame();
			}
		} catch (Exception ex) {
			GuiUtils.showException(this, ex);
		}
	}

	public void runMainFrame() throws Exception {
		String lang = (String) jComboLang.getSelectedItem();

		// An empty language entry is passed to I18n.load as null.
		if (lang.equals("")) {
			lang = null;
		}

		I18n.load(lang);

		String login = (String) jComboLogin.getSelectedItem();
		String passwd = jTextPassword.getText();

		// se arriviamo qui con successo, lanciamo il mainframe
		UserBean ubean = AuthAndAcl.userLogon(login, passwd);
		Helper.singleton().setCurrentUserBean(ubean);

		MainFrame.singleton().setVisible(true);
		log.fine("dispose");
		dispose();
	}

	public void setParam(String lang, String login, String passwd) {
		if (login == null) {
			// Null arguments fall back to "admin", an empty password and "it". Because both combos
			// are editable, setSelectedItem shows a value even when it is not one of the listed
			// entries.
			jComboLogin.setSelectedItem("admin");
		} else {
			jComboLogin.setSelectedItem(login);
		}

		if (passwd == null) {
			jTextPassword.setText("");
		} else {
			jTextPassword.setText(passwd);
		}

		if (lang == null) {
			jComboLang.setSelectedItem("it");
		} else {
			jComboLang.setSelectedItem(lang);
		}
	}

	void quit() {
		try {
			// ora mi occupo del database
			DbUtils.shutdown(false);
		} catch (Exception e) {
			GuiUtils.showException(this, e);
		}
	}

	/**
	 * Login ids come out in the order UserFactory.selectAll returns the user beans.
	 */
	String[] getUserLogins() throws Exception {
		ArrayList v = UserFactory.selectAll();
		String ret[] = new String[v.size()];

		for (int i = 0; i < v.size(); i++) {
			ret[i] = ((UserBean) v.get(i)).getLoginId();
		}

		return ret;
	}
}
