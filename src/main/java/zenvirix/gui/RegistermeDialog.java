/*
 * Shows a modal dialog where the user enters a registration name and key, stored as the registry
 * entries "reg.name" and "reg.key". dialog() calls load(), which fills both fields from GenCache
 * and shows a status taken from the configuration's registration name, then shows the window. OK
 * runs save(), which writes both entries through RegistryFactory, and then checks that
 * registration name again. If it is null an error is shown and the dialog stays open; otherwise a
 * success message is shown and the dialog hides. Cancel and Escape only hide it.
 */
package zenvirix.gui;

import zenvirix.dao.GenCache;
import zenvirix.dao.RegistryBean;
import zenvirix.dao.RegistryFactory;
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
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.border.TitledBorder;

/**
 * Registerme Dialog.
 * 
 */
public final class RegistermeDialog extends JDialog implements ActionListener {
	private static Logger log = Logger.getLogger(RegistermeDialog.class.getName());
	/**
	 * jTextStus only shows the status; build() disables it so it cannot be edited.
	 */
	JTextField jTextName, jTextKey, jTextStus;
	JButton jButtonOk, jButtonCancel;
	public RegistermeDialog(JFrame jframe) {
		// Modal, so setVisible(true) in dialog() blocks until the dialog is hidden.
		super(jframe, true);
		build();
		pack();
		setLocationRelativeTo(jframe);
	}

	private void build() {
		setTitle(I18n.s("Zenvirix's registration"));
		setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
		getContentPane().setLayout(new BorderLayout());

		JPanel panelCenter = new JPanel();
		GridBagConstraints gbc, gbcLast;
		panelCenter.setLayout(new GridBagLayout());
		panelCenter.setBorder(new TitledBorder(I18n.s("Zenvirix's registration")));

		// gbc keeps labels in the first column; gbcLast ends each row with REMAINDER and stretches
		// the field, so each label and field form one row.
		gbc = new GridBagConstraints();
		gbc.anchor = GridBagConstraints.LINE_START;
		gbc.insets = new Insets(2, 2, 2, 2);
		
		gbcLast = new GridBagConstraints();
		gbcLast.anchor = GridBagConstraints.LINE_START;
		gbcLast.gridwidth = GridBagConstraints.REMAINDER;
		gbcLast.fill = GridBagConstraints.HORIZONTAL;
		gbcLast.insets = new Insets(2, 2, 2, 2);

		panelCenter.add(new JLabel(I18n.s("Name (eg Jane Doe)")), gbc);
		jTextName = new JTextField(30);
		jTextName.addFocusListener(FocusSelectAllAdapter.singleton);
		panelCenter.add(jTextName, gbcLast);

		panelCenter.add(new JLabel(I18n.s("Key (eg 1234-5678-90AB-CDEF)")), gbc);
		jTextKey = new JTextField(30);
		jTextKey.addFocusListener(FocusSelectAllAdapter.singleton);
		panelCenter.add(jTextKey, gbcLast);

		// This label fills the first column so the status field lines up with the text fields
		// above.
		panelCenter.add(new JLabel(I18n.s("")), gbc);
		jTextStus = new JTextField(30); // registry status
		jTextStus.setEnabled(false);
		panelCenter.add(jTextStus, gbcLast);

		panelCenter.add(new JLabel(I18n.s("Attention:")), gbc);
		panelCenter.add(new JLabel(I18n.ZENVIRIX_GETREG_FROM_WEB), gbcLast);
		
		getContentPane().add(panelCenter, BorderLayout.CENTER);

		JPanel panel = new JPanel();
		// Buttons are stacked down the right side of the form, with a blank label as a spacer
		// above OK.
		panel.setLayout(new BoxLayout(panel, BoxLayout.PAGE_AXIS));
		panel.add(new JLabel(" "));
		jButtonOk = new JButton(I18n.s("Ok"));
		jButtonOk.setDefaultCapable(true);
		jButtonOk.addActionListener(this);
		panel.add(jButtonOk);

		jButtonCancel = new JButton(I18n.s("Cancel"));
		jButtonCancel.addActionListener(this);
		panel.add(jButtonCancel);
		getContentPane().add(panel, BorderLayout.AFTER_LINE_ENDS);
		
		getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "escape");
		getRootPane().getActionMap().put("escape", new AbstractAction() {
			public void actionPerformed(ActionEvent ae) {
				// Escape goes through Cancel's click so it hides the dialog through
				// actionPerformed.
				jButtonCancel.doClick();
			}
		});
	}

	public void actionPerformed(ActionEvent e) {
		try {
			if (e.getSource().equals(jButtonCancel)) {
				setVisible(false);
			} else if (e.getSource().equals(jButtonOk)) {
				// Both entries are written before the check; if writing throws, the error is shown
				// and neither message appears.
				save();
				// Success depends only on the configured registration name not being null at this
				// point.
				if (Helper.singleton().zenvirixCfg.getRegistrationName() == null) {
					JOptionPane.showMessageDialog(this, I18n.s("Registration key is invalid!"), I18n.s("Error"), JOptionPane.ERROR_MESSAGE);
				} else {
					JOptionPane.showMessageDialog(this, I18n.s("<html>Registrazione completata con successo, GRAZIE!<br/><br/>Ora, riavvia Zenvirix"));
					setVisible(false);
				}
			}
		} catch (Exception ex) {
			GuiUtils.showException(this, ex);
		}		
	}

	public void dialog() throws Exception {
		load();
		// Set on each show so Enter confirms with OK.
		getRootPane().setDefaultButton(jButtonOk);
		// Focus is asked for before setVisible so the name field has it when the dialog opens.
		jTextName.grabFocus();
		jTextName.requestFocusInWindow();
		setVisible(true);
	}

	private void load() throws Exception {
		// A missing entry leaves the field empty instead of null.
		RegistryBean jBeanReg = GenCache.singleton().regDataByProp("reg.name"); 
		if (jBeanReg == null) {
			jTextName.setText("");
		} else {
			jTextName.setText(jBeanReg.getRegValue());
		}
		RegistryBean jBeanRegKey = GenCache.singleton().regDataByProp("reg.key"); 
		if (jBeanRegKey == null) {
			jTextKey.setText("");
		} else {
			jTextKey.setText(jBeanRegKey.getRegValue());
		}
		// The status comes from the configuration, not from the fields, so it shows the stored
		// state, not what was typed.
		if (Helper.singleton().zenvirixCfg.getRegistrationName() == null) {
			jTextStus.setText(I18n.ZENVIRIX_NOT_REGISTRED);
		} else {
			jTextStus.setText(I18n.ZENVIRIX_IS_REGISTRED);
		}
	}

	private void save() throws Exception {
		// The cached bean is reused when present so the existing entry is updated; otherwise a new
		// bean is made for the property.
		RegistryBean jBeanReg = GenCache.singleton().regDataByProp("reg.name"); 
		if (jBeanReg == null) {
			jBeanReg = new RegistryBean();
			jBeanReg.setRegProp("reg.name");
		}
		// Only the ends are trimmed, so spaces inside the name are kept.
		jBeanReg.setRegValue(jTextName.getText().trim());
		RegistryFactory.writeRegistry(jBeanReg);
		// reg.key
		RegistryBean jBeanRegKey = GenCache.singleton().regDataByProp("reg.key"); 
		// A missing key entry likewise gets a new bean; the key then loses every whitespace
		// character, e.g. " 1234 5678-90AB " is stored as "12345678-90AB".
		if (jBeanRegKey == null) {
			jBeanRegKey = new RegistryBean();
			jBeanRegKey.setRegProp("reg.key");
		}
		// strip all whitespace
		jBeanRegKey.setRegValue(jTextKey.getText().replaceAll("\\s", ""));
		RegistryFactory.writeRegistry(jBeanRegKey);
	}
}
