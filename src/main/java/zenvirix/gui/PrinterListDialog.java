/*
 * Shows a modal dialog that lists the printers stored for one host name and lets the user add,
 * remove and edit them, saving each change through PrinterFactory. dialog() fills the host combo
 * and shows the window. Choosing or typing a host runs load(), which replaces printerBeanList with
 * that host's printers. The list model, the renderer and the button handlers all index into that
 * one printerBeanList field, so the rows on screen and the stored beans must stay in step. Each
 * edit writes to the factory first, then changes the list, then calls view() or the refresh signal
 * to repaint.
 */
package zenvirix.gui;

import zenvirix.dao.PrinterBean;
import zenvirix.dao.PrinterFactory;
import zenvirix.util.GuiUtils;
import zenvirix.util.Helper;
import zenvirix.util.I18n;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.BoxLayout;
import javax.swing.DefaultListCellRenderer;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;

/**
 * PrinterListDialog, actually manage PrinterFactory.
 */
public final class PrinterListDialog extends JDialog implements ActionListener {
	private static Logger log = Logger.getLogger(PrinterListDialog.class.getName());
	/**
	 * Holds the dialog itself so anonymous listeners can pass it as the owner of
	 * PrinterSetupDialog.
	 */
	PrinterListDialog self = this;
	JComboBox jComboHost;
	JButton jButtonProp, jButtonClose, jButtonAdd, jButtonRemove;
	JList jListPrinters = null;
	/**
	 * Host whose printers are shown; it is set from the combo and copied into each new printer.
	 */
	String currentHost = null;
	private ArrayList<PrinterBean> printerBeanList = new ArrayList<PrinterBean>();

	public PrinterListDialog(JFrame jframe) throws Exception {
		// Modal, so setVisible(true) in dialog() blocks until the dialog is hidden.
		super(jframe, true);
		build();
		pack();
		setLocationRelativeTo(jframe);
	}

	private void build() throws Exception {
		setTitle(I18n.s("Printer List"));
		// Hiding instead of disposing lets the same instance be shown again; dialog() refills it
		// each time.
		setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
		getContentPane().setLayout(new BorderLayout());

		JPanel panelCenter = new JPanel();
		getContentPane().add(panelCenter, BorderLayout.PAGE_START);
		panelCenter.add(new JLabel(I18n.s("PC Hostname")));
		jComboHost = new JComboBox();
		jComboHost.setEditable(true); // remote computers printer
		// Each selection change, or a typed host confirmed with Enter, reaches actionPerformed,
		// which reloads the list for that host.
		jComboHost.addActionListener(this);
		panelCenter.add(jComboHost);

		jListPrinters = new JList();
		// The model reads the printerBeanList field on every call, so it sees the new list after
		// load() replaces it.
		jListPrinters.setModel(new javax.swing.AbstractListModel() {
			public int getSize() {
				return printerBeanList.size();
			}

			public Object getElementAt(int i) {
				// Index -1 is a refresh signal: it fires a change over the whole range so the
				// JList re-reads size and rows, and it returns null.
				if (i == -1) {
					this.fireContentsChanged(this, 0, this.getSize());
					return null;
				}
				String rv = "" + printerBeanList.get(i).getPrn_namedesc(); 
				// Disabled printers get a suffix and enabled ones a trailing space.
				if (!printerBeanList.get(i).isPrn_Enabled())
					rv = rv + " (disabilitata)";
				else
					rv = rv + " ";
				return rv;
			}
		});
		jListPrinters.setCellRenderer(new DefaultListCellRenderer() {
				public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
					JLabel c = (JLabel) super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
					// The icon is chosen by the bean at the same index: print.png when isPrnGd()
					// is true, printpos.png otherwise; the image is loaded from the class path on
					// every render.
					if (printerBeanList.get(index).isPrnGd()) {
						c.setIcon(new ImageIcon(getClass().getClassLoader().getResource("img/print.png")));
					} else {
						c.setIcon(new ImageIcon(getClass().getClassLoader().getResource("img/printpos.png")));
					}
					return c;
				}
		});
		jListPrinters.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				try {
					// A double-click acts like Properties: it edits the selected printer and, only
					// if the setup dialog returns true, writes it and repaints.
					if (e.getClickCount() > 1) {
						int i = jListPrinters.getSelectedIndex();
						if (i != -1) {
							if (new PrinterSetupDialog(self).dialog(printerBeanList.get(i))) {
								PrinterFactory.writePrinter(printerBeanList.get(i));
								jListPrinters.getModel().getElementAt(-1);
							}
						}
					}
				} catch (Exception ex) {
					// The error is shown with a null parent here, while actionPerformed passes the
					// dialog.
					GuiUtils.showException(null, ex);
				}
			}
		});
		getContentPane().add(new JScrollPane(jListPrinters), BorderLayout.CENTER);

		JPanel panel = new JPanel();
		panel.setLayout(new BoxLayout(panel, BoxLayout.LINE_AXIS));
		getContentPane().add(panel, BorderLayout.PAGE_END);
		jButtonAdd = new JButton(I18n.s("Add"));
		jButtonAdd.addActionListener(this);
		panel.add(jButtonAdd);
		jButtonRemove = new JButton(I18n.s("Remove"));
		jButtonRemove.addActionListener(this);
		panel.add(jButtonRemove);
		jButtonProp = new JButton(I18n.s("Properties"));
		jButtonProp.addActionListener(this);
		panel.add(jButtonProp);
		jButtonClose = new JButton(I18n.s("Close"));
		jButtonClose.addActionListener(this);
		panel.add(jButtonClose);
		// Enter opens Properties for the selected row.
		getRootPane().setDefaultButton(jButtonProp);

		// ESCAPE
		getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "escape");
		getRootPane().getActionMap().put("escape", new AbstractAction() {
			public void actionPerformed(ActionEvent ae) {
				// Escape goes through the Close button's click, so hiding stays in one place in
				// actionPerformed.
				jButtonClose.doClick();
			}
		});
	}

	public void actionPerformed(ActionEvent e) {
		try {
			if (e.getSource().equals(jButtonClose)) {
				setVisible(false);
			} else if (e.getSource().equals(jButtonAdd)) {
				// seeder dialog
				PrinterAddDialog pad = new PrinterAddDialog(this);
				if (pad.dialog()) {
					// The new bean copies the model picked in PrinterAddDialog when there is one,
					// or starts empty; either way its name and driver both take the chosen driver
					// string.
					PrinterBean pb = null;
					if (pad.copyOfPrinterBean != null) {
						// printer model seeder
						pb = new PrinterBean(pad.copyOfPrinterBean);
					} else {
						// printer clean
						pb = new PrinterBean(); 
					}
					pb.setPrn_namedesc(pad.prn_driver);
					pb.setPrn_driver(pad.prn_driver);
					pb.setPrn_plang(pad.prn_plang);
					// The printer is tied to the host shown in the combo.
					pb.setPrn_hostname(this.currentHost);
					// driver starting with '/' sets option bit 2
					if (pad.prn_driver != null && pad.prn_driver.indexOf("/") == 0)
						pb.setPrn_Bitopt(pb.getPrn_Bitopt().intValue() | PrinterBean.PRN_BITOPT_SYSTEM);
					// pb setup
					if (new PrinterSetupDialog(self).dialog(pb)) {
						// Stored and listed only if setup is confirmed; view() then selects the
						// new last row, e.g. index 3 when 3 printers were listed.
						PrinterFactory.writePrinter(pb);
						printerBeanList.add(pb);
						this.view(printerBeanList.size() - 1, true);
					}
				}
			} else if (e.getSource().equals(jButtonRemove)) {
				int i = jListPrinters.getSelectedIndex();
				if (i != -1) {
					// Only YES goes on; NO, cancel or closing the prompt leave the printer alone.
					if (JOptionPane.showConfirmDialog(this, I18n.s("Are you sure?")) == JOptionPane.YES_OPTION) {
						// Storage is updated before the list, and view(-1) then clears the
						// selection.
						PrinterFactory.removePrinter(printerBeanList.get(i));
						printerBeanList.remove(i);
						this.view(-1, true);
					}
				}
			} else if (e.getSource().equals(jButtonProp)) {
				int i = jListPrinters.getSelectedIndex();
				if (i != -1) {
					if (new PrinterSetupDialog(self).dialog(printerBeanList.get(i))) {
						// The same list element passed to the setup dialog is written back, then
						// the list is refreshed.
						PrinterFactory.writePrinter(printerBeanList.get(i));
						jListPrinters.getModel().getElementAt(-1);
					}
				}
			} else if (e.getSource().equals(jComboHost)) {
				// changed hostname
				currentHost = jComboHost.getSelectedItem() + "";  
				// Reloads for the host text just taken from the combo, whether picked or typed.
				load();
			}
		} catch (Exception ex) {
			GuiUtils.showException(this, ex);
		}		
	}

	public void dialog() throws Exception {
		// Refilling the emptied combo selects the first non-null item added and fires an action
		// event, so currentHost is set and the list loaded through actionPerformed before the
		// explicit load() below.
		jComboHost.removeAllItems();
		String hostName = Helper.singleton().zenvirixCfg.getHostName();
		String ecamHost = "ecam-printer";
		// The configured host comes first and the fixed entry second; stored names equal to either
		// are skipped so neither appears twice.
		jComboHost.addItem(hostName); // configured hostname
		jComboHost.addItem(ecamHost);
		for (String computerHostname : PrinterFactory.selectDistinctHostname() ) {
			if (!computerHostname.equals(hostName) && !computerHostname.equals(ecamHost))
				jComboHost.addItem(computerHostname);
		}
		// refresh hosts table, combo actionListener select hostname (combo)
		load();

		// Packed again because the loaded list can change the preferred size.
		pack();
		setVisible(true);
	}

	private void load() throws Exception {
		log.fine("currentHost=" + this.currentHost);
		// The list object is replaced, not refilled; view(0) then selects the first printer when
		// the host has any.
		printerBeanList = PrinterFactory.selectByHostname(currentHost);
		view(0, true);
	}

	/**
	 * view.
	 * @param i if negative or not a valid list index then deselect
	 * @param refresh activate repaint
	 */
	private void view(int i, boolean refresh) {
		log.fine("view index=" + i + " refresh=" + refresh);
		if (refresh) {
			// refresh mask and value
			jListPrinters.getModel().getElementAt(-1);
		}
		// An index out of range, e.g. 0 for a host with no printers or -1 after a removal, clears
		// the selection.
		if (i >= 0 && i < printerBeanList.size()) {
			jListPrinters.setSelectedIndex(i);
			jListPrinters.ensureIndexIsVisible(i);
		} else { 
			jListPrinters.clearSelection();
		}
	}
}
