/*
 * Modal dialog that collects the current ticket's header (seat, waiter, customer, note) and print
 * options before printing. dialog() calls load() to reset the inputs from TicketOne's current
 * ticket, then blocks in setVisible(true) until a button hides the window. Each pay button calls
 * save(), which writes the header and a paid or to-pay status into the shared TicketBean and
 * leaves clones and forceTemplate for the caller to read. Cancel, Escape and closing the window
 * leave clones at zero, so dialog() returns false. The ticket.payment.now and ticket.payment.later
 * registry properties decide which pay buttons are visible.
 */
package zenvirix.gui;

import zenvirix.biz.TicketOne;
import zenvirix.dao.TicketBean;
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
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.border.TitledBorder;

import org.anon.JRoundButton;

/**
 * Dialog for the ticket header data (seat, waiter, customer, note) and the print options.
 */
public final class PrintOptionsDialog extends JDialog implements ActionListener {
	private static Logger  log= Logger.getLogger(PrintOptionsDialog.class.getName());
	JButton      jButtonPaid;
	JButton      jButtonPay;
	JButton      jButtonCancel;
	JComboBox<String> jComboSeat;
	JComboBox<String> jComboWaiter;
	JComboBox<String> jComboCustomer;
	JTextField   jTextCopy;
	JCheckBox    jCheckPrintOne;
	JTextArea    jTextNote;

	/**
	 * Number of copies requested. load() resets it to 0, so only a completed save can make
	 * dialog() report true. For example, Cancel leaves 0 and gives false, while "2" with Paga dopo
	 * gives 2 and true.
	 */
	public int     clones = 1;
	/**
	 * Stays null unless "Break on unit" was ticked when saving, in which case it names the
	 * per-unit template. The caller reads it after dialog() returns.
	 */
	public String  forceTemplate = null;

	/**
	 * Because the dialog is modal to owner, setVisible(true) in dialog() blocks until the dialog
	 * is hidden. The components are built once here and reused on every dialog() call, with load()
	 * resetting them each time.
	 */
	public PrintOptionsDialog(JFrame owner) throws Exception {
		super(owner, true);
		build();
		pack();
		setLocationRelativeTo(owner);
	}

	private void build() throws Exception {
		setTitle(I18n.s("Print"));
		// Closing from the window frame only hides the dialog, the same as Cancel, so clones stays
		// 0.
		setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);

		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(buildInputs(), BorderLayout.CENTER);
		getContentPane().add(buildButtons(), BorderLayout.LINE_END);

		// Escape
		getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
				KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE,0), "escape");
		// Escape goes through jButtonCancel.doClick, so it follows the same actionPerformed path
		// as clicking Cancel.
		getRootPane().getActionMap().put("escape", new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				jButtonCancel.doClick();
			}
		});
	}

	private JPanel buildInputs() throws Exception {
		JPanel panel, panelSub;
		GridBagConstraints c, c1;

		// Header
		panelSub = new JPanel();
		panelSub.setLayout(new GridBagLayout());
		panelSub.setBorder(new TitledBorder("Header"));

		// c places the label cell, and c1 ends the row and stretches the field, so each label and
		// field pair forms one row.
		c = new GridBagConstraints();
		c.anchor = GridBagConstraints.LINE_START;
		c.insets = new Insets(2, 2, 2, 2);

		c1 = new GridBagConstraints();
		c1.gridwidth = GridBagConstraints.REMAINDER;
		c1.fill = GridBagConstraints.HORIZONTAL;
		c1.weightx = 1.0;
		c1.insets = new Insets(2, 2, 2, 2);

		panelSub.add(new JLabel(I18n.s("Seat")), c);

		// The combos are editable, so the shown text may not be a list entry; save() asks each
		// model, not the combo, for the final description.
		jComboSeat = new JComboBox<String>(new CWSComboBoxListModel(CWSComboBoxListModel.TYPE_SEATS));
		jComboSeat.setEditable(true);
		panelSub.add(jComboSeat, c1);

		panelSub.add(new JLabel(I18n.s("Waiter")), c);

		jComboWaiter = new JComboBox<String>(new CWSComboBoxListModel(CWSComboBoxListModel.TYPE_WAITERS));
		jComboWaiter.setEditable(true);
		panelSub.add(jComboWaiter, c1);

		panelSub.add(new JLabel(I18n.s("Customer")), c);

		jComboCustomer = new JComboBox<String>(new CWSComboBoxListModel(CWSComboBoxListModel.TYPE_CUSTOMERS));
		jComboCustomer.setEditable(true);
		panelSub.add(jComboCustomer, c1);

		panelSub.add(new JLabel(I18n.s("Note")), c);
		jTextNote = new JTextArea(3, 21);
		jTextNote.addFocusListener(FocusSelectAllAdapter.singleton);
		panelSub.add(new JScrollPane(jTextNote), c1);

		panel = new JPanel();
		panel.setLayout(new GridBagLayout());
		panel.setBorder(new TitledBorder(I18n.s("Options")));

		panel.add(new JLabel(I18n.s("Clones")), c);
		jTextCopy = new JTextField(5);
		jTextCopy.addFocusListener(FocusSelectAllAdapter.singleton);
		panel.add(jTextCopy, c1);


		panel.add(new JLabel(I18n.s("Taglio")), c);
		jCheckPrintOne = new JCheckBox(I18n.s("Break on unit"), false);
		panel.add(jCheckPrintOne, c1);

		JPanel panel1 = new JPanel();
		panel1.setLayout(new BoxLayout(panel1, BoxLayout.PAGE_AXIS));
		panel1.add(panelSub);
		panel1.add(panel);
		return panel1;
	}

	private JPanel buildButtons() throws Exception {
		JPanel panel = new JPanel();
		panel.setLayout(new BoxLayout(panel, BoxLayout.PAGE_AXIS));

		// ok
		panel.add(new JLabel(" "));
		jButtonPaid = new JRoundButton(I18n.s("Paga subito"), null, 1);
		jButtonPaid.setDefaultCapable(true);
		((JRoundButton)jButtonPaid).setButColor(ColorHelper.BGDEFAULT);
		jButtonPaid.addActionListener(this);
		if(!Helper.singleton().zenvirixCfg.isRegProperty("ticket.payment.now")) {
			jButtonPaid.setVisible(false);
		}
		panel.add(jButtonPaid);


		// still
		panel.add(new JLabel(" "));
		jButtonPay = new JRoundButton(I18n.s("Paga dopo"), null, 1);
		((JRoundButton)jButtonPay).setButColor(ColorHelper.BGDEFAULT);
		jButtonPay.addActionListener(this);
		if(!Helper.singleton().zenvirixCfg.isRegProperty("ticket.payment.later")) {
			jButtonPay.setVisible(false);
		}
		panel.add(jButtonPay);

		// cancel
		panel.add(new JLabel(" "));
		jButtonCancel = new JRoundButton(I18n.s("Cancel"), null, 1);
		((JRoundButton)jButtonCancel).setButColor(ColorHelper.BGTOOL);
		jButtonCancel.setToolTipText(I18n.s("escape"));
		jButtonCancel.addActionListener(this);
		panel.add(jButtonCancel);

		return panel;
	}


	public void actionPerformed(ActionEvent e) {
		try {
			// Hiding the dialog after save releases the blocked dialog() call. If save throws,
			// setVisible(false) is skipped and the dialog stays open with the error shown.
			if (e.getSource().equals(jButtonCancel)) {
				setVisible(false);
			}
			else if (e.getSource().equals(jButtonPaid)) {
				save(TicketBean.STUS_PAID);
				setVisible(false);
			}
			else if (e.getSource().equals(jButtonPay)) {
				save(TicketBean.STUS_TOPAY);
				setVisible(false);
			}
		}
		catch (Exception ex) {
			GuiUtils.showException(this, ex);
		}
	}

	/**
	 * Returns true only when a pay button completed a save with a copy count above zero.
	 */
	public boolean dialog() throws Exception {
		load();
		setVisible(true);

		return clones > 0;
	}

	private void load() throws Exception{
		// Defs
		clones = 0;
		forceTemplate = null;

		// Init
		jTextCopy.setText("1");
		jCheckPrintOne.setSelected(false);

		// Seat, Occupa di nuovo i ultimi tavoli utilizzati
		String seatDesc = TicketOne.singleton().getTicketSeatDesc();
		log.info("seatdesc="+seatDesc);
		// A null or empty seat selects the first entry. A non-empty description that matches no
		// item leaves the combo's previous selection in place. setSelectedIndex(0) requires the
		// seat, waiter and customer models to hold at least one item.
		if(seatDesc == null || seatDesc.equals("")) {
			jComboSeat.setSelectedIndex(0);
		}
		else {
			for(int i=0; i<jComboSeat.getItemCount(); i++) {
				// match
				if(seatDesc.equals(jComboSeat.getItemAt(i))) {
					jComboSeat.setSelectedIndex(i);
					break;
				}
			}
		}


		// Waiter and customer always go back to the first entry; only the seat and the note are
		// carried over from the ticket.
		jComboWaiter.setSelectedIndex(0);
		jComboCustomer.setSelectedIndex(0);
		jTextNote.setText(TicketOne.singleton().ticketData().getTNote());

		// The default button is set again on each opening, so Enter means Paga subito.
		getRootPane().setDefaultButton(jButtonPaid);
	}

	private void save(int status) throws Exception{
		TicketBean  tbean= TicketOne.singleton().ticketData();
		// A non-numeric copy count throws here, before the ticket is changed; the dialog then
		// stays open. Zero or a negative value saves but makes dialog() return false.
		int copies = Integer.parseInt(jTextCopy.getText());
		tbean.setTicketStus(status);
		tbean.setTCustomer(((CWSComboBoxListModel)jComboCustomer.getModel()).getSelectedDescAndCreateIfn());
		tbean.setTWaiter(((CWSComboBoxListModel)jComboWaiter.getModel()).getSelectedDescAndCreateIfn());
		tbean.setTSeat(((CWSComboBoxListModel)jComboSeat.getModel()).getSelectedDescAndCreateIfn());

		// clones is assigned only after all three header setters succeed. If any of them throws,
		// clones stays 0 and dialog() reports false.
		clones = copies;

		// forceTemplate is only ever set here and never cleared in save; load() clears it at the
		// start of each opening.
		if(jCheckPrintOne.isSelected()) {
			forceTemplate = "ticket_unit.jssp";
		}

		tbean.setTNote(jTextNote.getText());
	}
}
