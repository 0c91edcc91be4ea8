/*
 * Modal dialog for choosing a new printer's driver and print mode, and optionally an existing
 * printer whose configuration should be copied. dialog() calls load(), which fills the driver
 * combo with the system's print services plus two raw device paths. load() also builds a parallel
 * features array of text shown when a driver is picked, and reads existing printers from
 * PrinterFactory for the copy list. After the modal setVisible returns, dialog() stores the driver
 * text and the chosen print-mode key in prn_driver and prn_plang and reports whether Ok was
 * pressed. copyOfPrinterBean holds the printer picked for copying.
 */
package zenvirix.gui;

import zenvirix.dao.PrinterBean;
import zenvirix.dao.PrinterFactory;
import zenvirix.util.GuiUtils;
import zenvirix.util.I18n;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.logging.Logger;

import javax.print.DocFlavor;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.swing.AbstractAction;
import javax.swing.AbstractListModel;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.border.TitledBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public final class PrinterAddDialog  extends JDialog implements ActionListener, ListSelectionListener {
	private static Logger  log= Logger.getLogger(PrinterAddDialog.class.getName());
	JComboBox<String>  jComboPrn_driver;
	JComboBox<String>  jComboPrn_plang;
	JButton       jButtonOk;
	JButton       jButtonCancel;
	JTextArea     jTextFeature;
	JList        jListPrinters;
	JCheckBox     jCheckCopy;

	// input
	boolean    returnIt = false;
	String     prn_driver = null;
	String     prn_plang = null;
	PrinterBean  copyOfPrinterBean = null;
	/**
	 * Index-aligned with the driver combo items, so entry i describes item i.
	 */
	String[]   features = new String[0];
	/**
	 * Replaced on each load(); the list model reads it live, so the rows follow the latest query.
	 */
	private ArrayList<PrinterBean> printerList = new ArrayList<PrinterBean>();

	public PrinterAddDialog(Dialog owner) {
		super(owner, true);
		build();
		setLocationRelativeTo(owner);
	}

	private void build() {
		setTitle(I18n.s("Add printer"));
		setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
		JPanel panel;
		GridBagConstraints c, c1;

		getContentPane().setLayout(new BorderLayout());

		panel = new JPanel();
		panel.setLayout(new GridBagLayout());
		panel.setBorder(new TitledBorder(I18n.s("Printer")));

		c = new GridBagConstraints();
		c.anchor = GridBagConstraints.LINE_START;
		c.insets = new Insets(2, 2, 2, 2);

		c1 = new GridBagConstraints();
		c1.anchor = GridBagConstraints.LINE_START;
		c1.gridwidth = GridBagConstraints.REMAINDER;
		c1.insets = new Insets(2, 2, 2, 2);

		panel.add(new JLabel(I18n.s("Driver")), c);
		jComboPrn_driver = new JComboBox<String>();
		jComboPrn_driver.setEditable(true);
		jComboPrn_driver.addActionListener(this);
		panel.add(jComboPrn_driver, c1);

		panel.add(new JLabel(I18n.s("")), c);
		panel.add(new JLabel(I18n.s("system printer or device path")), c1);

		panel.add(new JLabel(I18n.s("Print mode")), c);
		// The combo shows translated labels, but dialog() maps the selected index back into
		// PRN_PLANG_LIST, so the two arrays share length and order.
		String[] plangs= new String[PrinterBean.PRN_PLANG_LIST.length];
		for(int i=0; i<plangs.length; i++) {
			plangs[i]= I18n.s(PrinterBean.PRN_PLANG_LIST[i]);
		}
		jComboPrn_plang = new JComboBox<String>(plangs);
		jComboPrn_plang.addActionListener(this);
		panel.add(jComboPrn_plang, c1);


		// features
		jTextFeature= new JTextArea(10, 40);
		// Disabled because it only displays the description of the selected driver.
		jTextFeature.setEnabled(false);
		panel.add(new JScrollPane(jTextFeature), c1);

		// copy create
		panel.add(new JLabel(I18n.s("Copy configuration of")), c);
		jCheckCopy = new JCheckBox(I18n.s("enabled"), false);
		jCheckCopy.addActionListener(this);
		panel.add(jCheckCopy, c1);

		panel.add(new JLabel(""), c);

		jListPrinters = new JList<String>();
		// list model
		jListPrinters.setModel(new AbstractListModel() {
			public int getSize() {
				return printerList.size();
			}

			public Object getElementAt(int index) {
				if(index == -1) {
					fireContentsChanged(this, 0, getSize());
					return null;
				}
				// Each row reads like "host: name (key)", in printerList order, so valueChanged
				// can map a selected row index straight to a bean.
				return "" +
				(printerList.get(index)).getPrn_hostname()+": "+
				(printerList.get(index)).getPrn_namedesc()+
				" (" + (printerList.get(index)).getPrnKey() + ")";
			}
		});
		jListPrinters.setVisibleRowCount(4);
		jListPrinters.addListSelectionListener(this);

		panel.add(new JScrollPane(jListPrinters), c1);
		getContentPane().add(panel, BorderLayout.CENTER);

		// buttons
		JPanel panel1 = new JPanel();
		panel1.setLayout(new BoxLayout(panel1, BoxLayout.PAGE_AXIS));

		// ok
		panel1.add(new JLabel(" "));
		jButtonOk = new JButton(I18n.s("Ok"));
		jButtonOk.setDefaultCapable(true);
		jButtonOk.addActionListener(this);
		panel1.add(jButtonOk);

		// cancel
		jButtonCancel = new JButton(I18n.s("Cancel"));
		jButtonCancel.addActionListener(this);
		panel1.add(jButtonCancel);

		getContentPane().add(panel1, BorderLayout.LINE_END);
		getRootPane().setDefaultButton(jButtonOk);

		// Escape
		getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
		KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE,0), "escape");
		getRootPane().getActionMap().put("escape", new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				jButtonCancel.doClick();
			}
		});

		// Each time the window is activated, focus moves to the driver field so a path can be
		// typed at once.
		addWindowListener(new WindowAdapter() {
			public void windowActivated(WindowEvent e) {
				jComboPrn_driver.requestFocusInWindow();
			}
		});
	}

	public void actionPerformed(ActionEvent e) {
		try {
			if (e.getSource().equals(jButtonCancel)) {
				setVisible(false);
			}
			else if (e.getSource().equals(jButtonOk)) {
				returnIt = true;
				setVisible(false);
			}
			else if (e.getSource().equals(jComboPrn_driver)) {
				// Free text that is not a list item gives index -1 and clears the box. For
				// example, with two services, picking "c:lpt1" (item 2) shows features[2].
				int select = jComboPrn_driver.getSelectedIndex();
				if(select >= 0 && select < features.length ) {
					jTextFeature.setText(features[select]);
				}
				else {
					jTextFeature.setText("");
				}
				jTextFeature.moveCaretPosition(0); // scroll to top
			}
			else if(e.getSource().equals(jCheckCopy)) {
				// Toggling the checkbox discards any earlier pick, so a printer must be chosen
				// again after enabling. Unchecking also hides the list.
				copyOfPrinterBean = null;
				jListPrinters.clearSelection();
				jListPrinters.setVisible(jCheckCopy.isSelected());
			}
		}
		catch (Exception ex) {
			GuiUtils.showException(this, ex);
		}
	}

	public void valueChanged(ListSelectionEvent e) {
		try {
			// Only settled selections count. The -1 that clearSelection produces is skipped,
			// leaving the value already set in actionPerformed.
			if(e.getValueIsAdjusting() == false &&
					e.getSource().equals(jListPrinters) &&
					jListPrinters.getSelectedIndex() >= 0)
			{
				copyOfPrinterBean = printerList.get(jListPrinters.getSelectedIndex());
			}
		}
		catch (Exception ex) {
			GuiUtils.showException(this, ex);
		}
	}
	/**
	 *
	 * @return ok alla fine?
	 * @throws Exception
	 */
	public boolean dialog() throws Exception {
		returnIt = false;

		// Load
		load();

		pack();
		setVisible(true);

		// These are read even after Cancel, so callers must check the return value. The editor
		// item is the typed text, even when it is not a list entry.
		prn_driver = jComboPrn_driver.getEditor().getItem().toString();
		prn_plang = PrinterBean.PRN_PLANG_LIST[jComboPrn_plang.getSelectedIndex()];

		if(returnIt) {
			return true;
		}
		return false;
	}

	private void load() throws Exception{
		PrintService[]   serv= PrintServiceLookup.lookupPrintServices(null, null);
		// The array has two extra slots for the raw device entries, and k always equals the next
		// combo index. With 3 services, items 0-2 are services, "c:lpt1" is 3 and "/dev/usb/lp0"
		// is 4, for a length of 5.
		features = new String[serv.length+2];

		// system print services
		jComboPrn_driver.removeAllItems();
		DocFlavor[] flavor;
		int     i, y, k;

		for(i=0, k=0; i<serv.length; i++) {
			log.info(""+i+": "+serv[i]);
			jComboPrn_driver.addItem(serv[i].getName());
			features[k] = ""+serv[i] + "\n";
			flavor = serv[i].getSupportedDocFlavors();
			for(y=0; y<flavor.length; y++) {
				features[k] +=  ""+y+": "+flavor[y] + "\n";
			}
			k++;
		}

		jComboPrn_driver.addItem("c:lpt1");
		features[k++] = "Row Windows parallel device\n";

		jComboPrn_driver.addItem("/dev/usb/lp0");
		features[k++] = "Row Linux usb device\n";

		// first
		jComboPrn_plang.setSelectedIndex(0);
		// features[0] always exists, because the two raw device entries are added even when no
		// print service is found.
		jTextFeature.setText(features[0]);
		jTextFeature.moveCaretPosition(0); // scroll to top

		// existing printers to copy from
		printerList = PrinterFactory.selectByHostname(null);
		jCheckCopy.setSelected(false);
		// Copying can only be enabled when there are existing printers, and the list stays hidden
		// until the box is ticked.
		jCheckCopy.setEnabled(printerList.size()>0);
		jListPrinters.setVisible(jCheckCopy.isSelected());
	}


}
