/*
 * Modal dialog for editing operator accounts in a JTable backed by UserListModel, which loads
 * every user when it is built. The profile column edits through a combo of UserBean.PROFILE_LIST
 * names, and a footer explains what each profile may do. Ok saves through the model and closes
 * only if saving succeeds; Cancel or Escape closes without writing.
 */
package zenvirix.gui;

import zenvirix.dao.UserBean;
import zenvirix.util.GuiUtils;
import zenvirix.util.I18n;
import zenvirix.util.ZenvirixCfg;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.DefaultCellEditor;
import javax.swing.ImageIcon;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

public final class UserListDialog extends JDialog implements ActionListener {	
	private static Logger log= Logger.getLogger(UserListDialog.class.getName());
	JTable jTableUser;
	JButton jButtonOk;
	JButton jButtonCancel;
	/**
	 * @param parent
	 * @throws Exception
	 */
	public UserListDialog(JFrame parent) throws Exception {
		// Modal, so the caller waits until Ok or Cancel hides it.
		super(parent, true);
		build();
		// Packing after build() sizes the window from the table's preferred viewport of 600×360
		// plus the header, footer and buttons.
		this.pack();
		this.setLocationRelativeTo(parent);
	}
	private void build() throws Exception {
	    this.setTitle(I18n.s("Operators"));
	    this.setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
	    this.getContentPane().setLayout(new BorderLayout());
	    {
	        JPanel jPanelNorth = new JPanel();
	        jPanelNorth.setBackground(ZenvirixCfg.JABA_BLUE);
	        JLabel jLogo = new JLabel(I18n.s("Operators"),
	        		new ImageIcon(getClass().getClassLoader().getResource("img/zenvirix16.png")),
	        		JLabel.LEFT);
	        Font f= jLogo.getFont();
	        // The title font is twice the default size.
	        jLogo.setFont(f.deriveFont(2.0f * f.getSize()));
	        jLogo.setForeground(Color.WHITE);
	        jPanelNorth.add(jLogo);
	        jPanelNorth.setBorder(BorderFactory.createLoweredBevelBorder());
	        this.getContentPane().add(jPanelNorth,BorderLayout.NORTH);
	    }
	    this.getContentPane().add(buildHelp(),BorderLayout.SOUTH);
	    /*
	     * table + combo
	     */
	    JComboBox jComboProfile = new JComboBox(UserBean.PROFILE_LIST);
	    // The model constructor queries all users, so building this dialog reads the database, and
	    // its exceptions propagate out of the constructor.
	    UserListModel dm= new UserListModel();
	    jTableUser= new JTable(dm);
        jTableUser.setPreferredScrollableViewportSize(new Dimension(600,360));
        InputMap iMap= jTableUser.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT); 
        KeyStroke s= KeyStroke.getKeyStroke("ESCAPE");
        // Removes the table's own Escape binding so the key reaches the root pane's "escape"
        // action below and closes the dialog.
        iMap.put(s, "none");
        TableColumnModel tcm= jTableUser.getColumnModel();
	    for(int i=0; i<dm.getColumnCount(); i++) {
	    	TableColumn jTC= tcm.getColumn(i);
	    	jTC.setPreferredWidth(dm.getColumnWidth(i));
	    	// Column 3 is Profile in the model's column order; the combo limits input to
	    	// PROFILE_LIST names, which setValueAt maps back to an index.
	    	if(i==3)
	    		jTC.setCellEditor(new DefaultCellEditor(jComboProfile));
	    }
	    getContentPane().add(new JScrollPane(jTableUser), BorderLayout.CENTER);
	    /*
	     * panel bottoni
	     */
	    JPanel jPanel2= new JPanel();
	    jPanel2.setLayout(new BoxLayout(jPanel2,BoxLayout.PAGE_AXIS));
	    jPanel2.add(new JLabel(" "));
	    jButtonOk = new JButton(I18n.s("Ok"));
	    jButtonOk.setDefaultCapable(true);
	    jPanel2.add(jButtonOk);
	    jButtonCancel= new JButton(I18n.s("Cancel"));
	    jButtonCancel.setToolTipText(I18n.s("escape"));
	    jPanel2.add(jButtonCancel);
	    this.getContentPane().add(jPanel2, BorderLayout.LINE_END);
	
	    jButtonOk.addActionListener(this);
	    jButtonCancel.addActionListener(this);
	    
		this.getRootPane().setDefaultButton(jButtonOk);
		KeyStroke stroke= KeyStroke.getKeyStroke("ESCAPE");
		// Escape clicks Cancel from anywhere in the window, which closes without saving.
		this.getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(stroke, "escape");
		this.getRootPane().getActionMap().put("escape",
			new AbstractAction() {
				@Override
				public void actionPerformed(ActionEvent a) {
					jButtonCancel.doClick();
				}
			}
		);
	}
	private JPanel buildHelp() throws Exception {
		JPanel jPanel= new JPanel(new FlowLayout(FlowLayout.LEFT));
		// Each profile label is read from PROFILE_LIST at its constant's index, so the names match
		// the combo values.
		String help="<html>"
				+"- profilo <b>"+UserBean.PROFILE_LIST[UserBean.PROFILE_ADMIN.intValue()]+"</b>: gestisce gli operatori, modifica la configurazione, stampa scontrini e reportistica<br/>"
				+"- profilo <b>"+UserBean.PROFILE_LIST[UserBean.PROFILE_POWERUSER.intValue()]+"</b>: gestisce il listino prezzi, parziale di cassa (oggi) e stampa scontrini<br/>"
				+"- profilo <b>"+UserBean.PROFILE_LIST[UserBean.PROFILE_USER.intValue()]+"</b>: parziale di cassa (my), incassa, stampa scontrini<br/>"
				+"- profilo <b>"+UserBean.PROFILE_LIST[UserBean.PROFILE_CASSIERE.intValue()]+"</b>: parziale di cassa (my), stampa scontrini<br/>"
				+""; 
		jPanel.add(new JLabel(help));
		return(jPanel);
	}
	/**
	 * implements ActionListener
	 */
	public void actionPerformed(ActionEvent e) {
		try {
			if(e.getSource().equals(jButtonCancel)) {
				this.setVisible(false);
			} else if(e.getSource().equals(jButtonOk)) {
				// If save throws, for example when no admin remains, setVisible is skipped and the
				// dialog stays open with the error shown.
				save();
				this.setVisible(false);
			}
		} catch(Exception ex) {
			GuiUtils.showException(this, ex);
		}
	}
	/**
	 * @throws Exception
	 */
	private void save() throws Exception {
		UserListModel tableModel= (UserListModel)jTableUser.getModel();
		tableModel.saveList();
	}
} // fine UserListDialog
