/*
 * Builds a modal dialog with one check box per area of the logged-in user. On Print it joins the
 * keys of the checked areas into a comma list and passes that list to PrintMiniMenu.print. The
 * constructor builds, packs and centres the dialog, and dialog() then shows it until Print, Cancel
 * or Escape hides it. The areas and checks lists are filled together in build, and actionPerformed
 * relies on index i of one matching index i of the other.
 */
package zenvirix.gui;

import zenvirix.biz.PrintMiniMenu;
import zenvirix.dao.AreaBean;
import zenvirix.dao.AreaCache;
import zenvirix.util.GuiUtils;
import zenvirix.util.Helper;
import zenvirix.util.I18n;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.border.TitledBorder;

/**
 * "Menu per ordinazioni": sceglie le aree dell' utente e stampa il piccolo menu con PrintMiniMenu.
 */
public final class MiniMenu extends JDialog implements ActionListener {
	private static Logger log = Logger.getLogger(MiniMenu.class.getName());

	JButton jButtonPrint, jButtonCancel;
	ArrayList<AreaBean> areas;
	/**
	 * Parallel to areas, with the same size and order, because build adds exactly one check box
	 * per area.
	 */
	ArrayList<JCheckBox> checks = new ArrayList<JCheckBox>();

	public MiniMenu(JFrame jf) throws Exception {
		super(jf, true);
		build();
		pack();
		setLocationRelativeTo(jf);
	}

	private void build() throws Exception {
		setTitle(I18n.s("Menu per ordinazioni"));
		setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
		getContentPane().setLayout(new BorderLayout());

		// One check box per area the current user may use, all checked at first.
		JPanel jp = new JPanel();
		jp.setLayout(new BoxLayout(jp, BoxLayout.PAGE_AXIS));
		jp.setBorder(new TitledBorder(I18n.s("Aree")));
		// Read once, when the dialog is built; a later change to the user's areas is not seen by
		// this instance.
		areas = AreaCache.selectAreasByUser(Helper.singleton().currentUserBean.getLoginId());
		for (AreaBean area : areas) {
			JCheckBox cb = new JCheckBox(area.getAreaDesc(), true);
			checks.add(cb);
			jp.add(cb);
		}
		getContentPane().add(jp, BorderLayout.CENTER);

		JPanel jb = new JPanel();
		jb.setLayout(new BoxLayout(jb, BoxLayout.PAGE_AXIS));
		jb.add(new JLabel(" "));
		jButtonPrint = new JButton(I18n.s("Print"));
		jButtonPrint.setDefaultCapable(true);
		jButtonPrint.addActionListener(this);
		jb.add(jButtonPrint);
		jButtonCancel = new JButton(I18n.s("Cancel"));
		jButtonCancel.addActionListener(this);
		jb.add(jButtonCancel);
		getContentPane().add(jb, BorderLayout.LINE_END);

		// Enter presses Print as the default button, and Escape is mapped below to clicking
		// Cancel, so both keys end up in actionPerformed.
		getRootPane().setDefaultButton(jButtonPrint);
		getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
			KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "escape");
		getRootPane().getActionMap().put("escape", new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				jButtonCancel.doClick();
			}
		});
	}

	public void actionPerformed(ActionEvent ev) {
		try {
			if (ev.getSource().equals(jButtonPrint)) {
				// Comma list of the checked area keys, e.g. "1,3"; nothing checked prints nothing.
				StringBuffer csv = new StringBuffer();
				for (int i = 0; i < checks.size(); i++) {
					if (!checks.get(i).isSelected())
						continue;
					if (csv.length() > 0)
						csv.append(",");
					csv.append(areas.get(i).getAreaKey());
				}
				// Hidden whether or not anything is checked; PrintMiniMenu.print runs only when at
				// least one key was collected.
				setVisible(false);
				if (csv.length() > 0) {
					log.info("print mini menu areas=" + csv);
					PrintMiniMenu.print(csv.toString());
				}
				return;
			}
			if (ev.getSource().equals(jButtonCancel)) {
				setVisible(false);
			}
		} catch (Exception e) {
			// Any failure, for example from PrintMiniMenu.print, is shown to the user instead of
			// leaving the event handler.
			GuiUtils.showException(this, e);
		}
	}

	/**
	 * Modal, so this returns only once the dialog has been hidden.
	 */
	public void dialog() throws Exception {
		setVisible(true);
	}
}
