/*
 * Shows a modal HTML cash summary that Next flips between two report kinds: CashingSubtot when
 * curRtype is 0 and CashingSubqt when it is 1. dialog sets the user filter from its argument and
 * opens on kind 1. The host and today check boxes refilter the report on every toggle. load and
 * print read the same shared state (curRtype, curIsHost, curIsToday, myTuser), so Print outputs
 * exactly the kind and filters on screen. Giornale and Resoconti hide the dialog and open pages
 * under the base HTTP URL in the system browser.
 */
package zenvirix.gui;

import zenvirix.biz.CashingSubqt;
import zenvirix.biz.CashingSubtot;
import zenvirix.util.GuiUtils;
import zenvirix.util.Helper;
import zenvirix.util.I18n;

import java.awt.BorderLayout;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.net.URI;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;

public final class CashSubtotDialog extends JDialog implements ActionListener {
	private static Logger log = Logger.getLogger(CashSubtotDialog.class.getName());
	JEditorPane htmlPane=null;
	JButton jButtonPrint,jButtonCancel,jButtonNext,jButtonGiornale,jButtonReports;
	JCheckBox jCheckToday,jCheckHost;

	/**
	 * User filter passed to the report calls: "*" for all users or the current login id; dialog
	 * must set it before load runs.
	 */
	String myTuser="";
	/**
	 * Report kind, always 0 or 1, set only by load.
	 */
	int curRtype=0;
	/**
	 * These initial values preselect the check boxes built in buildButtons.
	 */
	boolean curIsHost=true;
	boolean curIsToday=true;
	public CashSubtotDialog(JFrame jf) throws Exception {
		super(jf, true);           
		build();
		pack();
		setLocationRelativeTo(jf);	
	}
	private void build() throws Exception {
		setTitle(I18n.s("Parziale di cassa"));
		setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
		getContentPane().setLayout(new BorderLayout());
		htmlPane=new JEditorPane("text/html","(Loading...)");
		htmlPane.setEditable(false);
		htmlPane.setPreferredSize(new Dimension(300,360));

		getContentPane().add(new JScrollPane(htmlPane), BorderLayout.CENTER);		
		getContentPane().add(buildButtons(), BorderLayout.LINE_END);
		KeyStroke ks = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
		getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(ks, "escape");
		getRootPane().getActionMap().put("escape", new AbstractAction(){
			public void actionPerformed(ActionEvent e) {
				jButtonCancel.doClick();		
			}
		});
	}	
	private JPanel buildButtons(){
		JPanel jp=new JPanel();
		jp.setLayout(new BoxLayout(jp,BoxLayout.PAGE_AXIS));
        getContentPane().add(jp, BorderLayout.LINE_END);

		jp.add(new JLabel(" "));

		jButtonNext = new JButton(I18n.s("Avanti >"));
		jButtonNext.setDefaultCapable(true);
		jButtonNext.addActionListener(this);
		jp.add(jButtonNext);
		
		jCheckHost = new JCheckBox(I18n.s("Questo PC"),curIsHost);
		jCheckHost.addActionListener(this);
		jp.add(jCheckHost);

		jCheckToday = new JCheckBox(I18n.s("Solo oggi"),curIsToday);
		jCheckToday.addActionListener(this);
		jp.add(jCheckToday);

		jp.add(new JLabel(" "));
		jButtonPrint = new JButton(I18n.s("Stampa"));
		jButtonPrint.addActionListener(this);
		jp.add(jButtonPrint);

		jp.add(new JLabel(" "));
		jButtonGiornale = new JButton(I18n.s("Giornale"));
		jButtonGiornale.addActionListener(this);
		jp.add(jButtonGiornale);

		jp.add(new JLabel(" "));
		jButtonReports = new JButton(I18n.s("Resoconti"));
		jButtonReports.addActionListener(this);
		jp.add(jButtonReports);

		jp.add(new JLabel(" "));
		jButtonCancel = new JButton(I18n.s("Annulla"));
		jButtonCancel.addActionListener(this);
		jp.add(jButtonCancel);
		return jp;
	}
	public void actionPerformed(ActionEvent ev) {
		try {
			if (ev.getSource().equals(jButtonNext)) {
				// (curRtype+1)%2 alternates the kind: 0 goes to 1 and 1 goes to 0.
				load((curRtype+1)%2);
				return;
			}
			if (ev.getSource().equals(jCheckHost)) {
				curIsHost= jCheckHost.isSelected();
				load(curRtype);
				return;
			}
			if (ev.getSource().equals(jCheckToday)) {
				curIsToday= jCheckToday.isSelected();
				load(curRtype);
				return;
			}
			if (ev.getSource().equals(jButtonPrint)) {
				// Printing uses the state of the report currently shown, then closes the dialog.
				print();
				setVisible(false);
				return;
			}    
			if (ev.getSource().equals(jButtonGiornale)) {
				setVisible(false);
				// The base URL is joined to a fixed path, so the URI parse throws, and the error
				// dialog shows, if the base yields an invalid URI.
				URI uri= new URI(Helper.singleton().getBasicHttpdUrl()+"/giornale/");
				Desktop.getDesktop().browse(uri);
				return;
			}    
			if (ev.getSource().equals(jButtonReports)) {
				setVisible(false);
				URI uri= new URI(Helper.singleton().getBasicHttpdUrl()+"/reports/");
				Desktop.getDesktop().browse(uri);
				return;
			}    
			if (ev.getSource().equals(jButtonCancel)) {
				setVisible(false);
				return;
			}    
		} catch (Exception xx) {
			GuiUtils.showException(this,xx);
		}
	}
	public void dialog(String arg) throws Exception {
			myTuser="*";
			// For any argument other than "all" the filter boxes are hidden, leaving the current
			// host and today-only defaults in effect.
			if (!arg.equals("all")) {
				jCheckHost.setVisible(false);
				jCheckToday.setVisible(false);
			} 
			// "my" restricts the report to the logged-in user; every other argument keeps "*".
			if (arg.equals("my"))
				myTuser=Helper.singleton().currentUserBean.getLoginId();
			load(1);
			setVisible(true);
	}
	private void load(int i) throws Exception {
		curRtype=i;
		// "*" selects all hosts when the box is off; print repeats this choice so it matches what
		// is displayed.
		String tmpHost=(curIsHost)? Helper.singleton().zenvirixCfg.getHostName():"*";

		String tmp="";
		if (curRtype==0) {
			tmp=CashingSubtot.computeSum(tmpHost,myTuser,curIsToday);
		} else {
			tmp=CashingSubqt.computeSumqt(tmpHost,myTuser,curIsToday);
		}			
		// The HTML string returned by the summary call replaces the pane content in full.
		htmlPane.setText(tmp);
	}
	void print() throws Exception {
		String tmpHost=(curIsHost)? Helper.singleton().zenvirixCfg.getHostName():"*";
		if (curRtype==0) {
			CashingSubtot.printSum(tmpHost,myTuser,curIsToday);
		} else {
			CashingSubqt.printSumqt(tmpHost,myTuser,curIsToday);
		}			
	}	
}
