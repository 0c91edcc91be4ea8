/*
 * Prints the private SMS messages waiting for one player, after checking the player number and
 * password. print(true) runs the checks and only counts the matching messages, and actionPerformed
 * uses that count to decide whether to ask for confirmation. print(false) then repeats the same
 * checks and query, prints every message and marks each one STATE_GAVE. The reprint box widens the
 * query to messages already marked STATE_GAVE. dialog() clears the inputs before each modal
 * showing.
 */
package zenvirix.gui;

import zenvirix.biz.PrintSmsPlayer;
import zenvirix.dao.SmsBean;
import zenvirix.dao.SmsFactory;
import zenvirix.dao.SmsPlayerBean;
import zenvirix.dao.SmsPlayerFactory;
import zenvirix.util.GuiUtils;
import zenvirix.util.I18n;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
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
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.border.TitledBorder;

public final class SmsPrivateDialog extends JDialog implements ActionListener {

    private static Logger log = Logger.getLogger(SmsPrivateDialog.class.getName());

    JTextField jTextKey;
    JTextField jTextPassword;

    JButton jButtonPrint;
    JButton jButtonCancel;

    JCheckBox jCheckReprint;

    public SmsPrivateDialog(JFrame owner) {
        super(owner, true);
        build();
        pack();
        setLocationRelativeTo(owner);
    }

    private void build() {

        // setup default
        this.setTitle(I18n.s("Print private SMS"));
        this.setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);

        this.getContentPane().setLayout(new BorderLayout());

        // create all compoents
        JPanel mainPanel = new JPanel();
        mainPanel.setLayout(new GridBagLayout());
        mainPanel.setBorder(new TitledBorder(I18n.s("Account")));
        GridBagConstraints col1 = new GridBagConstraints();
        col1.anchor = GridBagConstraints.LINE_START;
        col1.insets = new Insets(2, 2, 2, 2);
        GridBagConstraints col2 = new GridBagConstraints();
        col2.anchor = GridBagConstraints.LINE_START;
        col2.gridwidth = GridBagConstraints.REMAINDER;
        col2.insets = new Insets(2, 2, 2, 2);

        mainPanel.add(new JLabel(I18n.s("Numero giocatore")), col1);
        jTextKey = new JTextField(10);
        jTextKey.addFocusListener(FocusSelectAllAdapter.singleton);
        mainPanel.add(jTextKey, col2);

        mainPanel.add(new JLabel(I18n.s("Password")), col1);
        jTextPassword = new JPasswordField(10);
        jTextPassword.addFocusListener(FocusSelectAllAdapter.singleton);
        mainPanel.add(jTextPassword, col2);

        mainPanel.add(new JLabel(I18n.s("Ristampa")), col1);
        jCheckReprint = new JCheckBox(I18n.s("tutti i messaggi"), false);
        mainPanel.add(jCheckReprint, col2);

        // buttons compoents
        JPanel yPanel = new JPanel();
        yPanel.setLayout(new BoxLayout(yPanel, BoxLayout.PAGE_AXIS));
        yPanel.add(new JLabel(" "));
        jButtonPrint = new JButton(I18n.s("Print"));
        jButtonPrint.setDefaultCapable(true);
        jButtonPrint.addActionListener(this);
        yPanel.add(jButtonPrint);
        jButtonCancel = new JButton(I18n.s("Cancel"));
        jButtonCancel.addActionListener(this);
        yPanel.add(jButtonCancel);

        // put all components
        this.getContentPane().add(mainPanel, BorderLayout.CENTER);
        this.getContentPane().add(yPanel, BorderLayout.AFTER_LINE_ENDS);

        this.getRootPane().setDefaultButton(jButtonPrint);
        // esc listener (cancel)
        getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).
                put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "escape");
        getRootPane().getActionMap().put("escape", new AbstractAction() {

            public void actionPerformed(ActionEvent evt) {
                jButtonCancel.doClick();
            }
        });

        // focus listener
        this.addWindowListener(new WindowAdapter() {

            @Override
            public void windowActivated(WindowEvent evt) {
                // Runs on every activation, so the number field takes focus each time the dialog
                // comes to the front.
                jTextKey.requestFocusInWindow();
            }
        });
    }

    public void actionPerformed(ActionEvent evt) {
        try {
            // buttons
            if (evt.getSource().equals(jButtonCancel)) {
                this.setVisible(false);
            } else if (evt.getSource().equals(jButtonPrint)) {
                int nr = print(true);
                // The confirmation only appears for 5 or more messages. With nr = 3, printing
                // starts at once. With nr = 7 the user sees 'Are you sure? (7 sms)', and any
                // answer but Yes leaves the dialog open with nothing printed. The second call
                // re-reads the database, so it prints whatever matches at that moment.
                if (nr < 5 || JOptionPane.showConfirmDialog(this, I18n.s("Are you sure?") + " (" + nr + " sms)") == JOptionPane.YES_OPTION) {
                    print(false);
                    this.setVisible(false);
                }
            }
        } catch (Exception oops) {
            // Check failures such as 'Player not found' or 'Invalid password' arrive here and
            // leave the dialog open for another try.
            GuiUtils.showException(this, oops);
        }
    }

    public void dialog() {
        // Cleared on every open so the previous player's number and password are not shown again.
        jTextKey.setText("");
        jTextPassword.setText("");
        jCheckReprint.setSelected(false);
        this.setVisible(true);
    }

    /*
     * Return number of messages
     */
    private int print(boolean preview) throws Exception {
        String player_key = jTextKey.getText();
        // only a numeric key is placed into the SQL text
        try {
            // Round-trips the text through Long, so ' 0042 ' becomes '42'. Text that is not a
            // whole number, including an empty field, is reported as 'Player not found', the same
            // message as an unknown number.
            player_key = String.valueOf(Long.parseLong(player_key.trim()));
        } catch (NumberFormatException e) {
            throw new Exception("Player not found");
        }
        ArrayList sqlc;

        // check player existence and password
        sqlc = SmsPlayerFactory.selectSmsPlayer("select * from smsplayer where player_key=" + player_key);
        // Zero rows and more than one row are both rejected.
        if (sqlc.size() != 1) {
            throw new Exception("Player not found");
        }
        // Both sides are upper-cased, so the comparison ignores case: a stored 'abc' accepts
        // 'ABC'.
        if (!((SmsPlayerBean) sqlc.get(0)).getPlayerPassword().toUpperCase().equals(jTextPassword.getText().toUpperCase())) {
            throw new Exception("Invalid password");
        }

        // Builds the comma-separated state list for the SQL in clause: STATE_TOGIVE alone, or
        // STATE_TOGIVE and STATE_GAVE when reprinting.
        String sms_state = "" + SmsBean.STATE_TOGIVE;
        if (jCheckReprint.isSelected()) {
            sms_state += "," + SmsBean.STATE_GAVE;
        }
        // select msg
        sqlc = SmsFactory.selectSms("select * from smswall where to_player=" + player_key +
                " and sms_state in (" + sms_state + ") order by sms_key");

        // preview only
        if (preview) {
            // Returns before printing or writing, so the preview call changes nothing.
            return sqlc.size();
        }

        // fisrt print
        for (int i = 0; i < sqlc.size(); i++) {
            // Every message is printed before any state is written. If printing fails part way, no
            // message is marked, and all of them are selected again next time.
            PrintSmsPlayer.printPrivateMessage((SmsBean) sqlc.get(i));
        }

        // then on DB
        for (int i = 0; i < sqlc.size(); i++) {
            SmsBean sms = (SmsBean) sqlc.get(i);
            // Marking a message STATE_GAVE drops it from the default query, and only a reprint
            // selects it again. A write failure here leaves the earlier messages marked and the
            // later ones unmarked, although all were printed.
            sms.setSmsState(SmsBean.STATE_GAVE);
            SmsFactory.writeSms(sms);
        }

        // With a null parent the box is centred on the screen rather than over this dialog.
        JOptionPane.showMessageDialog(null, I18n.s("Nr of message:") + " " + sqlc.size());
        return sqlc.size();
    }
}
