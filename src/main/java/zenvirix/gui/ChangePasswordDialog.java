/*
 * Modal dialog that sets a new password for one user account. dialog(userBean) keeps the bean,
 * shows its login id read-only, clears both entries and blocks until the dialog is hidden. Ok
 * calls save(), which requires the two entries to match, writes the password into that same bean
 * and persists it through UserFactory.writeUser. Cancel, Escape and the window close button hide
 * the dialog without saving, and the instance can be shown again for another user.
 */
package zenvirix.gui;

import zenvirix.dao.UserBean;
import zenvirix.dao.UserFactory;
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
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.border.TitledBorder;

/**
 * dialog per cambiare la password dell' utente ad un qualunque livello
 */
public final class ChangePasswordDialog
    extends JDialog
    implements ActionListener
{
    private static Logger log = Logger.getLogger(ChangePasswordDialog.class.getName());

    JTextField jTextKey;
    JTextField jTextPassword;
    JTextField jTextPassword2;
    JButton jButtonOk;
    JButton jButtonCancel;

    // valore dell' utente da modifiare
    UserBean userBean;

    /**
     * 
     * @param frame
     */
    public ChangePasswordDialog(JFrame frame)
    {
        // Modal, so dialog() blocks in setVisible(true) until Ok succeeds or the dialog is
        // cancelled.
        super(frame,true);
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
        setTitle(I18n.s("Change password"));
        // Hidden, not disposed, so the same instance is reused for the next user.
        setDefaultCloseOperation(HIDE_ON_CLOSE);
        getContentPane().setLayout(new BorderLayout());

        JPanel p1 = new JPanel();
        p1.setLayout(new GridBagLayout());
        p1.setBorder(new TitledBorder(I18n.s("Account")));
        GridBagConstraints gc = new GridBagConstraints();
            gc.anchor = GridBagConstraints.LINE_START;
            gc.insets=new Insets(2,2,2,2);
        GridBagConstraints gcLast = new GridBagConstraints();
            gcLast.anchor = GridBagConstraints.LINE_START;
            // REMAINDER closes each label and field pair into its own grid row.
            gcLast.gridwidth = GridBagConstraints.REMAINDER;
            gcLast.insets=new Insets(2,2,2,2);

        // row
        p1.add(new JLabel(I18n.s("User")), gc);
        jTextKey = new JTextField(10);
        // Shows the login id only; it cannot be edited here.
        jTextKey.setEditable(false);
        jTextKey.addFocusListener(FocusSelectAllAdapter.singleton);
        p1.add(jTextKey,gcLast);

        // row
        p1.add(new JLabel(I18n.s("New password")), gc);
        // Declared as JTextField, so save() compares and stores the entries through getText().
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
        p.add(new JLabel(" "));
        jButtonOk = new JButton(I18n.s("Ok"));
        jButtonOk.setDefaultCapable(true);
        jButtonOk.addActionListener(this);
        p.add(jButtonOk);

        jButtonCancel = new JButton(I18n.s("Cancel"));
        jButtonCancel.addActionListener(this);
        p.add(jButtonCancel);


        getContentPane().add(p, BorderLayout.LINE_END);
        getRootPane().setDefaultButton(jButtonOk);

        // ESC chiude il dialog come Cancel
        getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
            KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "escape");
        // Escape is routed to a click on Cancel, so it hides the dialog without saving.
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
            	// If save throws, the dialog stays open so the user can correct the entries.
            	save();
            	setVisible(false);
            }
        } catch (Exception ex) {
            GuiUtils.showException(this, ex);
        }
    }

    /**
     * presenta il dialog
     * 
     * @param userBean utente da editare
     */
    public void
    dialog(UserBean userBean)
    {
    	// Kept for save(); dialog(userBean) must run before Ok, since save() writes into this
    	// bean.
    	this.userBean=userBean;
        jTextKey.setText(userBean.getLoginId());
        jTextPassword.setText("");
        jTextPassword.grabFocus();
        jTextPassword2.setText("");
        this.setVisible(true);
    }

    void
    save()
    	throws	Exception
    {
    	// A mismatch throws ZenvirixException code 200 and nothing is written; two equal empty
    	// entries pass.
    	if( ! jTextPassword.getText().equals(jTextPassword2.getText()) )
    		throw new ZenvirixException(200,"New password not equals to confirm password");

    	// Changes the caller's bean object itself, so the new password is already set on it even
    	// if writeUser then fails.
    	userBean.setLoginPassword(jTextPassword.getText());
    	// Persists the whole bean; no confirmation message follows, and the dialog simply closes
    	// on success.
    	UserFactory.writeUser(userBean);
    }


}
