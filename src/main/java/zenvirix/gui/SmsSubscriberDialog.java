/*
 * Registers a new SMS player from a modal form and prints its details. dialog() calls load(),
 * which refills the category combo and resets the other inputs, and then shows the dialog. Print
 * calls print(), which fills a SmsPlayerBean from the form and a generated password, writes it
 * through SmsPlayerFactory and prints it; the dialog then hides. The category combo is editable,
 * so a new category can be typed as well as picked.
 */
package zenvirix.gui;

import zenvirix.biz.PrintSmsPlayer;
import zenvirix.dao.DbSelect;
import zenvirix.dao.SmsPlayerBean;
import zenvirix.dao.SmsPlayerFactory;
import zenvirix.util.GuiUtils;
import zenvirix.util.Helper;
import zenvirix.util.I18n;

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
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.border.TitledBorder;

public final class SmsSubscriberDialog extends JDialog implements ActionListener {

    private static Logger log = Logger.getLogger(SmsSubscriberDialog.class.getName());
    JComboBox jComboSign;
    JComboBox jComboSex;
    /**
     * Editable; print() stores its editor text, not its selected item.
     */
    JComboBox JComboPlayerCtag;
    JTextField jTextEyes;
    JTextField jTextHairs;
    JTextField jTextSpecial;
    JButton jButtonPrint;
    JButton jButtonCancel;

    public SmsSubscriberDialog(JFrame owner) {
        super(owner, true);
        build();
        pack();
        setLocationRelativeTo(owner);
    }

    private void build() {

        // setup default
        this.setTitle(I18n.s("SMS player"));
        this.setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);

        this.getContentPane().setLayout(new BorderLayout());

        // create all compoents
        GridBagConstraints col1 = new GridBagConstraints();
        // col1 and col2 are reused for both panels. GridBagLayout copies the constraints on each
        // add, so one instance can serve every row.
        col1.anchor = GridBagConstraints.LINE_START;
        col1.insets = new Insets(2, 2, 2, 2);
        GridBagConstraints col2 = new GridBagConstraints();
        col2.anchor = GridBagConstraints.LINE_START;
        col2.gridwidth = GridBagConstraints.REMAINDER;
        col2.fill = GridBagConstraints.HORIZONTAL;
        col2.insets = new Insets(2, 2, 2, 2);

        JPanel tvPanel = new JPanel();
        tvPanel.setLayout(new GridBagLayout());
        tvPanel.setBorder(new TitledBorder(I18n.s("Televoto")));
        tvPanel.add(new JLabel(I18n.s("Categoria giocatore")), col1);
        JComboPlayerCtag = new JComboBox();
        JComboPlayerCtag.setEditable(true);
        tvPanel.add(JComboPlayerCtag, col2);

        JPanel mainPanel = new JPanel();
        mainPanel.setLayout(new GridBagLayout());
        mainPanel.setBorder(new TitledBorder(I18n.s("Suggerimenti pro Cupido")));

        mainPanel.add(new JLabel(I18n.s("Sex")), col1);
        // The leading '|' yields an empty first element, so '|M|F' splits into '', 'M' and 'F',
        // and index 0 is a blank choice. The bracketed '|' is needed because a bare '|' means
        // alternation in a regex. The split runs on the text returned by I18n.s.
        String[] playersex = I18n.s("|M|F").split("[|]");
        jComboSex = new JComboBox(playersex);
        mainPanel.add(jComboSex, col2);
        mainPanel.add(new JLabel(I18n.s("Astro sign")), col1);
        // Same pattern: before translation this gives 13 entries, the first blank, followed by the
        // twelve signs.
        String[] playersign = I18n.s("|Ariete|Leone|Sagittario|Toro|Vergine|" +
                "Capricorno|Gemelli|Bilancia|Acquario|Cancro|Scorpione|Pesci").split("[|]");
        jComboSign = new JComboBox(playersign);
        mainPanel.add(jComboSign, col2);

        mainPanel.add(new JLabel(I18n.s("Eyes suggest")), col1);
        jTextEyes = new JTextField();
        jTextEyes.addFocusListener(FocusSelectAllAdapter.singleton);
        mainPanel.add(jTextEyes, col2);

        mainPanel.add(new JLabel(I18n.s("Hairs suggest")), col1);
        jTextHairs = new JTextField();
        jTextHairs.addFocusListener(FocusSelectAllAdapter.singleton);
        mainPanel.add(jTextHairs, col2);

        mainPanel.add(new JLabel(I18n.s("Special suggest")), col1);
        jTextSpecial = new JTextField();
        jTextSpecial.addFocusListener(FocusSelectAllAdapter.singleton);
        mainPanel.add(jTextSpecial, col2);

        // Stacks the category panel above the suggestions panel.
        JPanel tmpPanel = new JPanel();
        tmpPanel.setLayout(new BoxLayout(tmpPanel, BoxLayout.PAGE_AXIS));
        tmpPanel.add(tvPanel);
        tmpPanel.add(mainPanel);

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
        this.getContentPane().add(tmpPanel, BorderLayout.CENTER);
        this.getContentPane().add(yPanel, BorderLayout.AFTER_LINE_ENDS);

        getRootPane().setDefaultButton(jButtonPrint);
        // esc listener (cancel)
        getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).
                put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "escape");
        getRootPane().getActionMap().put("escape", new AbstractAction() {

            public void actionPerformed(ActionEvent evt) {
                jButtonCancel.doClick();
            }
        });

    }

    public void actionPerformed(ActionEvent evt) {
        try {
            // buttons
            if (evt.getSource().equals(jButtonCancel)) {
                this.setVisible(false);
            } else if (evt.getSource().equals(jButtonPrint)) {
                // The dialog hides only if print() returns; on an exception it stays open and
                // keeps its values. The player is written before printing, so a print failure
                // still leaves a stored player. Pressing Print again then stores another player
                // with a new password.
                print();
                this.setVisible(false);
            }
        } catch (Exception oops) {
            GuiUtils.showException(this, oops);
        }
    }

    public void dialog() throws Exception {
        load();
        jComboSex.requestFocusInWindow();
        this.setVisible(true);
    }

    private void load() throws Exception {
        // Cleared first so repeated opens do not pile up duplicate entries.
        JComboPlayerCtag.removeAllItems();
        // The two fixed categories always come first, in this order.
        JComboPlayerCtag.addItem("CUPIDO");
        JComboPlayerCtag.addItem("TELEVOTO");
        DbSelect dbselect = new DbSelect("select distinct player_ctag from smsplayer order by player_ctag");
        String player_ctag = null;
        // Adds every other distinct non-empty category found in smsplayer, in sorted order. Null,
        // empty and the two fixed names are skipped, so no category is listed twice.
        while (dbselect.rs.next()) {
            player_ctag = dbselect.rs.getString(1);
            if (player_ctag != null && !player_ctag.equals("")) {
                if (!player_ctag.equals("CUPIDO") && !player_ctag.equals("TELEVOTO")) {
                    JComboPlayerCtag.addItem(player_ctag);
                }
            }
        }
        dbselect.close();
        // Index 0 of both combos is the blank entry, so a new form starts with no sex or sign
        // chosen.
        jComboSign.setSelectedIndex(0);
        jComboSex.setSelectedIndex(0);
        jTextEyes.setText("");
        jTextHairs.setText("");
        jTextSpecial.setText("");
    }

    void print() throws Exception {

        SmsPlayerBean bean = new SmsPlayerBean();
        bean.setPlayerPassword(Helper.singleton().code32.generate());
        // Reads the editor rather than getSelectedItem, so text typed into the editable combo is
        // taken even if it was never committed with Enter; typing 'VIP' stores 'VIP'.
        bean.setPlayerCtag(JComboPlayerCtag.getEditor().getItem().toString());
        // May be the blank entry, which is stored as an empty string.
        bean.setPlayerSex((String) jComboSex.getSelectedItem());
        bean.setAstroSign((String) jComboSign.getSelectedItem());
        // The free-text fields are stored as typed, untrimmed.
        bean.setEyesSuggest(jTextEyes.getText());
        bean.setHairsSuggest(jTextHairs.getText());
        bean.setSpecialSuggest(jTextSpecial.getText());

        // The bean is stored before printing, so the printout is made from the bean after the
        // write.
        SmsPlayerFactory.writeSmsPlayer(bean);

        PrintSmsPlayer.printPlayer(bean);
    }
}
