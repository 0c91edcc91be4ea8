/*
 * Builds a modal Swing dialog that creates or edits one article across four tabs, then writes the
 * edited values back through the article cache. A caller constructs it, calls load with an article
 * key, then shows it. load fills every widget from the cached bean, or from a fresh bean when the
 * cache returns none. One actionPerformed handler reacts to the buttons and checkboxes. Ok runs
 * save, which copies the widgets into the same bean held in articleBean, checks the area and
 * composite selections, persists the bean and sends a quantity alert when the quantity changed.
 * Any exception is logged, shown in a message box, and leaves the dialog open.
 */
package zenvirix.gui;

import zenvirix.dao.ArticleBean;
import zenvirix.dao.ArticleCache;
import zenvirix.dao.DbSelect;
import zenvirix.util.CentInteger;
import zenvirix.util.CommaField;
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
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.AbstractListModel;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;

import org.anon.JRoundButton;

/**
 * questo dialog crea/modifica articoli e varianti
 */
public final class ArticlePropertyDialog2 extends JDialog implements ActionListener {
    private static Logger log = Logger.getLogger(ArticlePropertyDialog2.class.getName());

    /**
     * Position of the fixed-price menu tab in jTabs. It matches the fourth addTab call in build,
     * so reordering the tabs means changing this value too.
     */
    private static final int COMPOSITE_TAB = 3;

    /**
     * Shared constraints for label cells: a single cell anchored at line start. Every tab builder
     * reuses this one instance, which works because GridBagLayout copies the constraints on each
     * add.
     */
    GridBagConstraints gbLabel;

    /**
     * Constraints for input cells. REMAINDER width ends the grid row, so each label and input pair
     * fills exactly one row.
     */
    GridBagConstraints gbInput;

    JTabbedPane jTabs;

    // elenco di tutti gli articletype
    private static final Integer[] atCodeList = { ArticleBean.ART_TYPE_NORMAL, ArticleBean.ART_TYPE_MODIFIER,
            ArticleBean.ART_TYPE_COMPOSITE, ArticleBean.ART_TYPE_TAG, ArticleBean.ART_TYPE_CONSTPRICE,
            ArticleBean.ART_TYPE_DISCOUNTFIX, ArticleBean.ART_TYPE_DISCOUNTPERC };

    /**
     * Texts shown in jComboArtType, parallel by index to atCodeList. load selects the index whose
     * code equals the bean type, and save maps the selected index back through atCodeList, so both
     * arrays must keep the same length and order. The text after each arrow tells the user what
     * the price field means for that type.
     */
    private static final String[] atLabelList = { "Articolo -> prezzo",
            "Variante articolo -> ± prezzo", "Menu prezzo fisso -> importo",
            "Etichetta/marcatore -> (lasciare 0)",
            "Convezione a prezzo fisso -> importo",
            "Buono sconto sullo scontrino -> importo",
            "Sconto sullo scontrino -> percentuale" };

    JButton jButtonColor;

    JCheckBox jCheckColor;

    JTextField jTextBarcode;

    /**
     * Shows the short descriptions of articleList. Its selected indices are positions in
     * articleList.
     */
    JList jListArticles;

    JLabel JLabelId;

    JTextField jTextShortDesc;

    JTextField jTextQt;

    JTextField jTextPrice;

    JTextField jTextAccelerator;

    JTextField jTextWeight;

    JTextField jTextCauzPrice;

    JCheckBox jCheckEnabled;

    JCheckBox jCheckHidden;

    JCheckBox jCheckLimit;

    JComboBox jComboArtType;

    JComboBox jComboArtCtag;

    JTextArea jTextLongDesc;

    /**
     * Single-selection area list; save refuses to continue while nothing is selected.
     */
    JList jListArea;

    JButton jButtonOk;

    JButton jButtonCancel;

    JButton jButtonAZ;

    /**
     * The bean being edited. load assigns it and save changes it in place before handing it to the
     * cache.
     */
    ArticleBean articleBean = null;

    /** Quantity at load, so a save that failed and left the bean changed still sees the change. */
    Integer loadedQt = null;

    /**
     * Normal articles offered as menu components. load refills it only for composite articles, and
     * its order must stay in step with jListArticles.
     */
    ArrayList<ArticleBean> articleList = new ArrayList<ArticleBean>();

    /**
     * @param owner
     *            parent
     */
    public ArticlePropertyDialog2(JFrame owner) {
        // Modal, so the caller's setVisible blocks until Ok or Cancel disposes the dialog.
        super(owner, true);
        build();
        setLocationRelativeTo(owner);
    }

    /**
     * build UI
     */
    private void build() {
        setTitle(I18n.s("Article"));
        setDefaultCloseOperation(HIDE_ON_CLOSE);
        getContentPane().setLayout(new BorderLayout());
        gbLabel = new GridBagConstraints();
        gbLabel.anchor = GridBagConstraints.LINE_START;
        gbLabel.insets = new Insets(2, 2, 2, 2);
        gbInput = new GridBagConstraints();
        gbInput.anchor = GridBagConstraints.LINE_START;
        gbInput.gridwidth = GridBagConstraints.REMAINDER;
        gbInput.insets = new Insets(2, 2, 2, 2);
        jTabs = new JTabbedPane(JTabbedPane.TOP);
        jTabs.addTab(I18n.s("Generale"), buildBasic());
        jTabs.addTab(I18n.s("Visualizza"), buildViewopt());
        jTabs.addTab(I18n.s("Opzioni"), buildAdvanced());
        jTabs.addTab(I18n.s("Menu prezzo fisso"), buildComposite());
        getContentPane().add(jTabs, BorderLayout.CENTER);
        // The Ok and Cancel buttons stack vertically at the trailing side of the tabs.
        getContentPane().add(buildButtons(), BorderLayout.AFTER_LINE_ENDS);
        // collega ESC al bottone cancel
        getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
                .put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "escape");
        // ESC clicks the Cancel button programmatically, so it takes the same path as a real click
        // and ends in dispose.
        getRootPane().getActionMap().put("escape", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent ae) {
                jButtonCancel.doClick();
            }
        });
    }

    // ///////////////////////////////////////////////////////////////////////
    // C R E A T E  T A B S
    // ///////////////////////////////////////////////////////////////////////        

    private JPanel buildBasic() {
        // scheda generale
        JPanel panel = new JPanel();
        panel.setLayout(new GridBagLayout());
        // main categoria
        panel.add(new JLabel(I18n.s("Reparto")), gbLabel);
        jListArea = new JList(new AreaListModel());
        jListArea.setVisibleRowCount(5);
        jListArea.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        panel.add(new JScrollPane(jListArea), gbInput);
        // description
        panel.add(new JLabel(I18n.s("Descrizione")), gbLabel);
        jTextShortDesc = new JTextField(32);
        jTextShortDesc.addFocusListener(FocusSelectAllAdapter.singleton);
        panel.add(jTextShortDesc, gbInput);
        // prezzo
        panel.add(new JLabel(I18n.s("Prezzo al pubblico")), gbLabel);
        JPanel jpt = new JPanel();
        jComboArtType = new JComboBox(atLabelList);
        jComboArtType.addActionListener(this);
        jpt.add(jComboArtType, gbInput);
        jTextPrice = new JTextField(6);
        jTextPrice.addFocusListener(FocusSelectAllAdapter.singleton);
        jpt.add(jTextPrice, gbInput);
        panel.add(jpt, gbInput);
        // acceleratore
        panel.add(new JLabel(I18n.s("Acceleratore tastiera")), gbLabel);
        JPanel jpac = new JPanel();
        jTextAccelerator = new JTextField(6);
        jTextAccelerator.addFocusListener(FocusSelectAllAdapter.singleton);
        jpac.add(jTextAccelerator);
        // Opens AzDialog to pick a letter no article uses yet. A non-null result replaces the
        // accelerator text.
        jButtonAZ = new JButton(I18n.s("A-Z"));
        jButtonAZ.addActionListener(this);
        jpac.add(jButtonAZ);
        jpac.add(new JLabel("opzionale: uno o piu' tasti/scorciatoia"));
        panel.add(jpac, gbInput);
        panel.add(new JLabel(""), gbLabel);
        panel
                .add(new JLabel(
                        "(gli articoli combinati utilizzano lo stesso acceleratore)"),
                        gbInput);
        return panel;
    }

    private JPanel buildViewopt() {
        // scheda visualizza
        JPanel panel = new JPanel();
        panel.setLayout(new GridBagLayout());
        // enabled
        panel.add(new JLabel(I18n.s("Enabled/disabled")), gbLabel);
        jCheckEnabled = new JCheckBox(I18n.s("enabled"), false);
        panel.add(jCheckEnabled, gbInput);
        // limit
        panel.add(new JLabel(I18n.s("Limit quantity")), gbLabel);
        jCheckLimit = new JCheckBox(I18n.s("enabled"), false);
        panel.add(jCheckLimit, gbInput);
        // Toggling this box sets the quantity field: checked enables it with a starting value of
        // 10, unchecked disables it and writes ArticleBean.NO_AVAIL_QT, which save then parses
        // back as the quantity.
        jCheckLimit.addActionListener(this);
        // quantità
        panel.add(new JLabel(I18n.s("Quantity available")), gbLabel);
        jTextQt = new JTextField(6);
        jTextQt.addFocusListener(FocusSelectAllAdapter.singleton);
        panel.add(jTextQt, gbInput);
        // long desc
        panel.add(new JLabel(I18n.s("Descrizione lunga/tooltip")), gbLabel);
        jTextLongDesc = new JTextArea(3, 32);
        jTextLongDesc.addFocusListener(FocusSelectAllAdapter.singleton);
        panel.add(new JScrollPane(jTextLongDesc), gbInput);
        // colore di bg
        panel.add(new JLabel(I18n.s("Colore")), gbLabel);
        // Automatic colour starts checked. The colour button shows either the text auto or the hex
        // code of a chosen colour.
        jCheckColor = new JCheckBox(I18n.s("colore automatico"), true);
        jCheckColor.addActionListener(this);
        panel.add(jCheckColor, gbInput);
        // colore di bg
        panel.add(new JLabel(""), gbLabel);
        jButtonColor = new JRoundButton(I18n.s("auto"), null, 2);
        jButtonColor.addActionListener(this);
        panel.add(jButtonColor, gbInput);
        // nascosto
        panel.add(new JLabel("Nascosto"), gbLabel);
        jCheckHidden = new JCheckBox("nascondi l'articolo dalla schermata bottoni", false);
        panel.add(jCheckHidden, gbInput);
        // return
        return panel;
    }

    private JPanel buildAdvanced() {
        // scheda opzioni
        JPanel panel = new JPanel();
        panel.setLayout(new GridBagLayout());
        // id
        panel.add(new JLabel(I18n.s("Id")), gbLabel);
        JLabelId = new JLabel();
        panel.add(JLabelId, gbInput);
        // weight
        panel.add(new JLabel(I18n.s("Importance (auto)")), gbLabel);
        jTextWeight = new JTextField(6);
        jTextWeight.addFocusListener(FocusSelectAllAdapter.singleton);
        panel.add(jTextWeight, gbInput);
        // barcode
        panel.add(new JLabel(I18n.s("Codice a barre EAN13")), gbLabel);
        jTextBarcode = new JTextField(13);
        jTextBarcode.addFocusListener(FocusSelectAllAdapter.singleton);
        jTextBarcode.addActionListener(this);
        // The key listener consumes Enter on key press. Swing then skips the key bindings for that
        // event, so Enter here neither fires the field's action nor reaches the Ok default button.
        jTextBarcode.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent ke) {
                if (ke.getKeyCode() == KeyEvent.VK_ENTER) {
                    ke.consume();
                }
            }
        });
        panel.add(jTextBarcode, gbInput);
        // cauzione
        panel.add(new JLabel(I18n.s("Cauzione (scorporo)")), gbLabel);
        jTextCauzPrice = new JTextField(6);
        jTextCauzPrice.addFocusListener(FocusSelectAllAdapter.singleton);
        panel.add(jTextCauzPrice, gbInput);
        // tag
        panel.add(new JLabel(I18n.s("Categoria merceologica")), gbLabel);
        jComboArtCtag = new JComboBox();
        // Editable, so a category that no article has yet can be typed in. load and save therefore
        // go through the editor item, not the selected item.
        jComboArtCtag.setEditable(true);
        panel.add(jComboArtCtag, gbInput);
        return panel;
    }

    private JPanel buildComposite() {
        // scheda menu prezzo fisso
        JPanel panel = new JPanel();
        panel.setLayout(new GridBagLayout());
        // articles
        panel.add(new JLabel(I18n.s("Composizione")), gbLabel);
        jListArticles = new JList();
        jListArticles.setModel(new AbstractListModel() {
            @Override
            public int getSize() {
                return articleList.size();
            }

            @Override
            public Object getElementAt(int idx) {
                // Index -1 is not a real row. load calls getElementAt(-1) after replacing
                // articleList, which fires a change over the whole range so the list repaints with
                // the new contents.
                if (idx == -1) {
                    fireContentsChanged(this, 0, getSize());
                    return null;
                } else {
                    ArticleBean artBean = articleList.get(idx);
                    return artBean.getShortDesc();
                }
            }
        });
        jListArticles.setVisibleRowCount(15);
        jListArticles.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        panel.add(new JScrollPane(jListArticles), gbInput);
        panel.add(new JLabel(""), gbLabel);
        panel.add(new JLabel(I18n.s("usa ctrl e shift per selezione multipla")), gbInput);
        return panel;
    }

    /**
     * BUILD BUTTONS
     */
    private JPanel buildButtons() {
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.PAGE_AXIS));
        panel.add(new JLabel(" "));
        jButtonOk = new JButton(I18n.s("Ok"));
        // This only allows Ok to be a default button; load makes it the root pane's default so
        // Enter triggers Ok.
        jButtonOk.setDefaultCapable(true);
        jButtonOk.addActionListener(this);
        panel.add(jButtonOk);
        jButtonCancel = new JButton(I18n.s("Cancel"));
        jButtonCancel.addActionListener(this);
        panel.add(jButtonCancel);
        return panel;
    }

    // /////////////////////////////////////////////////////////////////////
    // A C T I O N S
    // /////////////////////////////////////////////////////////////////////

    @Override
    public void actionPerformed(ActionEvent ae) {
        // Exceptions from any branch, including the validation messages save throws, are caught
        // below. For Ok this means dispose is skipped and the user can correct the input.
        try {
            if (ae.getSource().equals(jButtonCancel)) {
                this.dispose();
            } else if (ae.getSource().equals(jButtonOk)) {
                save();
                this.dispose();
            } else if (ae.getSource().equals(jButtonAZ)) {
                AzDialog azDialog = new AzDialog(this);
                String accel = azDialog.dialog();
                if (accel != null) {
                    jTextAccelerator.setText(accel);
                }
            } else if (ae.getSource().equals(jCheckLimit)) {
                if (jCheckLimit.isSelected()) {
                    jTextQt.setEnabled(true);
                    jTextQt.setText("10");
                } else {
                    jTextQt.setEnabled(false);
                    jTextQt.setText("" + ArticleBean.NO_AVAIL_QT);
                }
            } else if (ae.getSource().equals(jButtonColor)) {
                // The chooser returns null when cancelled, which leaves the current colour
                // unchanged.
                Color newColor = JColorChooser.showDialog(this, "Background Color", jButtonColor.getBackground());
                if (newColor != null) {
                    ((JRoundButton) jButtonColor).setButColor(newColor);
                    // tronca il canale alpha se presente
                    jButtonColor.setText(ZenvirixCfg.int_to_hex6(newColor.getRGB() & 0xffffff));
                    // Picking an explicit colour clears automatic colour, so save stores the
                    // chosen RGB value.
                    jCheckColor.setSelected(false);
                }
            } else if (ae.getSource().equals(jCheckColor)) {
                // While automatic colour is checked the colour button is disabled and save ignores
                // its background.
                if (jCheckColor.isSelected())
                    jButtonColor.setEnabled(false);
                else
                    jButtonColor.setEnabled(true);
            }
        } catch (Exception ex) {
            log.log(Level.SEVERE, "exception", ex);
            // The message is passed through I18n before it is shown.
            JOptionPane.showMessageDialog(this, I18n.s(ex.getMessage()));
        }
    }

    // //////////////////////////////////////////////////////////////////////
    // B U S I N E S S
    // //////////////////////////////////////////////////////////////////////

    /**
     * carica/crea articolo
     */
    public void load(Integer artKey, int defType) throws Exception {
        log.fine("load artKey=" + artKey);
        // read basic information
        this.articleBean = ArticleCache.singleton().articleData(artKey);
        // When the cache returns null, the dialog edits a new bean. A defType of -1 keeps the new
        // bean's own default type.
        if (this.articleBean == null) {
            this.articleBean = new ArticleBean();
            if (defType != -1)
                this.articleBean.setArtType(defType);
            JLabelId.setText("new");
        } else {
            JLabelId.setText("" + this.articleBean.getArtKey());
        }
        loadedQt = this.articleBean.getAvailQt();
        // alcuni campi sono validi per tutti i tipi
        jTextShortDesc.setText(this.articleBean.getShortDesc());
        jTextLongDesc.setText(this.articleBean.getLongDesc());
        // barcode
        jTextBarcode.setText(this.articleBean.getArt_barcode_ean13());
        // carica combos con tutti i valori possibili di ARTCTAG tranne vuoto e null
        jComboArtCtag.removeAllItems();
        // The empty first item lets the user clear the category.
        jComboArtCtag.addItem("");
        DbSelect dbSelect = new DbSelect("select distinct art_ctag from article order by art_ctag");
        while (dbSelect.rs.next()) {
            String str = dbSelect.rs.getString(1);
            if (str != null && !str.equals(""))
                jComboArtCtag.addItem(str);
        }
        dbSelect.close();
        // seleziona correttamente
        String artCtag = this.articleBean.getArtCtag();
        if (artCtag != null) {
            // The value is set through the editor, so it shows even when it is not among the
            // loaded items.
            jComboArtCtag.getEditor().setItem(artCtag);
        }
        // quantità
        if (this.articleBean.getAvailQt().equals(ArticleBean.NO_AVAIL_QT)) {
            // The no-limit value clears the box and disables the field, but the field still shows
            // that value, and save writes it back unchanged.
            jCheckLimit.setSelected(false);
            jTextQt.setEnabled(false);
        } else {
            jCheckLimit.setSelected(true);
            jTextQt.setEnabled(true);
        }
        jTextQt.setText("" + this.articleBean.getAvailQt());
        // prices
        jTextPrice.setText(CentInteger.toString(this.articleBean.getsell_price(), false));
        jTextCauzPrice.setText(CentInteger.toString(this.articleBean.getcauz_price(), false));
        jTextAccelerator.setText(this.articleBean.getAccKey());
        // article weight
        if (this.articleBean.getArtWeight() == null)
            jTextWeight.setText("");
        else
            jTextWeight.setText("" + this.articleBean.getArtWeight());
        jCheckEnabled.setSelected(this.articleBean.isArt_Enabled());
        jCheckHidden.setSelected(this.articleBean.isArt_Bitopt_Hidden());
        // article bg color (-2 = automatico)
        if (this.articleBean.getArt_bgcolor().intValue() != -2) {
            Color artColor = new Color(this.articleBean.getArt_bgcolor().intValue());
            ((JRoundButton) jButtonColor).setButColor(artColor);
            // Masking with 0xffffff drops the alpha byte. For example, a stored 0x336699 gives
            // getRGB 0xFF336699, and the mask yields 0x336699, the same form that save stores.
            jButtonColor.setText(ZenvirixCfg.int_to_hex6(artColor.getRGB() & 0xffffff));
            jCheckColor.setSelected(false);
            jButtonColor.setEnabled(true);
        } else {
            jButtonColor.setText("auto");
            jCheckColor.setSelected(true);
            jButtonColor.setEnabled(false);
        }
        // Visibility is reset first because an earlier load of a normal article may have hidden
        // the combo. For normal articles the combo is hidden, so their type cannot be changed
        // here.
        jComboArtType.setVisible(true);
        for (int i = 0; i < atCodeList.length; i++) {
            if (atCodeList[i].equals(this.articleBean.getArtType())) {
                jComboArtType.setSelectedIndex(i);
                if (atCodeList[i].equals(ArticleBean.ART_TYPE_NORMAL)) {
                    // regola default esclude questo valore
                    jComboArtType.setVisible(false);
                }
                break;
            }
        }
        ((AreaListModel) jListArea.getModel()).refresh();
        // A negative index means the bean's area is not in the refreshed list. No area is then
        // selected, and save will insist on one.
        int areaIndex = ((AreaListModel) jListArea.getModel()).getIndexFromAreaKey(this.articleBean.getArtArea());
        if (areaIndex < 0)
            jListArea.clearSelection();
        else
            jListArea.setSelectedIndex(areaIndex);
        // decide er il tab definitions
        if (this.articleBean.getArtType().intValue() == ArticleBean.ART_TYPE_COMPOSITE) {
            jTabs.setEnabledAt(COMPOSITE_TAB, true);
            // necessitiamo l'elenco degli articoli per costruire la lista
            articleList = ArticleCache.singleton().selectArticlesNormal(false);
            jListArticles.clearSelection();
            // daymenu_keys holds the member article keys as comma-separated text. Each listed
            // article whose key appears in it is selected at its own index.
            CommaField cf = new CommaField(this.articleBean.getdaymenu_keys());
            // in parallelo
            for (int i = 0; i < articleList.size(); i++) {
                if (cf.contains(articleList.get(i).getArtKey())) {
                    jListArticles.addSelectionInterval(i, i);
                }
            }
            // refresh list
            jListArticles.getModel().getElementAt(-1);
        } else {
            jTabs.setEnabledAt(COMPOSITE_TAB, false);
        }
        // The dialog always reopens on the first tab, with focus on the area list.
        jTabs.setSelectedIndex(0);
        getRootPane().setDefaultButton(jButtonOk);
        jListArea.grabFocus();
        pack();
    }

    /**
     * salva il dato
     */
    private void save() throws Exception {
        // conserva vecchio valore
        Integer oldQt = loadedQt;
        // Fields are copied into the bean in order. A parse or validation failure partway through
        // leaves the earlier fields already changed in articleBean, which is why the old quantity
        // comes from loadedQt rather than from the bean.
        articleBean.setShortDesc(jTextShortDesc.getText());
        articleBean.setLongDesc(jTextLongDesc.getText());
        articleBean.setArt_barcode_ean13(jTextBarcode.getText());
        // The editor item is read so that a newly typed category is kept.
        articleBean.setArtCtag(jComboArtCtag.getEditor().getItem().toString());
        // livelli di quantita'
        articleBean.setAvailQt(new Integer(jTextQt.getText()));
        // prezzi
        articleBean.setsell_price(new Integer(CentInteger.parseInt(jTextPrice.getText())));
        // new Integer and CentInteger.parseInt can throw on text that is not a number.
        // actionPerformed reports the error and the dialog stays open.
        articleBean.setcauz_price(new Integer(CentInteger.parseInt(jTextCauzPrice.getText())));
        // acceleratore
        articleBean.setAccKey(jTextAccelerator.getText());
        // options bitopt
        int artBitopt = (jCheckEnabled.isSelected() ? ArticleBean.ART_BITOPT_ENABLED : 0)
                + (jCheckHidden.isSelected() ? ArticleBean.ART_BITOPT_HIDDEN : 0);
        // Each checked box adds its flag constant, and both unchecked gives 0.
        articleBean.setArt_Bitopt(artBitopt);
        // categoria
        if (jListArea.getSelectedIndex() == -1)
            throw new Exception("Please select one area");
        // The selected index is translated to an area key through the same model that load used to
        // find the index.
        articleBean.setArtArea(((AreaListModel) jListArea.getModel())
                .getAreaKeyFromIndex(jListArea.getSelectedIndex()));
        // article weight
        if (jTextWeight.getText().equals("")) {
            // An empty weight is stored as null, which load turns back into an empty field.
            articleBean.setArtWeight(null);
        } else {
            articleBean.setArtWeight(new Integer(jTextWeight.getText()));
        }
        // article bgcolor
        if (jCheckColor.isSelected())
            articleBean.setArt_bgcolor(-2);
        else {
            Color color = jButtonColor.getBackground();
            // The colour is masked to 24 bits, the same way load does, so the stored value carries
            // no alpha.
            articleBean.setArt_bgcolor(color.getRGB() & 0xffffff);
        }
        // tipo articolo
        articleBean.setArtType(atCodeList[jComboArtType.getSelectedIndex()]);
        // tab definitions
        if (articleBean.getArtType().intValue() == ArticleBean.ART_TYPE_COMPOSITE) {
            // A composite needs at least one component. Keys are taken from articleList in
            // ascending index order and joined into comma-separated text.
            CommaField cf = new CommaField();
            int[] selectedIdx = jListArticles.getSelectedIndices();
            if (selectedIdx.length <= 0)
                throw new Exception("selezionare almeno un articolo");
            for (int element : selectedIdx) {
                cf.add(articleList.get(element).getArtKey(), true);
            }
            articleBean.setdaymenu_keys(cf.getCsv());
        } else {
            // Other types clear the component list so no stale keys remain.
            articleBean.setdaymenu_keys(null);
        }
        ArticleCache.singleton().saveBean(articleBean);
        // se la qty è modificata chiama in ogni caso alert
        if (!articleBean.getAvailQt().equals(oldQt)) {
            // The comparison uses the quantity from load time. For example, loading with no limit
            // and then checking the limit saves 10, which differs from the old value and sends the
            // alert.
            Helper.singleton().sender.articleQtAlert(articleBean);
        }
    }
}
