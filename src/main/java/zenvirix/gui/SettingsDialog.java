/*
 * Edits a fixed set of registry properties in a modal two-tab dialog. Each regLabels row yields
 * one label and one text field, placed on the General or Network tab by its tab id. dialog() fills
 * the fields from GenCache, falling back to each row's default, and then shows the dialog. Ok
 * writes every field back through RegistryFactory, calls JRoundButton.initOnce, sends an
 * article-setup message and then asks for a restart. Cancel or Esc only hides the dialog, so
 * unsaved edits are replaced on the next dialog() call.
 */
package zenvirix.gui;

import zenvirix.dao.GenCache;
import zenvirix.dao.RegistryBean;
import zenvirix.dao.RegistryFactory;
import zenvirix.msg.Sender;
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
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;

import org.anon.JRoundButton;

public final class SettingsDialog extends JDialog implements ActionListener {

    private static Logger log = Logger.getLogger(SettingsDialog.class.getName());

    /**
     * Rows are {tab id, I18n label key, registry property, default value}. Row i owns
     * jTextRegs[i], and row 0 is the field focused by dialog(). Every tab id must be T1 or T2: a
     * row matching no tab keeps a null field, and load() then throws a NullPointerException.
     */
    private static final String[][] regLabels = {
        // tab 1 properties
        {"T1", "Intestazione scontrini", "party.name", "zenvirix.it demo"},
        {"T1", "Valuta", "party.currency", "euro"},
        {"T1", "Dimensione bottoni [80/100/120/...]", "gui.button.dimpix", "100"},
        {"T1", "Dim. elementi scontrino [80/100/120/...]", "gui.sconitems.dimpix", "100"},
        {"T1", "Suddividi bottoni per reparto [on/off]", "gui.button.split", "off"},
        {"T1", "Mostra bottoni degli articoli esauriti [on/off]", "gui.button.shownoqt", "off"},
        {"T1", "Stampa veloce senza opzioni [on/off]", "print.quick", "on"},
        {"T1", "Paga subito [on/off]", "ticket.payment.now", "on"},
        {"T1", "Paga dopo [on/off]", "ticket.payment.later", "on"},
        {"T1", "Tavolo obbligatorio [on/off]", "ticket.seat.must", "off"},
        {"T1", "Mostra tab sala [on/off]", "ticket.payment.onoff", "on"},
        {"T1", "Mostra tab SMS [on/off]", "sms.menu.onoff", "on"},
        // tab 2 properties
        {"T2", "Server Http [on/off]", "httpd.enable", "on"},
        {"T2", "Server Http port [8073/80]", "httpd.port", "8073"},
        {"T2", "Multicast [on/off]", "multicast.enable", "on"},
        {"T2", "Multicast group [239.0.0.73]", "multicast.group", "239.0.0.73"},
        {"T2", "Multicast port [8077]", "multicast.port", "8077"},
        {"T2", "Multicast ttl [3]", "multicast.ttl", "3"},
        {"T2", "Multicast bindaddr [/ip]", "multicast.bindaddr", ""},
    };

    JTabbedPane jTabs;
    JTextField[] jTextRegs;
    JButton jButtonOk;
    JButton jButtonCancel;

    /**
     * Modal, so dialog() blocks in setVisible(true) until Ok or Cancel hides it. The layout is
     * built once here, and later opens only reload values.
     */
    public SettingsDialog(JFrame owner) throws Exception {
        super(owner, true);
        build();
        pack();
        setLocationRelativeTo(owner);
    }

    private void build() throws Exception {

        // setup default
        this.setTitle(I18n.s("Options"));
        this.setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);

        this.getContentPane().setLayout(new BorderLayout());

        // create all compoents
        jTextRegs = new JTextField[regLabels.length];
        // buildBasic stores each row's field at its regLabels index, so jTextRegs must exist
        // before either tab is built.
        jTabs = new JTabbedPane(JTabbedPane.TOP);
        jTabs.addTab(I18n.s("General"), buildBasic("T1"));
        jTabs.addTab(I18n.s("Network"), buildBasic("T2"));

        // put all components
        this.getContentPane().add(jTabs, BorderLayout.CENTER);
        this.getContentPane().add(buildButtons(), BorderLayout.AFTER_LINE_ENDS);

        // esc listener (cancel)
        getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).
                put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "escape");
        // Esc clicks Cancel rather than hiding the dialog directly, so it takes the same path
        // through actionPerformed.
        getRootPane().getActionMap().put("escape", new AbstractAction() {

            public void actionPerformed(ActionEvent evt) {
                jButtonCancel.doClick();
            }
        });
    }

    private JPanel buildBasic(String tab) throws Exception {
        JPanel jpane = new JPanel();
        jpane.setLayout(new GridBagLayout());
        // c is the one-cell label column. d spans the rest of the row and fills horizontally, so
        // each label/field pair ends its own grid row.
        GridBagConstraints c = new GridBagConstraints();
        c.anchor = GridBagConstraints.LINE_START;
        c.insets = new Insets(2, 2, 2, 2);
        GridBagConstraints d = new GridBagConstraints();
        d.anchor = GridBagConstraints.LINE_START;
        d.gridwidth = GridBagConstraints.REMAINDER;
        d.fill = GridBagConstraints.HORIZONTAL;
        d.insets = new Insets(2, 2, 2, 2);
        // Scans the whole table and keeps only this tab's rows, so the order within a tab follows
        // the table order.
        for (int i = 0; i < regLabels.length; i++) {
            if (tab.equals(regLabels[i][0])) {
                jTextRegs[i] = new JTextField(30);
                jpane.add(new JLabel(I18n.s(regLabels[i][1])), c);
                jTextRegs[i].addFocusListener(FocusSelectAllAdapter.singleton);
                // The party.name field is disabled when the configuration has no registration for
                // 1. It is still loaded and saved, so its stored value is written back unchanged.
                if ("party.name".equals(regLabels[i][2])) {
                    if (!Helper.singleton().zenvirixCfg.hasRegistrationFor(1)) {
                        jTextRegs[i].setEnabled(false);
                    }
                }
                jpane.add(jTextRegs[i], d);
            }
        }
        return jpane;
    }

    private JPanel buildButtons() {
        JPanel jpane = new JPanel();
        jpane.setLayout(new BoxLayout(jpane, BoxLayout.PAGE_AXIS));
        jpane.add(new JLabel(" "));
        jButtonOk = new JButton(I18n.s("Ok"));
        jButtonOk.setDefaultCapable(true);
        jButtonOk.addActionListener(this);
        jpane.add(jButtonOk);
        jButtonCancel = new JButton(I18n.s("Cancel"));
        jButtonCancel.addActionListener(this);
        jpane.add(jButtonCancel);
        return jpane;
    }

    public void actionPerformed(ActionEvent evt) {
        try {
            // buttons
            if (evt.getSource().equals(jButtonCancel)) {
                this.setVisible(false);
            } else if (evt.getSource().equals(jButtonOk)) {
                // If save throws, the exception is shown and the dialog stays open. Rows written
                // before the failure stay written.
                save();
                JOptionPane.showMessageDialog(this, I18n.s("you need to restart Zenvirix"), "Attention", JOptionPane.INFORMATION_MESSAGE);
                this.setVisible(false);
            }
        } catch (Exception oops) {
            GuiUtils.showException(this, oops);
        }
    }

    public void dialog() throws Exception {
        // Reloading on every open discards text left over from a cancelled edit.
        load();
        jTextRegs[0].grabFocus();
        pack();
        jTabs.setSelectedIndex(0);
        getRootPane().setDefaultButton(jButtonOk);
        this.setVisible(true);
    }

    private void load() throws Exception {
        for (int i = 0; i < regLabels.length; i++) {
            // A property missing from the cache shows its default; for example, with no httpd.port
            // entry the field shows 8073.
            RegistryBean regbean = GenCache.singleton().regDataByProp(regLabels[i][2]);
            if (regbean == null) {
                jTextRegs[i].setText(regLabels[i][3]);
            } else {
                jTextRegs[i].setText(regbean.getRegValue());
            }
        }
    }

    private void save() throws Exception {
        for (int i = 0; i < regLabels.length; i++) {
            // A missing property gets a new bean keyed by its name, so Ok stores every row, even
            // one that still shows its untouched default.
            RegistryBean regbean = GenCache.singleton().regDataByProp(regLabels[i][2]);
            if (regbean == null) {
                regbean = new RegistryBean();
                regbean.setRegProp(regLabels[i][2]);
            }
            // Values are trimmed before storing, so ' 8073 ' is stored as '8073'. An empty field
            // stores an empty string.
            regbean.setRegValue(jTextRegs[i].getText().trim());
            RegistryFactory.writeRegistry(regbean);
        }
        // Reached only after every row has been written without an exception.
        JRoundButton.initOnce();
        Helper.singleton().sender.sendMessage(Sender.TYPE_DBARTICLE, "article setup");
    }
}
