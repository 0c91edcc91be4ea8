/*
 * Modal dialog that sets a new password for the database account. dialog() fills the owner field
 * from DbUtils.HSQLDB_USER, clears both password entries and blocks while the dialog is visible.
 * Ok runs save(), which checks that both entries match and then runs an ALTER USER statement for
 * user sa on a fresh connection. Cancel, Escape and the window close button only hide it. It is
 * hidden, never disposed, so the same instance is reused by calling dialog() again.
 */
package zenvirix.gui;

import zenvirix.dao.DbUtils;
import zenvirix.util.GuiUtils;
import zenvirix.util.I18n;
import zenvirix.util.ZenvirixException;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.border.TitledBorder;

/**
 * dialog per cambiare la password del db 
 */
public final class ChangeDbPasswordDialog
    extends JDialog
    implements ActionListener
{
    private static Logger log = Logger.getLogger(ChangeDbPasswordDialog.class.getName());

    /**
     * Display only: it shows the account name, and save() does not read it.
     */
    JTextField jTextKey;
    JTextField jTextPassword;
    JTextField jTextPassword2;
    JButton jButtonOk;
    JButton jButtonCancel;


    /**
     * 
     * @param frame
     */
    public ChangeDbPasswordDialog(JFrame frame)
    {
        // Modal, so setVisible(true) in dialog() does not return until the dialog is hidden.
        super(frame,true);
        // The components must exist before pack() so the window is sized to fit them.
        build();
        pack();
        setLocationRelativeTo(frame);
    }

   /**
    * compone il dialog
    */
   private void
   build()
   {
        setTitle(I18n.s("Change db password"));
        // Hiding keeps the instance for reuse; closing the window acts like Cancel and saves
        // nothing.
        setDefaultCloseOperation(HIDE_ON_CLOSE);
        getContentPane().setLayout(new BorderLayout());

        JPanel p1 = new JPanel();
        p1.setLayout(new GridBagLayout());
        p1.setBorder(new TitledBorder(I18n.s("System")));
        GridBagConstraints gc = new GridBagConstraints();
            gc.anchor = GridBagConstraints.LINE_START;
            gc.insets=new Insets(2,2,2,2);
        GridBagConstraints gcLast = new GridBagConstraints();
            gcLast.anchor = GridBagConstraints.LINE_START;
            // REMAINDER ends the grid row, so each label and field added with gc then gcLast forms
            // one row.
            gcLast.gridwidth = GridBagConstraints.REMAINDER;
            gcLast.insets=new Insets(2,2,2,2);

        // row
        p1.add(new JLabel(I18n.s("Owner")), gc);
        jTextKey = new JTextField(10);
        jTextKey.setEditable(false);
        jTextKey.addFocusListener(FocusSelectAllAdapter.singleton);
        p1.add(jTextKey,gcLast);

        // row
        p1.add(new JLabel(I18n.s("New password")), gc);
        // Declared as JTextField, so save() reads the typed password through getText().
        jTextPassword = new JPasswordField(10);
        jTextPassword.addFocusListener(FocusSelectAllAdapter.singleton);
        p1.add(jTextPassword,gcLast);

        // row
        p1.add(new JLabel(I18n.s("Confirm password")), gc);
        jTextPassword2 = new JPasswordField(10);
        jTextPassword2.addFocusListener(FocusSelectAllAdapter.singleton);
        p1.add(jTextPassword2,gcLast);

        getContentPane().add(p1, BorderLayout.CENTER);

        JPanel p = new JPanel();
        p.setLayout(new BoxLayout(p,BoxLayout.PAGE_AXIS));
        // Blank label used as a spacer so the buttons start below the top edge.
        p.add(new JLabel(" "));
        jButtonOk = new JButton(I18n.s("Ok"));
        jButtonOk.setDefaultCapable(true);
        jButtonOk.addActionListener(this);
        p.add(jButtonOk);

        jButtonCancel = new JButton(I18n.s("Cancel"));
        jButtonCancel.addActionListener(this);
        p.add(jButtonCancel);


        getContentPane().add(p, BorderLayout.LINE_END);
        // Enter anywhere in the dialog triggers Ok.
        getRootPane().setDefaultButton(jButtonOk);

        // ESC chiude il dialog come Cancel
        getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
            KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "escape");
        // Escape clicks Cancel, so it takes the same path through actionPerformed as a real click.
        getRootPane().getActionMap().put("escape",
        new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                jButtonCancel.doClick();
            }
        });

    }


    @Override
    public void
    actionPerformed(ActionEvent e)
    {
        
        try {
            if( e.getSource().equals(jButtonCancel) )
            {
                setVisible(false);
            }
            else
            if( e.getSource().equals(jButtonOk) )
            {
            	// If save throws, setVisible(false) is skipped and the dialog stays open with the
            	// entries kept.
            	save();
            	setVisible(false);
            }
        } catch (Exception ex) {
            GuiUtils.showException(this, ex);
        }
    }

    /**
     * presenta il dialog
     */
    public void
    dialog()
    {
        // Reset on every showing, so entries from a previous use never carry over.
        jTextKey.setText(DbUtils.HSQLDB_USER);
        jTextPassword.setText("");
        jTextPassword.grabFocus();
        jTextPassword2.setText("");
        this.setVisible(true);
    }

    void
    save()
    	throws	Exception
    {
    	// A mismatch throws ZenvirixException code 200 before any database access; two equal empty
    	// entries pass this check.
    	if( ! jTextPassword.getText().equals(jTextPassword2.getText()) )
    		throw new ZenvirixException(200,"New password not equals to confirm password");

    	Connection conn = null;
    	Statement stmt = null;
    	ResultSet rs = null;
    	String sql = null;
    	try
    	{
    		// A new connection for each save, released in the finally block.
    		conn = zenvirix.dao.DbUtils.getConnection();
    		// The new password goes into the statement as a literal built by DbUtils.quoteSql.
    		sql = "alter user sa set password " + zenvirix.dao.DbUtils.quoteSql(jTextPassword.getText());
    		zenvirix.dao.DbUtils.genericUpdate(conn,sql);
    		// Shown only after the update succeeds; it reminds the user that the password given on
    		// the command line must change too.
    		JOptionPane.showMessageDialog(null,I18n.s("Password changed!\nRemember now to change hsqldb.password on cmdline"));
    	}
    	catch(Exception e)
        {
    		// Logged and rethrown, so actionPerformed still shows the error and keeps the dialog
    		// open.
    		log.severe("ex="+e);
    		throw e;
        }
        finally
        {
        	// Runs whether or not the update succeeded, so the connection is always released.
        	zenvirix.dao.DbUtils.closeConnection(rs,stmt,conn);
        }
    }

}
