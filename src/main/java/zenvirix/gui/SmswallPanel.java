/*
 * Panel for the SMS wall: a wrapping toolbar above a table backed by SmswallListModel. Users with
 * the "AP" GUI permission also get a service button that opens the SMS configuration through
 * MainFrame, plus three buttons that open server paths. The checkbox flips the model between
 * pending-only and all rows and reloads it. The panel listens for service status messages and
 * recolours and relabels the service button to match them, doing that work on the event thread.
 */
package zenvirix.gui;

import zenvirix.biz.AuthAndAcl;
import zenvirix.msg.MessageListener;
import zenvirix.msg.Sender;
import zenvirix.util.GuiUtils;
import zenvirix.util.Helper;
import zenvirix.util.I18n;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.logging.Logger;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.table.TableColumnModel;

import org.anon.JRoundButton;
import org.anon.WrapLayout;

/**
 * GUI
 */
public class SmswallPanel extends JPanel implements ActionListener, MessageListener {

	private static Logger log = Logger.getLogger(SmswallPanel.class.getName());

	// -----------------------------------------------------

    JCheckBox jCheckRead;
	
    /**
     * Stays null when the user lacks the permission, and manageMessage uses that null to ignore
     * status messages.
     */
    JRoundButton jButtonCfg = null;

	JTable jTableSmswall;

	// -----------------------------------------------------

	/**
	 * ctor
	 * @throws Exception
	 */
	public SmswallPanel() throws Exception {
		super();
		// Built before listener registration, so jButtonCfg is already set, or known to be null,
		// when the first status message arrives.
		build();
		// listen service status from job
		Helper.singleton().receiver.addListener(Sender.TYPE_SMSINFO, this);
	}

	// -----------------------------------------------------

	/**
	 * build gui
	 * @throws Exception
	 */
	private void build() throws Exception {
		setLayout(new BorderLayout( ));
		// buttons panes
		add(buildTools(), BorderLayout.NORTH);
		add(buildSmslist(), BorderLayout.CENTER);		
	}
	private JPanel buildTools() throws Exception {
		JPanel ris = new JPanel();
		// WrapLayout lets the toolbar wrap onto further lines when the panel is narrow.
		ris.setLayout(new WrapLayout( FlowLayout.LEFT, 4, 5));
		if (AuthAndAcl.isGuiPermitted( Helper.singleton().getCurrentUserBean(), "AP"))
		{			
			jButtonCfg = new JRoundButton(I18n.s("Start"), null, 2);
			jButtonCfg.setButColor(ColorHelper.BGDEFAULT);
			jButtonCfg.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent ae) {
					MainFrame.the().doSmsConfig();
				}});
			ris.add(jButtonCfg);

			JRoundButton fotolog = new JRoundButton(I18n.s("Foto SMS"), null, 2);
			fotolog.setButColor(ColorHelper.BGTOOL);
			fotolog.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent ae) {
					MainFrame.the().browseServerUrl("/foto/");
				}});
			ris.add(fotolog);

			JRoundButton tombola = new JRoundButton(I18n.s("Tombola"), null, 2);
			tombola.setButColor(ColorHelper.BGTOOL);
			tombola.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent ae) {
					MainFrame.the().browseServerUrl("/tombola/");
				}});
			ris.add(tombola);

			JRoundButton televoto = new JRoundButton(I18n.s("SMS/televoto"), null, 2);
			televoto.setButColor(ColorHelper.BGTOOL);
			televoto.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent ae) {
					MainFrame.the().browseServerUrl("/sms/");
				}});
			ris.add(televoto);
		}
		// Starts unchecked, matching the model's default of showing only rows still to be
		// validated.
		jCheckRead = new JCheckBox( I18n.s("Mostra gli SMS processati"), false);
		jCheckRead.addActionListener(this);
		ris.add(jCheckRead);
		return ris;
	}
	private JPanel buildSmslist() throws Exception {
		JPanel ris = new JPanel();
		ris.setLayout(new GridBagLayout());

		GridBagConstraints fc=new GridBagConstraints();
		fc.fill=GridBagConstraints.BOTH;
		fc.insets=new Insets(2,2,2,2);
		fc.weightx=1.0;
		fc.weighty=1.0;
		fc.gridwidth=GridBagConstraints.REMAINDER;

		// jtable
		SmswallListModel ll = new SmswallListModel();
		jTableSmswall = new JTable(ll);
		
		//set proper size 
		TableColumnModel ris2 = jTableSmswall.getColumnModel();
		// Column widths come from the model's preferredWidth array, one entry per column.
		for (int i=0;i<ll.getColumnCount();i++)
			ris2.getColumn(i).setPreferredWidth(ll.getColumnWidth(i));

		// don't catch ESC
		jTableSmswall.getInputMap( JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put( KeyStroke.getKeyStroke( KeyEvent.VK_ESCAPE, 0), "none");		
		JScrollPane scr = new JScrollPane(jTableSmswall);
		ris.add(scr,fc);
		return ris;
	}

	// -----------------------------------------------------

	/**
	 * ActionListener
	 */
	public void actionPerformed(ActionEvent e) {
		try {
			if (e.getSource().equals(jCheckRead)) {
				SmswallListModel model = ((SmswallListModel)jTableSmswall.getModel());
				// Checked means show processed rows too, so the flag is the negation; the reload
				// follows immediately, and any failure is shown by the catch.
				model.onlyToBeValidated = !jCheckRead.isSelected();
				model.updateList();
			}
		} catch (Throwable mye) {
			GuiUtils.showException( this, mye);
		}
	}

	// -----------------------------------------------------

	public void manageMessage(final byte tag, final String key, final String val) {
		// the service button exists only if the user has the right
		if (jButtonCfg==null)
			return;
		// Messages arrive off the event thread; the button is changed on it.
		if (!SwingUtilities.isEventDispatchThread()) {
			// Off the event thread the call re-posts itself with the same arguments, so the rest
			// of the method runs only on the event thread.
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					manageMessage(tag, key, val);
				}});
			return;
		}
		// only service status messages
	    switch (tag) {
			case Sender.TYPE_SMSINFO:
				// A null value leaves the button unchanged.
				if (val!=null)
				{
					// "stus=20" and "stus=40" give gray "Collega...", "stus=30" gives red "Stop",
					// "stus=10" gives default-coloured "Start".
					if (val.equals("stus=20") || val.equals("stus=40")) {
						jButtonCfg.setText("Collega...");
						jButtonCfg.setButColor(ColorHelper.BGGRAY);
					}
					else if (val.equals("stus=30")) {
						jButtonCfg.setText("Stop");
						jButtonCfg.setButColor(ColorHelper.BGRED);
					}
					else if (val.equals("stus=10")) {
						jButtonCfg.setText("Start");									
						jButtonCfg.setButColor(ColorHelper.BGDEFAULT);
					} else {
						jButtonCfg.setText("Stop");
						jButtonCfg.setButColor(ColorHelper.BGRED);
					}
				}
				break;
	    }
	}
	
	// -----------------------------------------------------

}
