/*
 * Runs a modal keypad calculator in which the upper field holds an arithmetic expression and the
 * lower, disabled field shows its value. Each keypad button made by mkButton is recorded in
 * butHash with the character it enters; actionPerformed looks that character up and hands it to
 * jTextCalc_add, which appends it, evaluates the whole text with arithmetic_calculator and writes
 * "= result". A document listener runs the same evaluation after typed edits, so the result
 * follows every change. Escape and Enter both click the cancel button, which only hides the
 * dialog, so one instance can be shown again.
 */
package zenvirix.gui;

import zenvirix.util.GuiUtils;
import zenvirix.util.I18n;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.HashMap;
import java.util.StringTokenizer;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.border.TitledBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.anon.JRoundButton;

public final class CalculatorDialog extends JDialog implements ActionListener {
	private static Logger log = Logger.getLogger(CalculatorDialog.class.getName());
	/**
	 * jTextSold is disabled so it only displays the computed value and the user cannot edit it.
	 */
	JTextField jTextSold, jTextCalc;
	JRoundButton jButtonCancel;
	/**
	 * Keypad button to the character it enters; actionPerformed relies on every keypad button
	 * having an entry here.
	 */
	private HashMap<JButton,Character> butHash = new HashMap<JButton,Character>();

	public CalculatorDialog(JFrame jf) {
		super(jf, true);
		build();
		setLocationRelativeTo(jf);	
	}
	private void build() {
		setTitle(I18n.s("Calcolatrice"));
		setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
        getContentPane().setLayout(new BorderLayout());
		getContentPane().add(buildOpt(), BorderLayout.CENTER);
		getContentPane().add(buildButtons(), BorderLayout.LINE_END);
		// With cancel as the default button, Enter closes the dialog instead of evaluating
		// anything.
		getRootPane().setDefaultButton(jButtonCancel);
		KeyStroke ks = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
		getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(ks, "escape");
		getRootPane().getActionMap().put("escape", new AbstractAction(){
			public void actionPerformed(ActionEvent e) {
				jButtonCancel.doClick();		
			}
		});
	}	
	private JPanel buildOpt(){
		JPanel jp=new JPanel();
		jp.setLayout(new GridBagLayout());
		jp.setBorder(new TitledBorder(I18n.s("Calcola")));
		GridBagConstraints c=new GridBagConstraints();
		c.anchor=GridBagConstraints.LINE_START;
		// REMAINDER makes each added component end its row, so the expression field, the result
		// field, the spacer label and the keypad stack vertically.
		c.gridwidth=GridBagConstraints.REMAINDER;
		c.insets=new Insets(2,2,2,2);
		
		jTextCalc=new JTextField(30);
		// recompute the result on every edit of the expression
		jTextCalc.getDocument().addDocumentListener(new DocumentListener(){
			public void changedUpdate(DocumentEvent e) {
				// '=' asks jTextCalc_add to evaluate without appending, so the listener never
				// calls setText itself and cannot re-trigger itself.
				jTextCalc_add('=');
			}

			public void insertUpdate(DocumentEvent e) {
				jTextCalc_add('=');
			}

			public void removeUpdate(DocumentEvent e) {
				jTextCalc_add('=');
			}
		});
		jp.add(jTextCalc,c);
		jTextSold=new JTextField(30);
		jTextSold.setEnabled(false);
		jp.add(jTextSold,c);
		jp.add(new JLabel(""),c);

		
		{    // NUMBERS
			jp.add(build09(),c);		
		}

		return jp;
	}
	/**
	 * Builds the keypad as four rows stacked on the page axis, with three digit-type keys and one
	 * operator key per row.
	 */
	private JPanel build09(){
		JPanel jp=new JPanel();
		jp.setLayout(new BoxLayout(jp,BoxLayout.PAGE_AXIS));
		{
			JPanel jpRow=new JPanel();
			jpRow.add(mkButton("7", true,'7'));
			jpRow.add(mkButton("8", true,'8'));
			jpRow.add(mkButton("9",true,'9'));
			jpRow.add(mkButton("/", true,'/'));
			jp.add(jpRow);
		}
		{
			JPanel jpRow=new JPanel();
			jpRow.add(mkButton("4", true,'4'));
			jpRow.add(mkButton("5",true,'5'));
			jpRow.add(mkButton("6",true,'6'));
			jpRow.add(mkButton("*", true,'*'));

			jp.add(jpRow);
		}
		{
			JPanel jpRow=new JPanel();
			jpRow.add(mkButton("1", true,'1'));
			jpRow.add(mkButton("2",true,'2'));
			jpRow.add(mkButton("3",true,'3'));
			jpRow.add(mkButton("-", true,'-'));

			jp.add(jpRow);
		}
		{
			JPanel jpRow=new JPanel();
			jpRow.add(mkButton("0", true,'0'));
			jpRow.add(mkButton(",",true,','));
			// 'C' is the only key built with kind false, so it alone gets the red colour;
			// actionPerformed treats it as clear rather than as text.
			jpRow.add(mkButton("C",false,'C'));
			jpRow.add(mkButton("+", true,'+'));
			jp.add(jpRow);
		}
		return jp;
	}
	private JPanel buildButtons(){
		JPanel jp=new JPanel();
		jp.setLayout(new BoxLayout(jp,BoxLayout.PAGE_AXIS));

		jp.add(new JLabel(" "));

		jButtonCancel = new JRoundButton(I18n.s("Cancel"),null,1);
		jButtonCancel.setButColor(ColorHelper.BGTOOL);
		jButtonCancel.setToolTipText(I18n.s("escape"));
		jButtonCancel.addActionListener(this);
		jp.add(jButtonCancel);
		return jp;
	}
	private JRoundButton mkButton(String s,boolean kind,char ch){
		JRoundButton jb=new JRoundButton(s,null,SwingConstants.RIGHT);
		if(kind)
			jb.setButColor(ColorHelper.BGDEFAULT);
		else
			jb.setButColor(ColorHelper.BGRED);
		jb.addActionListener(this);
		butHash.put(jb, ch);
		return jb;
	}

	/**
	 * Seeds the expression from cents, e.g. 1250 becomes 12.5 and shows "12.5", then blocks in
	 * setVisible because the dialog is modal, until it is hidden.
	 */
	public double dialog_calc(int startCents) throws Exception {
		jTextCalc.setText("" + startCents / 100.0);
		jTextCalc_add('=');
		jTextCalc.grabFocus();
		pack();
		setVisible(true);
		return 0.0;
	}
	public void actionPerformed(ActionEvent ev) {
		try {
			// Cancel is checked before the keypad lookup because it is not registered in butHash.
			if (ev.getSource().equals(jButtonCancel)) {
				setVisible(false);
				return;
			}
			if(ev.getSource() instanceof JButton){
				JButton jb=(JButton)ev.getSource();
				char ch=butHash.get(jb).charValue();
				switch(ch){
				case 'C':
					// Clearing leaves an empty expression, which evaluates to 0.0 because it has
					// no tokens.
					jTextCalc.setText("");
					jTextCalc_add('=');
					break;
				default:
					jTextCalc_add(ch);
				}
			}
		} catch (Exception xx) {
			GuiUtils.showException(this, xx);
		}
	}
	/**
	 * Any character other than '=' is appended first; that setText also fires the document
	 * listener, which evaluates the same text, so the result field is written with the same value
	 * more than once.
	 */
	private void jTextCalc_add(char ch) {
		if (ch != '=')
			jTextCalc.setText(jTextCalc.getText() + ch);
		String tmp = jTextCalc.getText();
		// The keypad enters ',' as the decimal mark, so commas become dots for parseDouble:
		// "1,5+2" is evaluated as "1.5+2" = 3.5.
		double d = arithmetic_calculator(tmp.replaceAll(",", "."));
		log.info("compute " + tmp + " = " + d);
		jTextSold.setText("= " + d);
	}
	/**
	 * Evaluates strictly left to right with no operator precedence: "2+3*4" gives 2, then 2+3 = 5,
	 * then 5*4 = 20. A leading "-" works because ret starts at 0, so "-5" yields 0-5 = -5.
	 */
	static double arithmetic_calculator(String in) {
		// Passing true returns the delimiters as tokens of their own, so operators arrive
		// separately from the numbers around them.
		StringTokenizer st = new StringTokenizer(in, "+*/-", true);
		double ret = 0.0;
		String lastOp = null;
		while (st.hasMoreTokens()) {
			String tok = st.nextToken().trim();
			double f;
			try {
				f = Double.parseDouble(tok);
				// The first number replaces ret instead of being combined with the starting 0.
				if (lastOp == null) {
					ret = f;
					continue;
				}
				if (lastOp.equals("+")) {
					ret += f;
					continue;
				}
				if (lastOp.equals("-")) {
					ret -= f;
					continue;
				}
				if (lastOp.equals("*")) {
					ret *= f;
					continue;
				}
				if (lastOp.equals("/")) {
					// Division follows double arithmetic, so "1/0" yields Infinity and "0/0"
					// yields NaN rather than throwing.
					ret /= f;
					continue;
				}
			} catch (Exception xx) {
				// not a number: remember it as the pending operator
				lastOp = tok;
			}
		}
		// Only the last operator before a number is applied: in "2*-3" the "-" replaces the "*",
		// giving 2-3 = -1.
		return ret;
	}

}
