package zenvirix.gui;

import zenvirix.biz.TicketOne;
import zenvirix.dao.DbUtils;
import zenvirix.dao.TicketBean;
import zenvirix.util.GuiUtils;
import zenvirix.util.Helper;
import zenvirix.util.I18n;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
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
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;

/**
 * Ricerca e incasso scontrini (Ticket > Search, F3, bottone MY): elenca gli scontrini salvati,
 * i piu' recenti prima, ognuno come CashingResultPanel con i propri comandi.
 */
public final class CashingDialogSwing extends JDialog implements ActionListener {
	private static Logger log = Logger.getLogger(CashingDialogSwing.class.getName());

	/** Each result panel runs two queries and adds a never-removed listener, so keep it small. */
	private static final int MAX_ROWS = 20;
	/**
	 * Fixed height of every result panel; query_and_reload explains why.
	 */
	private static final int ROW_HEIGHT = 220;

	JTextField jTextNumber;
	JCheckBox jCheckMine;
	JButton jButtonSearch, jButtonClose;
	JPanel jPanelResults;

	/** The last query: a ticket number, or null for the latest tickets, optionally only mine. */
	Integer lastNumber = null;
	/**
	 * Starts true, so the "Solo i miei" box starts checked.
	 */
	boolean lastMine = true;

	public CashingDialogSwing(JFrame jf) throws Exception {
		// Modal: setVisible(true) in dialog_search_cashing blocks until the dialog is hidden.
		super(jf, true);
		build();
		setLocationRelativeTo(jf);
	}

	private void build() throws Exception {
		setTitle(I18n.s("Search"));
		// Hiding keeps the dialog and its last query for the next time it is shown.
		setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
		getContentPane().setLayout(new BorderLayout());

		JPanel top = new JPanel();
		top.add(new JLabel(I18n.s("Ticket")));
		jTextNumber = new JTextField(8);
		jTextNumber.addFocusListener(FocusSelectAllAdapter.singleton);
		top.add(jTextNumber);
		jCheckMine = new JCheckBox(I18n.s("Solo i miei"), lastMine);
		jCheckMine.addActionListener(this);
		top.add(jCheckMine);
		jButtonSearch = new JButton(I18n.s("Search"));
		jButtonSearch.addActionListener(this);
		top.add(jButtonSearch);
		jButtonClose = new JButton(I18n.s("Close"));
		jButtonClose.addActionListener(this);
		top.add(jButtonClose);
		getContentPane().add(top, BorderLayout.NORTH);

		jPanelResults = new JPanel();
		jPanelResults.setLayout(new BoxLayout(jPanelResults, BoxLayout.PAGE_AXIS));
		JScrollPane sp = new JScrollPane(jPanelResults);
		sp.setPreferredSize(new Dimension(640, 500));
		sp.getVerticalScrollBar().setUnitIncrement(16);
		getContentPane().add(sp, BorderLayout.CENTER);
		pack();

		// Enter anywhere in the dialog runs Search.
		getRootPane().setDefaultButton(jButtonSearch);
		getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
			KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "escape");
		getRootPane().getActionMap().put("escape", new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				// Escape goes through the Close button, so it takes the same path in
				// actionPerformed.
				jButtonClose.doClick();
			}
		});
	}

	public void actionPerformed(ActionEvent ev) {
		try {
			if (ev.getSource().equals(jButtonClose)) {
				setVisible(false);
				return;
			}
			// Search, Enter and the check box all take the current field values as the new query.
			String n = jTextNumber.getText().trim();
			// A non-numeric entry throws here, before either field is assigned, so the last query
			// stays as it was and the error is shown.
			lastNumber = n.equals("") ? null : Integer.valueOf(n);
			lastMine = jCheckMine.isSelected();
			query_and_reload();
		} catch (Exception e) {
			GuiUtils.showException(this, e);
		}
	}

	/**
	 * Runs the first query and shows the modal dialog. Edit in a result panel loads a ticket into
	 * TicketOne without telling its listeners, so they are told here once the dialog is closed.
	 */
	public void dialog_search_cashing() throws Exception {
		query_and_reload();
		setVisible(true);
		// Runs only after the modal dialog has been hidden.
		TicketOne.singleton().fireListeners(true);
	}

	/**
	 * Re-runs the last query and rebuilds one CashingResultPanel per ticket found.
	 */
	public void query_and_reload() throws Exception {
		jPanelResults.removeAll();
		ArrayList<Integer> keys = selectTicketKeys();
		for (Integer key : keys) {
			CashingResultPanel p = new CashingResultPanel(key, this);
			// The panel's item table asks for JTable's default 400 pixel viewport; a fixed height
			// shows about ten items and lets longer tickets scroll inside their own table.
			p.setPreferredSize(new Dimension(p.getPreferredSize().width, ROW_HEIGHT));
			jPanelResults.add(p);
		}
		if (keys.isEmpty())
			jPanelResults.add(new JLabel(I18n.s("Nessuno scontrino")));
		jPanelResults.revalidate();
		jPanelResults.repaint();
	}

	/**
	 * Keys of the newest tickets not deleted (status 90): the typed number only, when given,
	 * otherwise the latest ones, of the current user when "mine" is checked. Values are bound as
	 * parameters.
	 */
	private ArrayList<Integer> selectTicketKeys() throws Exception {
		// Only the int constant is put into the text; every user value is bound below.
		String sql = "select top " + MAX_ROWS + " ticket_key from ticket where ticket_stus<>?";
		ArrayList<Object> params = new ArrayList<Object>();
		params.add(TicketBean.STUS_DELETED);
		if (lastNumber != null) {
			sql += " and ticket_key=?";
			params.add(lastNumber);
		} else if (lastMine) {
			sql += " and t_user=?";
			params.add(Helper.singleton().currentUserBean.getLoginId());
		}
		// The key breaks ties between tickets created at the same moment, so the order is stable.
		sql += " order by creation_date desc, ticket_key desc";

		ArrayList<Integer> keys = new ArrayList<Integer>();
		PreparedStatement stm = null;
		ResultSet rs = null;
		try {
			Connection conn = DbUtils.getConnection();
			// Logs the query and its parameter values at fine level.
			log.fine("sql=" + sql + " params=" + params);
			stm = conn.prepareStatement(sql);
			for (int i = 0; i < params.size(); i++)
				stm.setObject(i + 1, params.get(i));
			rs = stm.executeQuery();
			while (rs.next())
				keys.add(rs.getInt(1));
			return keys;
		} catch (Exception ex) {
			log.severe("ex=" + ex + " sql=" + sql);
			throw ex;
		} finally {
			DbUtils.closeConnection(rs, stm, null);
		}
	}
}
