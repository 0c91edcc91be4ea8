/*
 * Shows a modal grid of letter buttons, lowercase a–z in one row and uppercase A–Z in the next,
 * for picking a keyboard accelerator. dialog resets the result and calls load, which rebuilds the
 * buttons and disables every letter that already appears in any article's acc_key column. It then
 * blocks in setVisible until a button click records that button's letter and hides the window.
 * dialog returns the letter, or null when the window is closed without a click.
 */
package zenvirix.gui;

import zenvirix.dao.DbSelect;
import zenvirix.dao.DbUtils;
import zenvirix.util.GuiUtils;
import zenvirix.util.I18n;

import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.sql.Connection;
import java.util.HashMap;
import java.util.logging.Logger;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;

/**
 * questo dialog legge gli acceleratori degli articoli per fornire la lista delle lettere disponibili ed indisponibili
 * restituisce la lettera selezionata oppure null
 */
public final class AzDialog extends JDialog implements ActionListener {
    private static Logger log = Logger.getLogger(AzDialog.class.getName());

    JPanel jPanel_az;

    JPanel jPanel_AZ;

    /**
     * Set only by a button click, so closing the window leaves it false and dialog returns null.
     */
    boolean returnIt = false;

    String returnKey = null;

    String[] features = {};

    /**
     * @param owner
     *            parent
     */
    public AzDialog(Dialog owner) {
        super(owner, true);
        build();
        setLocationRelativeTo(owner);
    }

    private void build() {
        setTitle(I18n.s("Acceleratori disponibili"));
        setDefaultCloseOperation(HIDE_ON_CLOSE);
        JPanel pC = new JPanel();
        pC.setLayout(new BoxLayout(pC, BoxLayout.PAGE_AXIS));
        getContentPane().add(pC);
        jPanel_az = new JPanel();
        jPanel_az.setLayout(new FlowLayout(FlowLayout.LEADING, 0, 0));
        pC.add(jPanel_az);
        jPanel_AZ = new JPanel();
        jPanel_AZ.setLayout(new FlowLayout(FlowLayout.LEADING, 0, 0));
        pC.add(jPanel_AZ);
    }

    @Override
    public void actionPerformed(ActionEvent ae) {
        try {
            if (ae.getSource() instanceof JButton) {
                returnIt = true;
                returnKey = ((JButton) ae.getSource()).getText();
                // Hiding the window ends the modal setVisible call in dialog.
                setVisible(false);
            } // jbutton pressed
        } catch (Exception e) {
            GuiUtils.showException(this, e);
        }
    }

    public String dialog() throws Exception {
        // Reset on every call so a second call cannot return the previous pick.
        returnIt = false;
        load();
        pack();
        setVisible(true);
        if (returnIt) {
            return returnKey;
        } else {
            return null;
        }
    }

    // ///////////////////////////////////////////////////////////////////////
    // B U S I N E S S
    // ///////////////////////////////////////////////////////////////////////

    private void load() throws Exception {
        jPanel_az.removeAll();
        jPanel_AZ.removeAll();
        // A sample W button is measured, and its preferred size is applied to all 52 buttons so
        // they come out the same size.
        JButton btn = new JButton("W");
        Insets margins = new Insets(2, 2, 2, 2);
        btn.setMargin(margins);
        Dimension prefSize = btn.getPreferredSize();
        HashMap accelList = busyAccel();
        for (char ac = 'a'; ac <= 'z'; ac++) {
            JButton azBtn = new JButton("" + ac);
            azBtn.setPreferredSize(prefSize);
            azBtn.setMargin(margins);
            azBtn.addActionListener(this);
            // get(ac) autoboxes to Character, matching the keys busyAccel stores. The check is
            // case-sensitive, and any letter found anywhere in any accelerator disables its
            // button; for example, "ab" disables both a and b.
            if (accelList.get(ac) != null)
                azBtn.setEnabled(false);
            jPanel_az.add(azBtn);
        }
        for (char ac = 'A'; ac <= 'Z'; ac++) {
            JButton azBtn = new JButton("" + ac);
            azBtn.setPreferredSize(prefSize);
            azBtn.setMargin(margins);
            azBtn.addActionListener(this);
            if (accelList.get(ac) != null)
                azBtn.setEnabled(false);
            jPanel_AZ.add(azBtn);
        }
    }

    /**
     * recupera l'elenco dei caratteri utilizzati nei vari acceleratori per poi segnalare quelli liberi
     */
    private HashMap<Character, Boolean> busyAccel() throws Exception {
        // The connection is closed in the finally block on both success and failure.
        Connection con = DbUtils.getConnection();
        try {
            HashMap<Character, Boolean> list = new HashMap<Character, Boolean>();
            DbSelect d = new DbSelect(con, "select acc_key from article");
            while (d.rs.next()) {
                String acc1 = d.rs.getString("acc_key");
                if (acc1 == null)
                    continue;
                char[] keys = acc1.toCharArray();
                for (char element : keys) {
                    // Every character of a multi-key accelerator is marked as used on its own.
                    list.put(element, true);
                }
            }
            d.close();
            return list;
        } catch (Exception e) {
            throw e;
        } finally {
            DbUtils.closeConnection(null, null, con);
        }
    }
}
