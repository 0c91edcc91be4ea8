/*
 * Shows a modal dialog listing every waiter in an editable table backed by WaiterListModel.
 * Pressing Ok calls save(), which hands the edits to the model's saveList, and then hides the
 * dialog. Cancel, the Escape key and the window close box only hide it, and the model keeps any
 * unsaved edits. The dialog is hidden rather than disposed, so the same instance and its model can
 * be shown again.
 */
package zenvirix.gui;

import zenvirix.util.GuiUtils;
import zenvirix.util.I18n;
import zenvirix.util.ZenvirixCfg;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.table.TableColumnModel;

/** Dialog for editing Waiter List
 * 
 */
public final class WaiterListDialog extends JDialog implements ActionListener {
	private static Logger log = Logger.getLogger(WaiterListDialog.class.getName());
	JTable jTableWaiter;
	JButton jButtonOk;
	JButton jButtonCancel;
	public WaiterListDialog(JFrame parent) throws Exception {
		super(parent, true);
		build();
		pack();
		this.setLocationRelativeTo(parent);
	}
	private void build() throws Exception {
		// set up dialog
		this.setTitle(I18n.s("Waiters"));
		this.setDefaultCloseOperation(HIDE_ON_CLOSE);
		this.getContentPane().setLayout(new BorderLayout());

		JPanel tp = new JPanel();
		tp.setBackground(ZenvirixCfg.JABA_BLUE);
		JLabel title = new JLabel(I18n.s("Waiters"), new ImageIcon(getClass().getClassLoader().getResource("img/zenvirix16.png")), SwingConstants.LEFT);
		Font ft = title.getFont();
		title.setFont(ft.deriveFont((float)2*ft.getSize()));
		title.setForeground(Color.WHITE);
		tp.add(title);
		tp.setBorder(BorderFactory.createLoweredBevelBorder());
		this.getContentPane().add(tp, BorderLayout.NORTH);
		// set up waiter table
		WaiterListModel dataModel = new WaiterListModel();
		jTableWaiter = new JTable(dataModel);
		jTableWaiter.setPreferredScrollableViewportSize(new Dimension(300, 360));
		// Mapping Escape to "none" stops the table from handling the key, including cancelling a
		// cell edit, so Escape reaches the window-wide binding set up below and acts as Cancel.
		jTableWaiter.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "none");
		// set up columns width 
		TableColumnModel cm = jTableWaiter.getColumnModel();
		// Widths come from the model, which gives 50 for the check-box column and 250 for the
		// description column.
		for (int ii=0; ii<dataModel.getColumnCount(); ii++) {
			cm.getColumn(ii).setPreferredWidth(dataModel.getColumnWidth(ii));
		}
		this.getContentPane().add(new JScrollPane(jTableWaiter), BorderLayout.CENTER);

		// set up buttons panel
		JPanel jPanelButtons = new JPanel();
		jPanelButtons.setLayout(new BoxLayout(jPanelButtons, BoxLayout.PAGE_AXIS));
		jPanelButtons.add(new JLabel(" "));

		jButtonOk = new JButton(I18n.s("Ok"));
		// Together with setDefaultButton below, this lets Enter trigger Ok from anywhere in the
		// dialog.
		jButtonOk.setDefaultCapable(true);
		jPanelButtons.add(jButtonOk);

		jButtonCancel = new JButton(I18n.s("Cancel"));
		jButtonCancel.setToolTipText(I18n.s("escape"));
		jPanelButtons.add(jButtonCancel);
		this.getContentPane().add(jPanelButtons, BorderLayout.AFTER_LINE_ENDS);
		// setting buttons listener
		jButtonOk.addActionListener(this);
		jButtonCancel.addActionListener(this);
		// setting default button for dialog
		this.getRootPane().setDefaultButton( jButtonOk );

		// setting action for escape key
		this.getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).
		put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "escape");
		// doClick sends Escape through the Cancel button's listener, so Escape takes exactly the
		// same path as clicking Cancel.
		this.getRootPane().getActionMap().put("escape", new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				jButtonCancel.doClick();
			}
		});
	}
	/**
	 * Manage buttons press
	 */
	@Override
	public void actionPerformed(ActionEvent e) {
		// If save() throws, the setVisible(false) after it is skipped. The dialog stays open and
		// shows the error, so the edits can be retried.
		try {
			// Cancel or Ok button
			if (e.getSource().equals(jButtonCancel)) {
				this.setVisible(false);
			} else if (e.getSource().equals(jButtonOk)) {
				save();
				this.setVisible(false);
			}
		} catch (Exception ie) {
			GuiUtils.showException(this, ie);
		}
	}
	private void save() throws Exception {
		// The cast relies on build() having installed a WaiterListModel as the table's model.
		WaiterListModel wm = ((WaiterListModel)jTableWaiter.getModel());
		wm.saveList();
	}
}
