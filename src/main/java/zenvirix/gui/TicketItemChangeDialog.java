/*
 * Shows a modal editor for one line of the shared ticket, selected by index: load copies the
 * line's quantity, description and price into text fields, and save writes the edited values back
 * to the same line. Quantity is changed through the +, − and Z buttons, and price through an
 * on-screen keypad. Every price edit is re-evaluated by arithmetic_calculator, and the result is
 * shown in a read-only field. That read-only field, not the typed expression, is what save stores.
 * All button clicks go to one actionPerformed, which looks up the button's character in butHash
 * and acts on it.
 */
package zenvirix.gui;

import zenvirix.biz.TicketOne;
import zenvirix.dao.TicketItemBean;
import zenvirix.util.CentInteger;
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
import javax.swing.border.TitledBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.anon.JRoundButton;

public final class TicketItemChangeDialog 
extends JDialog 
implements ActionListener {

	/**
	 * Receives one info line for each price evaluation, holding the expression and its result.
	 */
	private static Logger log = Logger.getLogger(TicketItemChangeDialog.class.getName());

	JTextField jTextQt;

	JTextField jTextDesc;
	
	/**
	 * Disabled field that always holds "= " followed by the evaluated price; save reads it after
	 * skipping that two-character prefix.
	 */
	JTextField  jTextSold;
	JTextField  jTextCalc;


	JRoundButton jButtonOk;
	JRoundButton jButtonCancel;

	/**
	 * Maps each keypad and quantity button to the character it stands for; mkButton fills it, and
	 * actionPerformed reads it to decide what the click does.
	 */
	private HashMap<JButton, Character> butHash  = new HashMap<JButton, Character> ();

	/**
	 * Row index into TicketOne; dialog sets it before load and save use it.
	 */
	int ticketIdx = 0;
	
	public TicketItemChangeDialog(JFrame aFrame)  {
		super(aFrame, true);
		build();

		setLocationRelativeTo(aFrame);

	}

	/**
	 * Escape is bound window-wide to a click on Cancel, so it follows the same path as pressing
	 * the button, and Enter activates Ok as the default button.
	 */
	private void build() {
		this.setTitle(I18n.s("Modifica scontrino"));
		setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);

		getContentPane().setLayout (new BorderLayout());

		getContentPane().add(buildOpt(), BorderLayout.CENTER);
		getContentPane().add(buildButtons(), BorderLayout.LINE_END);

		getRootPane().setDefaultButton( jButtonOk );
		getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
		.put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "escape");
		getRootPane().getActionMap().put("escape", new AbstractAction() {
			public void actionPerformed(ActionEvent actionEvent) {
				jButtonCancel.doClick();
			}});

	}

	
	

	private JPanel buildOpt() {
		JPanel pan = new JPanel();
		pan.setLayout(new GridBagLayout());
		pan.setBorder(new TitledBorder(I18n.s("Modifica riga")));
		GridBagConstraints cns = new GridBagConstraints();
		cns.anchor = GridBagConstraints.LINE_START;
		cns.gridwidth =  GridBagConstraints.REMAINDER;
		cns.insets = new Insets(2, 2, 2, 2);

		pan.add(new JLabel(I18n.s("Qt")), cns);
		jTextQt = new JTextField(32);
		jTextQt.addFocusListener(FocusSelectAllAdapter.singleton);
		pan.add(jTextQt, cns);
		
		pan.add(new JLabel(""), cns);
		pan.add(buildPlusMinus(), cns);
		
		pan.add(new JLabel(I18n.s("Description")), cns);
		jTextDesc = new JTextField(32);
		jTextDesc.addFocusListener(FocusSelectAllAdapter.singleton);
		pan.add(jTextDesc, cns);

		
		pan.add(new JLabel(I18n.s("Price")), cns);
		jTextCalc = new JTextField(32);
		jTextCalc.addFocusListener(FocusSelectAllAdapter.singleton);
		// Any edit to the price field, typed or set in code, re-evaluates it with '=', which adds
		// no character and only refreshes jTextSold.
		DocumentListener docListener = new DocumentListener () {
			public void  changedUpdate(final DocumentEvent e) {
				jTextCalc_add('=');
			}
			public void  insertUpdate(final DocumentEvent e) {
				jTextCalc_add('=');				
			}
			public void  removeUpdate(final DocumentEvent e) {						
				jTextCalc_add('=');				
			}
		};
		jTextCalc.getDocument().addDocumentListener (docListener);
		pan.add(jTextCalc, cns);
		
		jTextSold = new JTextField(32);
		jTextSold.setEnabled(false);
		pan.add(jTextSold, cns);

		pan.add(new JLabel(""), cns);
		pan.add(build09(), cns);

		return pan;
	}

	/**
	 * The characters '^' and 'v' stand for +1 and −1 on quantity, and 'Z' for zeroing, so they do
	 * not clash with the keypad's '+' and '-' operator characters.
	 */
	private JPanel buildPlusMinus() {
		JPanel pan = new JPanel();
		pan.add(mkButton("+", true, '^'));
		pan.add(mkButton("-", true, 'v'));
		pan.add(mkButton("Z", false, 'Z'));
		return pan;
	}

	private JPanel build09() {
		JPanel pan = new JPanel();
		pan.setLayout(new BoxLayout(pan, BoxLayout.PAGE_AXIS));
		JPanel row = null;
		
		row = new JPanel();
		row.add(mkButton("7", true, '7'));
		row.add(mkButton("8", true, '8'));
		row.add(mkButton("9", true, '9'));
		row.add(mkButton("/", true, '/'));
		pan.add(row);
		row = new JPanel();
		row.add(mkButton("4", true, '4'));
		row.add(mkButton("5", true, '5'));
		row.add(mkButton("6", true, '6'));
		row.add(mkButton("*", true, '*'));
		pan.add(row);
		row = new JPanel();
		row.add(mkButton("1", true, '1'));
		row.add(mkButton("2", true, '2'));
		row.add(mkButton("3", true, '3'));
		row.add(mkButton("-", true, '-'));
		pan.add(row);		
		row = new JPanel();
		row.add(mkButton("0", true, '0'));
		row.add(mkButton(",", true, ','));
		row.add(mkButton("C", false, 'C'));
		row.add(mkButton("+", true, '+'));
		pan.add(row);
		return pan;
	}

	
	private JPanel buildButtons()
	{
		JPanel pan = new JPanel();
		pan.setLayout(new BoxLayout(pan, BoxLayout.PAGE_AXIS));
		pan.add(new JLabel(" "));
		jButtonOk = new JRoundButton(I18n.s("Ok"), null, JButton.TOP);
		jButtonOk.setButColor(ColorHelper.BGDEFAULT);			
		jButtonOk.addActionListener(this);
		pan.add(jButtonOk);
		pan.add(new JLabel(" "));
		jButtonCancel = new JRoundButton(I18n.s("Cancel"), null, JButton.TOP);
		jButtonCancel.setButColor(ColorHelper.BGTOOL);
		jButtonCancel.setToolTipText(I18n.s("escape"));
		jButtonCancel.addActionListener(this);
		pan.add(jButtonCancel);
		return pan;    

	}


	/**
	 * Registers the button both as an action source and in butHash; a disabled-looking colour is
	 * only a colour, because every button still fires.
	 */
	private JRoundButton mkButton(String desc, boolean btnEnabled, char ch) {
    	JRoundButton btn = new JRoundButton(desc, null, JButton.RIGHT);
    	if(btnEnabled) {
    		btn.setButColor(ColorHelper.BGDEFAULT);			
    	}else {
    		btn.setButColor(ColorHelper.BGRED);
    	}
  		btn.addActionListener(this);
  		butHash.put(btn, ch);
		return btn;    
    }


	/**
	 * Cancel only hides the dialog, so nothing is written back. Z sets quantity to 0 and saves at
	 * once, and save then removes the line. Any failure, including from save, is shown to the user
	 * instead of propagating.
	 */
	public void actionPerformed(ActionEvent event) {

		try {
			
			if(event.getSource().equals(jButtonCancel)) {
				this.setVisible(false);
			}

			else if(event.getSource().equals(jButtonOk)) {
				save();
				this.setVisible(false);				
			}

			
			else if(event.getSource() instanceof JButton){
				JButton btn = (JButton) event.getSource();			
				char ch = butHash.get(btn);
				switch(ch) {
					case 'Z':
						jTextQt_add(0);
						save();
						this.setVisible(false);
						break;
					case '^':
						jTextQt_add(+1);
						break;
					case 'v':
						jTextQt_add(-1);
						break;
					// Clearing goes through '=' so the shown result is recomputed from empty text,
					// which evaluates to 0.0.
					case 'C':
						jTextCalc.setText("");
						jTextCalc_add('=');						
						break;
					default:
						jTextCalc_add(ch);
						break;
				}
			}



		}catch(Exception eee) {
			GuiUtils.showException(this, eee);
		}

	}

	/**
	 * An unparseable quantity counts as 0, inc 0 resets it, and the result never goes below 0. For
	 * example, "1" with −1 gives 0, and a second −1 still gives 0.
	 */
	private void jTextQt_add(int inc) {		
		int qt = 0;		
		try {
			qt =  Integer.parseInt(jTextQt.getText());
		}catch(Exception eee){
			qt = 0;
		}
		if( inc == 0 ){
			qt = 0;
		}else {
			qt +=  inc;
		}
		if(qt < 0) {
			qt=0;
		}
		jTextQt.setText(""+qt);

	}
	
	/**
	 * A decimal comma is turned into a point before evaluating, so "1,5*2" is evaluated as
	 * "1.5*2", which gives 3.0.
	 */
	private void jTextCalc_add(char ch) {		
		if (ch!='=') {
			jTextCalc.setText(jTextCalc.getText() + ch);
		}
		String txt = jTextCalc.getText();
		double dd = arithmetic_calculator( txt.replaceAll(",", "."));
		
		log.info("compute "+txt+" = "+dd);
		
		jTextSold.setText ("= "+dd);
		
	}	

	/**
	 * Blocks until the dialog is hidden, because the dialog is modal; ticketIdx must be set before
	 * load runs.
	 */
	public void dialog(final int ticketIdx) throws Exception
	{	
		this.ticketIdx = ticketIdx;
		load();
		pack();
		setVisible(true);
	}

	private void load() throws Exception {
		TicketItemBean itemBean = TicketOne.singleton().ticketItem(ticketIdx);
		
		jTextQt.setText(""+itemBean.getItemQt());

		// The article description and the modifier are joined with one space; save reverses this
		// by stripping the article description as a prefix.
		String item_desc = itemBean.getItemArtDesc();
		String modi_desc = itemBean.getModifierDesc();		
		if( modi_desc != null && !modi_desc.equals("") ) {
			item_desc = item_desc + " " + modi_desc;
		}
		jTextDesc.setText(item_desc);

		jTextCalc.setText( CentInteger.toString(itemBean.getsold_price(), false ));
		
		jTextSold.setText("= "+jTextCalc.getText());
		
		jTextQt.grabFocus();
	}

	
	/**
	 * A quantity of 0, or one that does not parse, removes the line and skips every other field.
	 * Otherwise listeners are notified once, after all fields are set.
	 */
	private void save() throws Exception {
		
		TicketItemBean itemBean = TicketOne.singleton().ticketItem(ticketIdx);
		
		int qt = 0;
		try {
			qt = Integer.parseInt(jTextQt.getText());
		}catch(Exception eee) {
			qt=0;
		}
		if ( qt <=0 ) {
			TicketOne.singleton().removeItemAtIndex(ticketIdx);
			return;
		} 
		itemBean.setItemQt(qt);
		
		String now_desc = jTextDesc.getText();
		String modi_desc = null;
		// With article "Pizza" and field text "Pizza extra", the modifier becomes "extra". If the
		// prefix was edited away, the whole text becomes the modifier.
		if( now_desc.startsWith(itemBean.getItemArtDesc())) {
			modi_desc = now_desc.substring(itemBean.getItemArtDesc().length()).trim();
		}else{
			modi_desc = now_desc;
		}
		if( modi_desc==null || modi_desc.equals("") ) {
			itemBean.setModifierDesc(null);
		}else{
			itemBean.setModifierDesc(modi_desc);
		}
		
		itemBean.setsold_price(CentInteger.parseInt(jTextSold.getText().substring(2)));
		
		TicketOne.singleton().fireListeners(false);
		
	}
	
	/**
	 * Any token that does not parse as a number becomes the pending operator. For example, "-5"
	 * reads "-" and then 5, giving 0−5 = −5, and "2+3*4" gives (2+3)*4 = 20.
	 */
	static double arithmetic_calculator( String expr )
	{
	    StringTokenizer st = new StringTokenizer( expr, "+*/-", true );
	    double accumulator = 0.0;
	    /* holds the last operator read; null until one has been seen.
	       Operators are applied strictly left to right. */
	    String token_or_delim = null;
	    while ( st.hasMoreTokens() ) {
	        String token = st.nextToken();
	        token = token.trim();
	        double token_value = 0;	 
	        try {
	        	token_value =  Double.parseDouble( token );
	        }catch(Exception eee) {
	        	token_or_delim = token;
	        	continue;
	        }        
	        if ( token_or_delim == null )
	            accumulator = token_value;
	        else if ( token_or_delim.equals("+") )
	            accumulator += token_value;
	        else if ( token_or_delim.equals("-") )
	            accumulator -= token_value;
	        else if ( token_or_delim.equals("*") )
	            accumulator *= token_value;
	        else if ( token_or_delim.equals("/") )
	            accumulator /= token_value;
	        
	    }
	    return accumulator;
	}

}
