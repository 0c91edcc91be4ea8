/*
 * Modal dialog that edits one area record across three tabs (general, sequence and options) and
 * writes it back. load fetches the bean from AreaCache, or starts a new one if none is found, and
 * copies its values and two global registry settings into the widgets. The Ok button runs save,
 * which copies the widgets back into the bean, writes both registry entries, stores the bean
 * through AreaCache and can reset the area's sequence. Cancel and Escape only hide the dialog.
 * Because closing hides rather than disposes, one instance can be reused, but load must run before
 * each showing since save works on the bean that load sets.
 */
package zenvirix.gui;

import zenvirix.dao.AreaBean;
import zenvirix.dao.AreaCache;
import zenvirix.dao.AreaFactory;
import zenvirix.dao.DbUtils;
import zenvirix.dao.RegistryBean;
import zenvirix.dao.RegistryFactory;
import zenvirix.dao.ScodaFactory;
import zenvirix.util.GuiUtils;
import zenvirix.util.Helper;
import zenvirix.util.I18n;
import zenvirix.util.ZenvirixCfg;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;

/**
 * Handles its own button and checkbox events in actionPerformed, so each widget that registers
 * this as a listener must be matched by a source branch there.
 */
public final class AreaPropertyDialog extends JDialog implements ActionListener {
    private static Logger log = Logger.getLogger(AreaPropertyDialog.class.getName());


    JTabbedPane jTabs;

    JButton jButtonColor;
    JCheckBox jCheckColor;
    JLabel JLabelId;

    JTextField jTextDesc;
    JTextField jTextWeight;

    JTextField jTextMaxseq;
    JComboBox jCombo_prefix_seq;
    
    JCheckBox jCheckQuantity;
    JCheckBox jCheckSeqReset;
    JCheckBox jCheckBarcode;
    JRadioButton jRadioCNone;
    JRadioButton jRadioCsmall;
    JRadioButton jRadioCbig;
    

    
    JRadioButton jRadioNone;
    JRadioButton jRadioTickey;
    JRadioButton jRadioAreaseq;
    JRadioButton jRadioTicseq;

    JButton jButtonOk;
    JButton jButtonCancel;

    /**
     * Stays null until load runs; save dereferences it directly, so Ok must not be reachable
     * before a load.
     */
    AreaBean areaBean = null;

    /**
     * The dialog is modal, so setVisible(true) blocks the caller until Ok, Cancel or Escape hides
     * it.
     */
    public AreaPropertyDialog(JFrame parent) {
        super(parent, true);
        build();
        this.setLocationRelativeTo(parent);
    }


    /**
     * The two constraint objects are shared by every tab: a label cell followed by a value cell
     * whose gridwidth is REMAINDER, so each add pair forms one row. Reusing them is fine because
     * GridBagLayout copies the constraints on each add.
     */
    private void build() {

        this.setTitle(I18n.s("Area"));
        this.setDefaultCloseOperation(HIDE_ON_CLOSE);
        getContentPane().setLayout(new BorderLayout());

        GridBagConstraints gridBagConstraintLabel = new GridBagConstraints();
        gridBagConstraintLabel.anchor = GridBagConstraints.LINE_START;
        gridBagConstraintLabel.insets = new Insets(2, 2, 2, 2);

        GridBagConstraints gridBagConstraintValue = new GridBagConstraints();
        gridBagConstraintValue.anchor = GridBagConstraints.LINE_START;
        gridBagConstraintValue.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraintValue.insets = new Insets(2, 2, 2, 2);

        jTabs = new JTabbedPane(JTabbedPane.TOP);

        /* fields */
        jTabs.addTab(I18n.s("General"), buildBasic(gridBagConstraintLabel, gridBagConstraintValue));
        jTabs.addTab(I18n.s("Eliminacode"), buildSequence(gridBagConstraintLabel, gridBagConstraintValue));
        jTabs.addTab(I18n.s("Options"), buildOptions(gridBagConstraintLabel, gridBagConstraintValue));
        getContentPane().add(jTabs, BorderLayout.CENTER);

        /* actions */
        getContentPane().add(buildButtons(), BorderLayout.AFTER_LINE_ENDS);

        /*
         * keystroke register
         */
        getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
                KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "escape");

        // Escape is routed through jButtonCancel.doClick, so it takes exactly the same path as
        // clicking Cancel, including its listener branch.
        getRootPane().getActionMap().put("escape", new AbstractAction() {
            public void actionPerformed(ActionEvent ev) {
                jButtonCancel.doClick();
            }
        });
    }


    private JPanel buildBasic(GridBagConstraints gridBagConstraintLabel, GridBagConstraints gridBagConstraintValue) {
        JPanel jpicture = new JPanel();
        jpicture.setLayout(new GridBagLayout());

        //--------------

        jpicture.add(new JLabel(I18n.s("Description")), gridBagConstraintLabel);
        this.jTextDesc = new JTextField(32);

        // select all on focus gain
        this.jTextDesc.addFocusListener(FocusSelectAllAdapter.singleton);

        jpicture.add(this.jTextDesc, gridBagConstraintValue);

        //--------------

        jpicture.add(new JLabel(I18n.s("Importanza/ordinamento (auto)")), gridBagConstraintLabel);
        this.jTextWeight = new JTextField(6);

        // select all on focus gain
        this.jTextWeight.addFocusListener(FocusSelectAllAdapter.singleton);
        
        jpicture.add(this.jTextWeight, gridBagConstraintValue);

        //--------------

        jpicture.add(new JLabel(I18n.s("Colore")), gridBagConstraintLabel);
        // Starts checked, meaning automatic colour; the listener enables or disables jButtonColor
        // to match, and load sets both states again.
        this.jCheckColor = new JCheckBox(I18n.s("colore automatico"), true);
        this.jCheckColor.addActionListener(this);
        jpicture.add(this.jCheckColor, gridBagConstraintValue);

        //--------------
        
        jpicture.add(
                new JLabel(""), gridBagConstraintLabel);
        // The colour button shows either the text "auto" or the chosen colour; save reads its
        // background when automatic colour is off.
        this.jButtonColor = new org.anon.JRoundButton(I18n.s("auto"), null,
                SwingConstants.LEFT);
        this.jButtonColor.addActionListener(this);
        jpicture.add(this.jButtonColor, gridBagConstraintValue);
        return jpicture;
    }

    private JPanel buildSequence(GridBagConstraints gridBagConstraintLabel, GridBagConstraints gridBagConstraintValue) {
        JPanel jpicture = new JPanel();
        jpicture.setLayout(new GridBagLayout());

        jpicture.add(new JLabel(I18n.s("Numero progressivo (es: 73)")), gridBagConstraintLabel);

        // The four radios map to the sequence modes in load and save; all are in one ButtonGroup,
        // so exactly one is selected, with "off" as the fallback.
        JPanel jpanel = new JPanel();
        jpanel.add(this.jRadioNone = new JRadioButton(I18n.s("off"), true));
        jpanel.add(this.jRadioTickey = new JRadioButton(I18n.s("STANDARD"), false));
        jpanel.add(this.jRadioAreaseq = new JRadioButton(I18n.s("reparto"), false));
        jpanel.add(this.jRadioTicseq = new JRadioButton(I18n.s("scontrino"), false));
        jpicture.add(jpanel, gridBagConstraintValue);
        ButtonGroup jbuttonGroup = new ButtonGroup();
        jbuttonGroup.add(this.jRadioNone);
        jbuttonGroup.add(this.jRadioTickey);
        jbuttonGroup.add(this.jRadioAreaseq);
        jbuttonGroup.add(this.jRadioTicseq);

        
        
        // The first two combo entries are special choices and the prefix list is copied in from
        // index 2 onward. load and save depend on these positions: index 0 means no prefix, index
        // 1 turns on the global useprefix registry flag, and any higher index is stored as the
        // area's own prefix.
        String [] v = new String[ScodaFactory.BARCODE_ALFA_SAFE_PREFIX.length + 2];
        v[0] = "Off";
        v[1] = "Random";
        System.arraycopy(ScodaFactory.BARCODE_ALFA_SAFE_PREFIX, 0, v, 2, ScodaFactory.BARCODE_ALFA_SAFE_PREFIX.length);
        
        //--------------

        jpicture.add(new JLabel(I18n.s("Prefisso alfa (es: M73)")), gridBagConstraintLabel);
        this.jCombo_prefix_seq = new JComboBox(v);
        jpicture.add(this.jCombo_prefix_seq, gridBagConstraintValue);

        //--------------
        
        jpicture.add(new JLabel(I18n.s("Codice a barre")), gridBagConstraintLabel);
        this.jCheckBarcode = new JCheckBox(I18n.s("stampa il codice a barre (ad uso eliminacode)"), false);
        jpicture.add(this.jCheckBarcode, gridBagConstraintValue);
        
        //--------------
        
        jpicture.add(new JLabel(I18n.s("Azzeramento automatico al nr")), gridBagConstraintLabel);
        this.jTextMaxseq =  new JTextField(6);

        // select all on focus gain
        this.jTextMaxseq.addFocusListener(FocusSelectAllAdapter.singleton);
        
        jpicture.add(this.jTextMaxseq, gridBagConstraintValue);

        //--------------

        jpicture.add(new JLabel(I18n.s("Azzera ora")), gridBagConstraintLabel);
        // Cleared on every load, so a reset requested once is not repeated the next time the
        // dialog is opened.
        this.jCheckSeqReset = new JCheckBox(I18n.s("riparte da 1 (solo per progr. scontrino e progr. reparto)"), false);
        jpicture.add(this.jCheckSeqReset, gridBagConstraintValue);

        //--------------

        jpicture.add(new JLabel(I18n.s("Stampa di cortesia*")), gridBagConstraintLabel);
        // These three radios read and write the global registry entry printer.sequence.courtesy
        // rather than a field of the area, so the choice applies to every area.
        JPanel jp = new JPanel();
        jp.add(this.jRadioCNone = new JRadioButton(I18n.s("off"), true));
        jp.add(this.jRadioCsmall = new JRadioButton(I18n.s("continuo"), false));
        jp.add(new JLabel(
                new ImageIcon(getClass().getClassLoader().getResource("img/ticket-cortesia-small.png"))));
        
        jp.add(this.jRadioCbig = new JRadioButton(I18n.s("separato"), false));
        jp.add(new JLabel(
                new ImageIcon(getClass().getClassLoader().getResource("img/ticket-cortesia-big.png"))));
        
        jpicture.add(jp, gridBagConstraintValue);
        ButtonGroup sg = new ButtonGroup();
        sg.add(this.jRadioCNone);
        sg.add(this.jRadioCsmall);
        sg.add(this.jRadioCbig);

        //--------------


        return jpicture;
    }
    private JPanel buildOptions(GridBagConstraints gridBagConstraintLabel, GridBagConstraints gridBagConstraintValue) {
        JPanel jpicture = new JPanel();
        jpicture.setLayout(new GridBagLayout());

        //--------------

        jpicture.add(new JLabel(I18n.s("Id")), gridBagConstraintLabel);
        this.JLabelId = new JLabel();
        jpicture.add(this.JLabelId, gridBagConstraintValue);

        //--------------
        
        jpicture.add(new JLabel(I18n.s("Auto decrement")), gridBagConstraintLabel);
        this.jCheckQuantity = new JCheckBox(I18n.s("decremento di 1pz di tutti gli elementi del reparto"), false);
        jpicture.add(this.jCheckQuantity, gridBagConstraintValue);
        
        //--------------

        jpicture.add(new JLabel(""), gridBagConstraintLabel);
        // Example text only; it shows the effect of the auto-decrement checkbox stored through
        // setQtArea.
        jpicture.add(new JLabel("(es: vendo 2 risotti ai funghi -> tutti i risotti calano di 2 unita' perche' ho i piatti contati)"), gridBagConstraintValue);




        return jpicture;
    }
    private JPanel buildButtons() {
        JPanel bp = new JPanel();
        bp.setLayout(new BoxLayout(bp, BoxLayout.PAGE_AXIS));

        bp.add(new JLabel(" "));
        jButtonOk = new JButton(I18n.s("Ok"));
        jButtonOk.setDefaultCapable(true);
        jButtonOk.addActionListener(this);
        bp.add(jButtonOk);

        jButtonCancel = new JButton(I18n.s("Cancel"));
        jButtonCancel.addActionListener(this);
        bp.add(jButtonCancel);
        return bp;
    }

    /**
     * Exceptions from any branch, such as a number format error from save, are caught here and
     * shown with GuiUtils.showException. Because setVisible(false) comes after save, a failed save
     * leaves the dialog open.
     */
    public void actionPerformed(ActionEvent ev) {
        try {
            if (ev.getSource().equals(jButtonCancel)) {
                setVisible(false);
                return;
            } else if (ev.getSource().equals(jButtonOk)) {
                save();
                setVisible(false);
                return;
            } else if (ev.getSource().equals(this.jButtonColor)) {
                // A null result means the chooser was cancelled, and nothing changes. Otherwise
                // the round button takes the colour and its label shows the RGB with the alpha
                // byte masked off. For example, opaque red has getRGB 0xFFFF0000, which is masked
                // to 0xFF0000. Choosing a colour also unchecks automatic colour.
                Color nc = javax.swing.JColorChooser.showDialog(
                        AreaPropertyDialog.this, "Background Color",
                        this.jButtonColor.getBackground());
                if (nc != null) {
                    ((org.anon.JRoundButton) this.jButtonColor)
                    .setButColor(nc);

                    this.jButtonColor.setText(
                            ZenvirixCfg.int_to_hex6(nc.getRGB() & 0xFFFFFF));
                    this.jCheckColor.setSelected(false);
                }
                return;
            } else if (ev.getSource().equals(this.jCheckColor)) {
                if (this.jCheckColor.isSelected()) {
                    this.jButtonColor.setEnabled(false);
                } else {
                    this.jButtonColor.setEnabled(true);
                }
                return;
            } 

        } catch (Exception e) {
            GuiUtils.showException(this, e);
        }
    }

    /**
     * Looks the key up in AreaCache. A null result is treated as a new area: a fresh AreaBean is
     * created and the Id label reads "new". Every widget is then overwritten from the bean or the
     * registry, so no value carries over from an earlier load.
     */
    public void load(Integer idKey) throws Exception {

        this.areaBean = AreaCache.singleton().areaData(idKey);
        if (this.areaBean == null) {
            this.areaBean = new AreaBean();
            this.JLabelId.setText("new");
        } else {
            this.JLabelId.setText("" + this.areaBean.getAreaKey());
        }

        this.jTextDesc.setText(this.areaBean.getAreaDesc());
        // A null weight is shown as empty text, and save turns empty text back into null, so the
        // value round-trips.
        if (this.areaBean.getAreaWeight() == null) {
            this.jTextWeight.setText("");
        } else {
            this.jTextWeight.setText("" + this.areaBean.getAreaWeight());
        }

        // SEQ_OFF and any value without its own case fall to default and select "off".
        switch (this.areaBean.getRSequence()) {
        case AreaBean.SEQ_TICKEY:
            this.jRadioTickey.setSelected(true);
            break;
        case AreaBean.SEQ_AREASEQ:
            this.jRadioAreaseq.setSelected(true);
            break;
        case AreaBean.SEQ_TICSEQ:
            this.jRadioTicseq.setSelected(true);
            break;
        default:
            this.jRadioNone.setSelected(true);
        break;

        }


        // Registry values 1 and 2 pick the two courtesy styles; any other value selects "off".
        // save writes "0", "1" or "2" back.
        switch (Helper.singleton().zenvirixCfg.intRegProperty("printer.sequence.courtesy"))
        {
        case 1: this.jRadioCsmall.setSelected(true); break;
        case 2: this.jRadioCbig.setSelected(true); break;
        default: this.jRadioCNone.setSelected(true); break;
        }
        
        this.jCheckBarcode.setSelected(this.areaBean.isArea_Bitopt_Barcode());
 
        // When the global prefix flag is not set, the area's own prefix is matched against the
        // combo entries and index 0 is kept if nothing matches. A null or empty prefix therefore
        // shows "Off". When the flag is set, "Random" (index 1) is shown regardless of the area's
        // stored prefix.
        if (!Helper.singleton().zenvirixCfg.isRegProperty("printer.sequence.useprefix"))
        {
            this.jCombo_prefix_seq.setSelectedIndex(0);


            String pref_seq = DbUtils.nvl(this.areaBean.getArea_prefix_seq(), "");
            for (int qq = 0; qq < this.jCombo_prefix_seq.getItemCount(); qq++)
            {
                if (this.jCombo_prefix_seq.getItemAt(qq).equals(pref_seq))
                {
                    this.jCombo_prefix_seq.setSelectedIndex(qq);
                    break;
                }
            }
        } else
            this.jCombo_prefix_seq.setSelectedIndex(1);


        this.jTextMaxseq.setText("" + this.areaBean.getArea_Maxseq());
        this.jCheckSeqReset.setSelected(false);

        this.jCheckQuantity.setSelected(this.areaBean.isQtArea());
        
        // A stored colour other than AREA_BGCOLOR_AUTO is rebuilt into a Color, painted on the
        // button and shown as its masked RGB text, with automatic colour unchecked. Otherwise the
        // button reads "auto" and is disabled.
        if (this.areaBean.getArea_bgcolor().intValue() != AreaBean.AREA_BGCOLOR_AUTO) {
            Color newColor = new Color(this.areaBean.getArea_bgcolor()
                    .intValue());

            ((org.anon.JRoundButton) this.jButtonColor).setButColor(newColor);

            this.jButtonColor.setText(
                    ZenvirixCfg.int_to_hex6(newColor.getRGB() & 0xFFFFFF));

            this.jCheckColor.setSelected(false);
            this.jButtonColor.setEnabled(true);
        } else {
            this.jButtonColor.setText("auto");
            this.jCheckColor.setSelected(true);
            this.jButtonColor.setEnabled(false);
        }

        // Resets the view to the first tab and makes Ok the default button, so Enter triggers
        // save. pack resizes the dialog for the loaded content.
        this.jTextDesc.grabFocus();
        this.jTabs.setSelectedIndex(0);
        getRootPane().setDefaultButton(jButtonOk);
        pack();

    }

    /**
     * Non-numeric text in the weight or max-sequence field makes new Integer throw. Fields
     * assigned before that point are already set on the bean, but nothing has yet been written to
     * the registry or the cache.
     */
    private void save() throws Exception {
        this.areaBean.setAreaDesc(this.jTextDesc.getText());
        if (this.jTextWeight.getText().equals("")) {
            this.areaBean.setAreaWeight(null);
        } else {
            this.areaBean.setAreaWeight(new Integer(this.jTextWeight.getText()));
        }

        if (this.jRadioTickey.isSelected()) {
            this.areaBean.setRSequence(AreaBean.SEQ_TICKEY);
        } else if (this.jRadioAreaseq.isSelected()) {
            this.areaBean.setRSequence(AreaBean.SEQ_AREASEQ);
        } else if (this.jRadioTicseq.isSelected()) {
            this.areaBean.setRSequence(AreaBean.SEQ_TICSEQ);
        } else {
            this.areaBean.setRSequence(AreaBean.SEQ_OFF);
        }

        // bit 2: print barcode
        this.areaBean.setArea_Bitopt(
                (0)
                +(this.jCheckBarcode.isSelected() ? AreaBean.AREA_BITOPT_BARCODE : 0)
        );
        
        // With automatic colour on, the AUTO marker is stored. Otherwise the button background is
        // stored with its alpha byte masked off, so the value fits in 24 bits.
        if (this.jCheckColor.isSelected()) {
            this.areaBean.setArea_bgcolor(AreaBean.AREA_BGCOLOR_AUTO);
        } else {
            Color nc = this.jButtonColor.getBackground();
            this.areaBean.setArea_bgcolor(nc.getRGB() & 0xFFFFFF);
        }
        
        
        // getRegBeanXorNew yields a registry bean for the key, which is written immediately. This
        // happens before the area itself is saved, so the courtesy setting is stored even if a
        // later step fails.
        RegistryBean regb = Helper.singleton().zenvirixCfg.getRegBeanXorNew("printer.sequence.courtesy");
        if (this.jRadioCsmall.isSelected())
            regb.setRegValue("1");
        else if (this.jRadioCbig.isSelected())
            regb.setRegValue("2");
        else
            regb.setRegValue("0");

        RegistryFactory.writeRegistry(regb);

        // The flag defaults to "off" and only index 1 turns it on. Index 0 and index 1 both store
        // an empty prefix, and any other index stores the selected entry's text as the area's
        // prefix.
        RegistryBean regp = Helper.singleton().zenvirixCfg.getRegBeanXorNew("printer.sequence.useprefix");
        regp.setRegValue("off");
        
        String xprefix = (String)this.jCombo_prefix_seq.getSelectedItem(); 
        if (this.jCombo_prefix_seq.getSelectedIndex() == 0)
            xprefix ="";
        else if (this.jCombo_prefix_seq.getSelectedIndex() == 1)
        {
            regp.setRegValue("on");
            xprefix = "";
        }
        this.areaBean.setArea_prefix_seq(xprefix);
        
        RegistryFactory.writeRegistry(regp);
        
        
        // Empty text leaves the bean's previous max-sequence value unchanged; it does not clear
        // it.
        if (!this.jTextMaxseq.getText().equals(""))
            this.areaBean.setArea_Maxseq(new Integer(this.jTextMaxseq.getText()));
        
        this.areaBean.setQtArea(this.jCheckQuantity.isSelected());

        AreaCache.singleton().saveBean(this.areaBean);

        // The sequence reset to 1 runs only after saveBean has stored the area. It is controlled
        // by the checkbox, which load clears each time.
        if (this.jCheckSeqReset.isSelected())
        {
            AreaFactory qq = new AreaFactory();
            qq.resetSequence(this.areaBean, 1);
        }
    }


}
