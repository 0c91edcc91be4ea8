/*
 * Provides a Swing cashier panel for building the current ticket. It shows the ticket items in a
 * table, takes input from a command line, offers a list of modifiers or search matches, and
 * computes the change due. The panel registers with the TicketOne singleton, and each dataChanged
 * callback refreshes the table, the total, the change fields and the modifier list. Key releases
 * on the command line are parsed on every keystroke by evalCommandLine, and Enter or a double
 * click goes to evalListComplition, which adds items, adds modifiers or prints. Arrow keys move
 * focus between the table, the command line and the list, and the prev* fields record the
 * selection needed to detect when an arrow key hits a list edge.
 */
package zenvirix.gui;

import zenvirix.biz.BizListener;
import zenvirix.biz.TicketOne;
import zenvirix.dao.ArticleBean;
import zenvirix.dao.ArticleCache;
import zenvirix.dao.TicketItemBean;
import zenvirix.util.CentInteger;
import zenvirix.util.GuiUtils;
import zenvirix.util.Helper;
import zenvirix.util.I18n;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.border.TitledBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.table.TableColumnModel;

import org.anon.JRoundButton;

final public class TicketPanel2 extends JPanel implements BizListener,KeyListener,ActionListener {

	private static Logger log = Logger.getLogger(TicketPanel2.class.getName());

	JTable						jTableItems;
	JScrollPane					jScrollItems;
	/**
	 * One list is shared by two models: modifierListModel by default and complitionListModel after
	 * a text filter. evalListComplition chooses its behaviour by which model is installed, and
	 * gotoCommandLine restores the modifier model.
	 */
	JList						jListComplition;
	JTextField					jTextCommandLine;
	ComplitionListModel			complitionListModel;
	ModifierListModel			modifierListModel;

	JButton						jButtonPrintQuick;
	JButton						jButtonPrintOne;	
	JButton						jButtonPrintOpt;
	JButton						jButtonCut;

	private JTextField			jTextTotal;
	private JRoundButton		jButtonCalc;
	private JRoundButton		jButtonSearch;

	JTextField					jTextRest5;
	JTextField					jTextRest10;
	JTextField					jTextRest20;
	JTextField					jTextRest50;

	JTextField					jTextGave5;
	JTextField					jTextGave10;
	JTextField					jTextGave20;
	JTextField					jTextGave50;
	
	/**
	 * Holds the ticket total taken from TicketOne in dataChanged; evalRest subtracts it from each
	 * amount given.
	 */
	int 						total = 0;
	/**
	 * Each selection index is stored on key press and compared on key release. An unchanged index
	 * after an arrow key means the selection was already at the list edge, so focus returns to the
	 * command line.
	 */
	int 						prevListItems = -1;
	int 						prevListComplition = -1;
	private Pattern 			accPattern;
	private Pattern 			complPattern;
	private Pattern 			plusPattern;
	/**
	 * These patterns are compiled lazily on first use and shared by all instances of the panel.
	 */
	private static Pattern 		reg_qt = null;
	private static Pattern 		reg_inp_ean13 = null;
	
	
	/**
	 * Created on the first item change and reused after that.
	 */
	TicketItemChangeDialog ticketItemChangeDialog = null;
	
	public TicketPanel2() throws Exception {
		// The panel is built before it registers as a listener, so a dataChanged callback never
		// reaches components that don't exist yet.
		_build();
		TicketOne.singleton().addListener(this);
	}
	
	private void _build() throws Exception {
		
		this.setLayout(new GridBagLayout());
		this.setFocusCycleRoot(true);
		
		
		GridBagConstraints cs0 = new GridBagConstraints();
		cs0.gridwidth = GridBagConstraints.REMAINDER;
		cs0.weighty = 1.0;
		cs0.fill = GridBagConstraints.BOTH;
		GridBagConstraints cs1 = new GridBagConstraints();
		cs1.gridwidth = GridBagConstraints.REMAINDER;
		cs1.fill = GridBagConstraints.BOTH;
		GridBagConstraints cs2 = new GridBagConstraints();
		GridBagConstraints cs3 = new GridBagConstraints();
		cs3.gridwidth = GridBagConstraints.REMAINDER;
		GridBagConstraints cs4 = new GridBagConstraints();
		cs4.fill = GridBagConstraints.HORIZONTAL;
		cs4.weightx = 1.0;
				
		
		this.add(buildToolBar(),cs1);
		
		jTableItems = new JTable(new TicketListModel());
		// The percentage scales the table, with a default of 100. At 100 and a 12pt base font, the
		// font becomes 15.6 and the row height (int)(1.6*15.6) = 24.
		int jtabp = Helper.singleton().zenvirixCfg.intRegProperty("gui.sconitems.dimpix",100);
		Font f0 = jTableItems.getFont();
		Font f1 = f0.deriveFont((1.3f * jtabp / 100f) * f0.getSize());
		jTableItems.setFont(f1);
		jTableItems.setRowHeight((int)((1.6f * jtabp / 100f) * f1.getSize()));
		TableColumnModel tcm = jTableItems.getColumnModel();
		int w = 0;
		// Each column's preferred width comes from the model, and the sum w sizes the scroll pane
		// with 40 extra pixels.
		for (int a=0; a<jTableItems.getModel().getColumnCount(); a++) {
			tcm.getColumn(a).setPreferredWidth(((TicketListModel)jTableItems.getModel()).getColumnWidth(a));
			w += ((TicketListModel)jTableItems.getModel()).getColumnWidth(a); 
		}
		jTableItems.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		jTableItems.setName("jTableItems");
		// Unbinding Enter stops JTable's default move to the next row, so keyPressed can use Enter
		// to open the item change dialog.
		jTableItems.getInputMap(JTable.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER,0), "none");
		jTableItems.addKeyListener(this);
		jTableItems.addMouseListener(new MouseAdapter() {			public void mouseClicked(MouseEvent e) {
				try {
					// Only clicks on the first three columns open the change dialog.
					if(jTableItems.columnAtPoint(e.getPoint()) < 3) {
						changeOneSelectedItem();
						showModifiers();
					}
				}catch (Exception e1) {
					GuiUtils.showException(null,e1);
				}
			}
		});
		
		this.jScrollItems = new JScrollPane(jTableItems);
	    jScrollItems.setPreferredSize(new Dimension(w+40,80));
	    jScrollItems.setMinimumSize(new Dimension(w+40,80));
		this.add(jScrollItems,cs0);

		this.add(new JLabel(new ImageIcon(this.getClass().getClassLoader().getResource("img/keyup.png"))),cs2);
		
		jTextCommandLine = new JTextField(10);
		jTextCommandLine.addFocusListener(FocusSelectAllAdapter.singleton);
		jTextCommandLine.setName("jTextCommandLine");
		jTextCommandLine.addKeyListener(this);
		jTextCommandLine.setToolTipText("<html>Riga di comando:<br>[qt]acceleratore  (eg: 9w)<br>[qt] testo  (eg: 2 pizza)<br>[qt] codice (eg: 3 201)<br>+ - del  aggiusta<br>up down  posiziona<br>invio  stampa<br>barcode ean13");
		this.add(jTextCommandLine,cs4);

		this.add(new JLabel(new ImageIcon(this.getClass().getClassLoader().getResource("img/keydown.png"))),cs2);

		// The empty REMAINDER label ends the row, so the list starts on a new row below the
		// command line.
		this.add(new JLabel(""), cs3);
		
		complitionListModel = new ComplitionListModel();
		modifierListModel = new ModifierListModel();
		jListComplition = new JList(modifierListModel);
		jListComplition.setVisibleRowCount(5);
		jListComplition.addKeyListener(this);
		JScrollPane sp = new JScrollPane(jListComplition);
		sp.setMinimumSize(new Dimension(100,50));
		this.add(sp, cs1);
		jListComplition.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				// A single click only selects an entry; a double click acts like Enter.
				if(e.getClickCount()<2)
					return;
				evalListComplition();
			};
		});
		
		this.add(buildSummary(),cs1);

	}
	
	private JPanel buildToolBar()  throws Exception {
		JPanel jp = new JPanel();
		jp.setLayout(new FlowLayout(FlowLayout.LEADING));
		jButtonPrintQuick = new JRoundButton(I18n.s("STAMPA"),"F10",1);
		((JRoundButton)jButtonPrintQuick).setButColor(ColorHelper.BGDEFAULT);
		jButtonPrintQuick.addActionListener(this);
		jp.add(jButtonPrintQuick);
		
		jButtonPrintOne = new JRoundButton(I18n.s("UNO"),"c F9",4);  
		((JRoundButton)jButtonPrintOne).setButColor(ColorHelper.BGTOOL);
		jButtonPrintOne.addActionListener(this);
		jp.add(jButtonPrintOne);
		// The one-copy print button appears only when print.quick is set, the same flag that makes
		// the main print button print directly.
		if(!Helper.singleton().zenvirixCfg.isRegProperty("print.quick"))
			jButtonPrintOne.setVisible(false);
		
		jButtonPrintOpt = new JRoundButton(I18n.s("OPZ"),"F9",4);  
		((JRoundButton)jButtonPrintOpt).setButColor(ColorHelper.BGTOOL);
		jButtonPrintOpt.addActionListener(this);
		jp.add(jButtonPrintOpt);
		
		jButtonCut = new JRoundButton(I18n.s("TOGLIE"),I18n.s("DEL"),1);  
		((JRoundButton)jButtonCut).setButColor(ColorHelper.BGRED);
		jButtonCut.addActionListener(this);  
		jp.add(jButtonCut);  
		
		jButtonSearch = new JRoundButton(I18n.s("MY"),"F3",4);  
		jButtonSearch.setButColor(ColorHelper.BGTOOL);
		jButtonSearch.addActionListener(this);  
		jp.add(jButtonSearch);  

		return jp;
	}
	
	private JPanel buildSummary() {
		
		JPanel jp1 = new JPanel();
		jp1.setLayout(new GridBagLayout());
		jp1.setBorder(new TitledBorder(I18n.s("Money")));
		
		GridBagConstraints cs1 = new GridBagConstraints();
		cs1.anchor = GridBagConstraints.LINE_START;
		cs1.insets = new Insets(2,2,2,2);
		
		GridBagConstraints cs2 = new GridBagConstraints();
		cs2.gridwidth = GridBagConstraints.REMAINDER;
		cs2.insets = new Insets(2,2,2,2);
		cs2.fill = GridBagConstraints.BOTH;
		cs2.weightx = 1.0;
		
		jp1.add(new JLabel(I18n.s("Total")), cs1);
		jTextTotal = new JTextField(8);
		jTextTotal.setEditable(false);
		jTextTotal.setText("0");
		jTextTotal.setHorizontalAlignment(SwingConstants.TRAILING);
		Font f0 = jTextTotal.getFont();
		Font f1 = f0.deriveFont(2f * f0.getSize());
		jTextTotal.setFont(f1);
		jp1.add(jTextTotal, cs2);

		jp1.add(buildGaving(), cs2);
		
		return jp1;
	}
	


	private JPanel buildGaving() {
	
		JPanel jp = new JPanel();
		jp.setLayout(new GridLayout(2,5));
		
		// One listener is shared by the editable given-amount fields, so any edit recomputes all
		// change fields at once.
		final DocumentListener dl = new DocumentListener() {
			public void changedUpdate(DocumentEvent e) {evalRest();}
			public void insertUpdate(DocumentEvent e) {	evalRest();}
			public void removeUpdate(DocumentEvent e) {	evalRest();}
		};
		
		jp.add(new JLabel(I18n.s("contanti")));
		
		jTextGave5 = new JTextField(6);
		// The text is set before the listener is attached, so building the panel does not trigger
		// evalRest.
		jTextGave5.setText("5");
		jTextGave5.setHorizontalAlignment(SwingConstants.TRAILING);
		jTextGave5.addFocusListener(FocusSelectAllAdapter.singleton);
		jTextGave5.getDocument().addDocumentListener(dl);
		jp.add(jTextGave5);
		jTextGave10 = new JTextField(6);
		jTextGave10.setText("10");
		jTextGave10.setHorizontalAlignment(SwingConstants.TRAILING);
		jTextGave10.addFocusListener(FocusSelectAllAdapter.singleton);
		jTextGave10.getDocument().addDocumentListener(dl);
		jp.add(jTextGave10);
		jTextGave20 = new JTextField(6);
		jTextGave20.setText("20");
		jTextGave20.setHorizontalAlignment(SwingConstants.TRAILING);
		jTextGave20.addFocusListener(FocusSelectAllAdapter.singleton);
		jTextGave20.getDocument().addDocumentListener(dl);
		jp.add(jTextGave20);
		
		jTextGave50 = new JTextField(6);
		jTextGave50.setText("50");
		jTextGave50.setHorizontalAlignment(SwingConstants.TRAILING);
		// evalRest fills this field, which is read-only and has no document listener, so its
		// setText does not call evalRest again.
		jTextGave50.setEditable(false);
		jp.add(jTextGave50);

		jp.add(new JLabel(I18n.s("resto")));
		jTextRest5 = new JTextField(8);
		jTextRest5.setHorizontalAlignment(SwingConstants.TRAILING);
		jTextRest5.setEditable(false);
		jp.add(jTextRest5);
		jTextRest10 = new JTextField(8);
		jTextRest10.setHorizontalAlignment(SwingConstants.TRAILING);
		jTextRest10.setEditable(false);
		jp.add(jTextRest10);
		jTextRest20 = new JTextField(8);
		jTextRest20.setHorizontalAlignment(SwingConstants.TRAILING);
		jTextRest20.setEditable(false);
		jp.add(jTextRest20);
		jTextRest50 = new JTextField(8);
		jTextRest50.setHorizontalAlignment(SwingConstants.TRAILING);
		jTextRest50.setEditable(false);
		jp.add(jTextRest50);

		JPanel jp_outer = new JPanel();
		jp_outer.add(jp);
		
		jButtonCalc = new JRoundButton(I18n.s("calc"),"c F4",4);  
		jButtonCalc.setButColor(ColorHelper.BGTOOL);
		jButtonCalc.addActionListener(this);  
		jp_outer.add(jButtonCalc);  

		return jp_outer;
	}
	
	 public void gotoCommandLine() throws Exception {
		// Clearing the selection first makes showModifiers fall back to the last ticket item.
		jTableItems.clearSelection();
		jTextCommandLine.setText("");
		jTextCommandLine.grabFocus();
		if(this.jListComplition.getModel() != modifierListModel) {
			this.jListComplition.setModel(modifierListModel);
		}
		this.showModifiers();
		this.jListComplition.clearSelection();
	}

	public void dataChanged(Object arg0) throws Exception {
	
		 log.fine("dataChanged");
		 // The selection is saved because update may reset it.
		 int selRow = jTableItems.getSelectedRow();
		 TicketListModel mod = ((TicketListModel)jTableItems.getModel());
		 mod.update();
		 // The row is reselected only if it still exists, for example not after the last row was
		 // removed.
		 if((selRow >= 0) && (selRow < mod.getRowCount())) {
			 jTableItems.addRowSelectionInterval(selRow, selRow);
		 }
		 if(mod.getRowCount() > 0) {
			 total = ((TicketOne)arg0).getTotal();
		 	 // With no selection, the view follows the newest item at the bottom. validate updates
		 	 // the scroll range to include the new rows, and the scroll model clamps MAX_VALUE to
		 	 // its maximum.
		 	 if(selRow == -1) {
		 		 this.jScrollItems.validate();
		 		 this.jScrollItems.getVerticalScrollBar().setValue(Integer.MAX_VALUE); 
		 	 }
		 }
		 this.jTextTotal.setText(CentInteger.toString(total,true));
		 this.evalRest();
		 this.showModifiers();
	}

	public void keyPressed(KeyEvent arg0) {
		try {
			if(arg0.getComponent() == jListComplition) {
				prevListComplition = jListComplition.getSelectedIndex();
			}else if(arg0.getComponent() == jTextCommandLine) {
				// Enter is handled and consumed on key press; keyReleased skips Enter so the text
				// is not filtered again.
				if(arg0.getKeyCode() == KeyEvent.VK_ENTER) {
					evalListComplition();
					arg0.consume();
				}else if((jTextCommandLine.getText().length() <= 1) && (arg0.getKeyCode() == KeyEvent.VK_DELETE)) {
					deleteSelectedItem();
					arg0.consume();
					gotoCommandLine();
				}
			}else if(arg0.getComponent() == jTableItems) {
				// Stored before the key moves the table selection; keyReleased compares against
				// it.
				prevListItems = jTableItems.getSelectedRow();
				if(arg0.getKeyCode() == KeyEvent.VK_DELETE) {
					deleteSelectedItem();
				}else if(arg0.getKeyChar() == '+') {
					plusOneSelectedItem();
				}else if(arg0.getKeyChar() == '-') {
					minusOneSelectedItem();
				}else if(arg0.getKeyCode() == KeyEvent.VK_ENTER) {
					changeOneSelectedItem();
					showModifiers();
				}

			}
		}catch (Exception e) {
			GuiUtils.showException(this, e);
		}
	}

	public void keyReleased(KeyEvent arg0) {
		try {
			 if(arg0.getComponent() == jTextCommandLine) {
				 // Up from the command line selects the last ticket row and moves focus to the
				 // table.
				 if(arg0.getKeyCode() == KeyEvent.VK_UP) {
					 int len = jTableItems.getModel().getRowCount();
					 if(len > 0) {
						 jTableItems.addRowSelectionInterval(len-1, len-1);
						 jTableItems.grabFocus();					
					}	
				 }else if(arg0.getKeyCode() == KeyEvent.VK_DOWN) {
					 this.jListComplition.grabFocus();
					 this.jListComplition.setSelectedIndex(0);
				 }else if(arg0.getKeyCode() != KeyEvent.VK_ENTER) {
					 // Every other key release reparses the whole text, so an accelerator letter
					 // acts as soon as it is typed.
					 evalCommandLine();
				 }
			 }else if(arg0.getComponent() == jListComplition) {
				 if(arg0.getKeyCode() == KeyEvent.VK_ENTER) {
					 evalListComplition();
				 }else if(arg0.getKeyCode() == KeyEvent.VK_UP) {
					 // If Up left the index unchanged, the list was already at its top.
					 if(jListComplition.getSelectedIndex() == prevListComplition) {
						 gotoCommandLine();
						 
					 }
				 }
			 }else if(arg0.getComponent() == jTableItems) {
				 if(arg0.getKeyCode() == KeyEvent.VK_DOWN) {
					 // If Down left the row unchanged, the table was already at its last row.
					 if(jTableItems.getSelectedRow() == prevListItems) {
						 gotoCommandLine();
					 }
				 }
			 }
		}catch (Exception e) {
			GuiUtils.showException(this, e);
		}
	}

	public void keyTyped(KeyEvent arg0) {
	}
	
	public void actionPerformed(ActionEvent ev) {
		try {
			
			if(ev.getSource().equals(jButtonPrintQuick)) {
				// With print.quick, one copy prints directly; otherwise the options dialog opens.
				if (Helper.singleton().zenvirixCfg.isRegProperty("print.quick"))
					MainFrame.the().printTicket(1,null);
				else
					MainFrame.the().printOptionsTicket();
				gotoCommandLine();
			}else if(ev.getSource().equals(jButtonPrintOne)) {
				MainFrame.the().printTicket(1,"ticket_unit.jssp");
				gotoCommandLine();
			}else if(ev.getSource().equals(jButtonPrintOpt)) {
				MainFrame.the().printOptionsTicket();
				gotoCommandLine();
			}else if(ev.getSource().equals(jButtonCut)) {
				this.deleteSelectedItem();
				jTableItems.clearSelection();
				gotoCommandLine();
			}else if(ev.getSource().equals(jButtonCalc)) {
				MainFrame.the().show_calculator_dialog();
			}else if(ev.getSource().equals(jButtonSearch)) {
				MainFrame.the().doSearchTicket();
			}
		}catch (Exception e) {
			GuiUtils.showException(this, e);
		}
	}	

	
	private void evalCommandLine() {
		try {
			String cmd = jTextCommandLine.getText();
			log.finer("doFilter cmd="+cmd);
			if("".equals(cmd)) { 
				return;
			}
			if(accPattern == null) {
				accPattern = Pattern.compile("^(\\d*)([a-z]).*",Pattern.CASE_INSENSITIVE);  
			}
			Matcher m = accPattern.matcher(cmd);  
			 // Example: "9w" gives quantity 9 and key w, and each article is added with the third
			 // flag false. A bare "w" adds quantity 1 with the third flag true. Any text after the
			 // letter is ignored.
			 if(m.matches()) {
				ArrayList <Integer>l = ArticleCache.singleton().findArticleByAccKey2(""+m.group(2));
				// Every article key returned gets the same quantity. A null result adds nothing,
				// but the text is still cleared.
				if(l != null) {
					String sqt = m.group(1);
					for(int a=0; a<l.size(); a++) {
						if((sqt == null) || (sqt.equals(""))) {
							TicketOne.singleton().addItem2(1, l.get(a), true, false);
						}else {
							TicketOne.singleton().addItem2(Integer.parseInt(sqt), l.get(a), false, false);
						}
					}
				} 
				jTextCommandLine.setText("");
				return;
			} 
			
			// filter complition. search art key is unknown 
			if(complPattern == null) {
				// At least one space must follow the optional digits, for example "2 pizza" or "
				// pizza", giving the filter "pizza". Text that starts with a letter and no space
				// hits the accelerator branch first.
				complPattern = Pattern.compile("^(\\d*) +(.*)");  
			}
			Matcher m2 = complPattern.matcher(cmd);  
			if(m2.matches()) {
				String flt = m2.group(2);
				complitionListModel.dofilter(flt);
				// Installing this model makes the next Enter add the chosen match instead of a
				// modifier.
				this.jListComplition.setModel(complitionListModel);	
				return;
			}

			boolean bPlusMinus = false;
			
			// A leading + or - changes the selected or last item by one. gotoCommandLine then
			// clears the text so the next key starts fresh.
			if(cmd.startsWith("+")) {
				plusOneSelectedItem();
				bPlusMinus = true;
			}
			if(cmd.startsWith("-")) {
				minusOneSelectedItem();
				bPlusMinus = true;
			}
			
			if(bPlusMinus) {
				gotoCommandLine();
				return;
			}
			
			// Other text, such as bare digits, is left in place until more keys arrive.
			log.fine("non-matching pattern cmd="+cmd);
		}catch (Exception e) {
			GuiUtils.showException(this, e);
		}
	}
	
	 void evalListComplition() {
		try {
			 if(this.jListComplition.getModel() == modifierListModel) {
				 // A selected modifier takes precedence over any command line text.
				 if(this.jListComplition.getSelectedIndex() >= 0) {
					 this.addModifier();
					 return;
				 }
				 if(reg_inp_ean13 == null) {
					 reg_inp_ean13 = Pattern.compile("^(\\d{13}).*");
				 }
				 String cmd = jTextCommandLine.getText();
				 Matcher m = reg_inp_ean13.matcher(cmd);
				 
				 // Thirteen leading digits are looked up as an EAN13 code, and a found article is
				 // added once; an unknown code adds nothing. Any other text, including an empty
				 // line, prints one ticket.
				 if(m.matches()) {
					 Integer artKey = ArticleCache.singleton().find_article_by_ean13(m.group(1));
					 if(artKey != null) {
					 	TicketOne.singleton().addItem2(1, artKey, true, true);
					 }
				 }else {
					 MainFrame.singleton().printTicket(1,null);
				 }
				 

				 gotoCommandLine();
				 return;
			 }
			 int nSel = jListComplition.getSelectedIndex();
			 // With no selection, the first match is used. An empty list returns and leaves the
			 // text and model as they are.
			 if(nSel < 0) {
				 if(jListComplition.getModel().getSize() <= 0)
					 return;
				 nSel = 0;
			 }
			 Integer artKey = ((ComplitionListModel)jListComplition.getModel()).getArtKeyFromIndex(nSel);
			 String cmd = jTextCommandLine.getText();
			 if(reg_qt == null) {
				 reg_qt = Pattern.compile("^(\\d*).*");
			 }
			 Matcher m = reg_qt.matcher(cmd);
			 String sqt = null;
			 // reg_qt matches any single-line text, and its group may be empty. For example, "3
			 // 201" gives quantity 3. A digit run too long for an int makes parseInt throw; the
			 // catch shows the error and nothing is added.
			 if(m.matches()) {
				 sqt = m.group(1);
			 }
			 if((sqt == null) || (sqt.equals(""))) {
				 TicketOne.singleton().addItem2(1, artKey, true, true);
			 }else {
				 TicketOne.singleton().addItem2(Integer.parseInt(sqt), artKey, false, true);
			 }

			 gotoCommandLine();
		}catch (Exception e) {
			GuiUtils.showException(this, e);
		}
	}
	 
	 

	 public void evalRest() {
		
		 try {
			 int gave = CentInteger.parseInt(jTextGave5.getText());
			 int rest5 = gave - total;

			 // A negative result, meaning the amount given is below the total, leaves the field
			 // blank.
			 if(rest5 >= 0) {
				 this.jTextRest5.setText(CentInteger.toString(rest5, true));
			 }else {
				 this.jTextRest5.setText("");
			 }

			 gave = CentInteger.parseInt(jTextGave10.getText());
			 int rest10 = gave - total;

			 if(rest10 >= 0) {
				 this.jTextRest10.setText(CentInteger.toString(rest10, true));
			 }else {
				 this.jTextRest10.setText("");
			 }

			 gave = CentInteger.parseInt(jTextGave20.getText());
			 int rest20 = gave - total;

			 if(rest20 >= 0) {
				 this.jTextRest20.setText(CentInteger.toString(rest20, true));
			 }else {
				 this.jTextRest20.setText("");
			 }

			 // The last column uses the smallest multiple of 100*50 strictly above total. Example:
			 // 7350 gives nMore50 1, gave 10000 and rest 2650. A total of exactly 5000 gives
			 // 10000, not 5000.
			 int nMore50 = (total / (100 * 50));
			 gave = (nMore50 + 1) * (100 * 50);
			 jTextGave50.setText(CentInteger.toString(gave, true));
			 // The value is parsed back from the formatted text, so the change matches the amount
			 // shown.
			 gave = CentInteger.parseInt(jTextGave50.getText());
			 int rest50 = gave - total;

			 if(rest50 >= 0) {
				 this.jTextRest50.setText(CentInteger.toString(rest50, true));
			 }else {
				 this.jTextRest50.setText("");
			 }
		 }catch (Exception e) {
			 GuiUtils.showException(this, e);
		 }
	 }
	
	 void deleteSelectedItem() {
		 try {
			 // This method and the four after it share one rule: they act on the selected row, or
			 // the last row if none is selected. The row index goes straight to TicketOne as the
			 // item index, so table rows must stay in ticket order.
			 int nSel = jTableItems.getSelectedRow();
			 if(nSel < 0) {
				 int len = jTableItems.getModel().getRowCount();
				 if(len <= 0) {
					 return;
				 }
				 nSel = len - 1;
			 }
			 TicketOne.singleton().removeItemAtIndex(nSel);
			 // Once the ticket is empty the table has no row to act on, so focus goes back to the
			 // command line.
			 if(jTableItems.getModel().getRowCount() == 0) {
				 jTextCommandLine.grabFocus();
			 }
		 }catch (Exception e) {
			GuiUtils.showException(this, e);
		}
	 }
	 
	 void plusOneSelectedItem() {
		 try {
			 int nSel = jTableItems.getSelectedRow();
			 if(nSel < 0) {
				 int len = jTableItems.getModel().getRowCount();
				 if(len <= 0) {
					 return;
				 }
				 nSel = len - 1;
			 }
			 TicketOne.singleton().incItemQt(nSel);
		 }catch (Exception e) {
			GuiUtils.showException(this, e);
		}
	 }

	 void minusOneSelectedItem() {
		 try {
			 int nSel = jTableItems.getSelectedRow();
			 if(nSel < 0) {
				 int len = jTableItems.getModel().getRowCount();
				 if(len <= 0) {
					 return;
				 }
				 nSel = len - 1;
			 }
			 TicketOne.singleton().decItemQt(nSel);
			 if(jTableItems.getModel().getRowCount() == 0) {
				 jTextCommandLine.grabFocus();
			 }
		 }catch (Exception e) {
			GuiUtils.showException(this, e);
		}
	 }

	 void changeOneSelectedItem() {
		 try {
			 int nSel = jTableItems.getSelectedRow();
			 if(nSel < 0) {
				 int len = jTableItems.getModel().getRowCount();
				 if(len <= 0) {
					 return;
				 }
				 nSel = len - 1;
			 }
			 if(ticketItemChangeDialog == null) {
				 ticketItemChangeDialog = new TicketItemChangeDialog(MainFrame.singleton());
			 }
			 ticketItemChangeDialog.dialog(nSel);
		 }catch (Exception e) {
			GuiUtils.showException(this, e);
		}
	 }
	 
	 void showModifiers() throws Exception {
		 int nSel = jTableItems.getSelectedRow();
		 if(nSel < 0) {
			 int len = jTableItems.getModel().getRowCount();
			 if(len <= 0) {
				 // When the ticket has no items, null is passed as the article key.
				 modifierListModel.dofilterByArtkey(null);
				 return;
			 }
			 nSel = len - 1;
		 }
		 TicketItemBean tib = TicketOne.singleton().ticketItem(nSel);
		 // If no item is found, the list keeps its current contents.
		 if(tib == null) return;
		 modifierListModel.dofilterByArtkey(tib.getItemArt());
		 
	 }
	 
	 void addModifier() throws Exception {
		 int nSel = jTableItems.getSelectedRow();
		 if(nSel < 0) {
			 int len = jTableItems.getModel().getRowCount();
			 if(len <= 0) {
				 return;
			 }
			 nSel = len - 1;
		 }
		 int msel = jListComplition.getSelectedIndex();
		 if(msel < 0) {
			 return;
		 }
		 // The cast expects the modifier model to be installed; evalListComplition only calls this
		 // method in that case.
		 Integer modArt = ((ModifierListModel)jListComplition.getModel()).getArtKeyFromIndex(msel);
		 ArticleBean ab = ArticleCache.singleton().articleData(modArt);
		 // The modifier article's short description and sell price are added to the target ticket
		 // item, and then the command line is reset.
		 TicketOne.singleton().addModifier(nSel, ab.getShortDesc(), ab.getsell_price());
		 gotoCommandLine();
	 }
	 
}
