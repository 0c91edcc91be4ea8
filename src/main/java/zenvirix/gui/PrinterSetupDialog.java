/*
 * Modal Swing editor for one PrinterBean. dialog() fills seven tabs of controls from the bean
 * through load(), then blocks while the user edits. On Ok, save() copies the controls back into
 * the bean, writes three registry entries, and dialog() returns true. Area, seat and logo-position
 * choices live in the static Selene arrays, which load() rebuilds from the area and seat tables
 * and which the list models read on every call. Logos work differently: Add, Replace and Remove
 * write to the logo table at once, and each logo's positions are kept in the bean's
 * prn_logopos_json map, which the list listeners keep in step with jListLogopos.
 */
package zenvirix.gui;

import zenvirix.dao.AreaBean;
import zenvirix.dao.AreaFactory;
import zenvirix.dao.DbSelect;
import zenvirix.dao.DbUtils;
import zenvirix.dao.LogoBean;
import zenvirix.dao.PrinterBean;
import zenvirix.dao.RegistryBean;
import zenvirix.dao.RegistryFactory;
import zenvirix.dao.SeatBean;
import zenvirix.dao.SeatFactory;
import zenvirix.printer.PrinterExtra;
import zenvirix.printer.PrinterManager;
import zenvirix.util.GuiUtils;
import zenvirix.util.Helper;
import zenvirix.util.I18n;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.print.PageFormat;
import java.awt.print.PrinterJob;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.logging.Logger;

import javax.print.PrintService;
import javax.swing.AbstractAction;
import javax.swing.AbstractListModel;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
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
import javax.swing.border.TitledBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.json.JSONObject;
import org.mariottini.JFontChooser;

/** characteristics of a printer */
@SuppressWarnings({"serial", "deprecation", "unchecked", "rawtypes"})
public final class PrinterSetupDialog extends JDialog implements ActionListener, ListSelectionListener {
    // Logs loaded and saved selections, logo counts, and any event whose source is not one of the
    // handled controls.
    private static Logger log = Logger.getLogger(PrinterSetupDialog.class.getName());

    // Tab order is fixed by build(). dialog() depends on index 3 being the Ascii tab and index 4
    // the Grafica tab.
    JTabbedPane jTabs;
   
    /** list things up to show in dropdown */
    public static Selene[] LOGOPOS_LIST = new Selene[0];
    // Rebuilt by load() as "All areas" (selkey ""), "No area" ("!"), then one entry per area keyed
    // by its area key. Being static, the array is shared by every instance of the dialog.
    public static Selene[] AREA_LIST = new Selene[0];
    // Rebuilt by load() with three fixed entries (selkeys "", "*", "!") followed by one entry per
    // seat keyed by its seat key.
    public static Selene[] SEAT_LIST = new Selene[0];

    JList jListAreas;
    JList jListSeats;

    JList jListLogos;

    // Holds the rows of the logo table ordered by logo_key. An index here matches the same index
    // in jListLogos, so selection index i always refers to LOGOS.get(i).
    ArrayList<LogoBean> LOGOS = new ArrayList<LogoBean>();
    JButton jButtonLogoAdd;
    JButton jButtonLogoReplace;
    JButton jButtonLogoRemove;

    // Shared by Add and Replace. It is owned by a fresh hidden Frame rather than by this dialog.
    FileDialog fileDialog;
    // Shows the image of the selected or just-loaded logo. It is cleared when that logo is
    // removed.
    JLabel ipreview;

    JCheckBox jCheckBitopt_Witharea;
    JCheckBox jCheckBitopt_Withprice;
    JCheckBox jCheckBitopt_Prezzoinline;
    JCheckBox jCheckBitopt_Forcecut2;
    JCheckBox jCheckBitopt_Forcedrawer;

    JList jListLogopos;

    JButton jButtonFont;
    JButton jButtonPageSize;

    JCheckBox jCheckSystem;
    JCheckBox jCheckBitopt_Debugmode;
    JTextField jTextInit;
    JTextField jTextFFFoot;

    JButton jButtonOk;
    JButton jButtonCancel;

    JList jListPrn_break;
    JTextField jTextPrn_namedesc;
    JTextField jTextPrn_driver;
    JTextField jTextPrn_plang;
    JTextField jTextHeight;
    JTextField jTextLines;
    JTextField jTextNotice;
    JTextField jTextPrn_gdlines;

    JTextArea jTextFooters;

    JCheckBox jCheckOnlyticket;
    JCheckBox jCheckPrn_enabled;
    JCheckBox jCheckFooters;
    JCheckBox jCheckPrnsort;
    JCheckBox jCheckLines;
    JCheckBox jCheckPartyname;

    // Set by dialog() before load(). load() reads it, save() writes it, and the font, page and
    // logo-position helpers change it directly.
    PrinterBean printerBean = null;
    // Reset to false at the start of each dialog() call. Only the Ok branch sets it to true, and
    // only after save() returns without an exception.
    boolean isOk = false;

    // Created lazily on first use and then reused, so a later opening starts from the font last
    // chosen unless the bean supplies one.
    JFontChooser fontChooser = null;

    // The second argument to super makes the dialog modal, so setVisible(true) in dialog() blocks
    // until the dialog is hidden.
    public PrinterSetupDialog(Dialog frame) throws Exception {
        super(frame, true);
        build();
    }
    // Builds all controls once. Loading values from a bean is left to load() on each dialog()
    // call.
    private void build() throws Exception {
        setTitle(I18n.s("Printer setup"));
        setDefaultCloseOperation(HIDE_ON_CLOSE);
        getContentPane().setLayout(new BorderLayout());

        // c0 places a left-aligned label in a row. c1, with REMAINDER width, stretches the field
        // horizontally and ends the row, so each pair of adds below forms one label-field row.
        GridBagConstraints c0 = new GridBagConstraints();
        c0.anchor = GridBagConstraints.LINE_START;
        c0.insets = new Insets(2, 2, 2, 2);

        GridBagConstraints c1 = new GridBagConstraints();
        c1.gridwidth = GridBagConstraints.REMAINDER;
        c1.fill = GridBagConstraints.HORIZONTAL;
        c1.weightx = 1.0;
        c1.insets = new Insets(2, 2, 2, 2);

        jTabs = new JTabbedPane(JTabbedPane.TOP);

        jTabs.addTab(I18n.s("Generale"), buildBasic(c0, c1));
        jTabs.addTab(I18n.s("Scontrino"), buildMessages(c0, c1));
        jTabs.addTab(I18n.s("Logo"), buildLogo(c0, c1));
        jTabs.addTab(I18n.s("Ascii"), buildModules(c0, c1));
        jTabs.addTab(I18n.s("Grafica"), buildGrafic(c0, c1));
        jTabs.addTab(I18n.s("Filtri"), buildFilters(c0, c1));
        jTabs.addTab(I18n.s("System"), buildSystem(c0, c1));

        getContentPane().add(jTabs, BorderLayout.CENTER);

        getContentPane().add(buildButtons(), BorderLayout.AFTER_LINE_ENDS);

        // Escape is routed through jButtonCancel.doClick(), so it behaves exactly like pressing
        // Cancel.
        getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
                KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
                "escape"
        );
        getRootPane().getActionMap().put(
                "escape",
                new AbstractAction() {
                    public void actionPerformed(ActionEvent ev) {
                        jButtonCancel.doClick();
                    }
                }
        );
    }
    // Driver and print mode are shown read-only. save() never reads them back.
    private JPanel buildBasic(GridBagConstraints c0, GridBagConstraints c1) throws Exception{
        JPanel pane = new JPanel();
        pane.setLayout(new GridBagLayout());

        pane.add(new JLabel(I18n.s("Printer name")), c0);
        jTextPrn_namedesc = new JTextField(32);
        jTextPrn_namedesc.addFocusListener(FocusSelectAllAdapter.singleton);
        pane.add(jTextPrn_namedesc,c1);

        pane.add(new JLabel(I18n.s("Stato stampante")), c0);
        jCheckPrn_enabled = new JCheckBox(I18n.s("enabled"), true);
        pane.add(jCheckPrn_enabled,c1);
        
        pane.add(new JLabel(I18n.s("Driver")), c0);
        jTextPrn_driver = new JTextField(32);
        jTextPrn_driver.addFocusListener(FocusSelectAllAdapter.singleton);
        jTextPrn_driver.setEditable(false);
        pane.add(jTextPrn_driver,c1);
        
        pane.add(new JLabel(I18n.s("Print mode")), c0);
        jTextPrn_plang = new JTextField(32);
        jTextPrn_plang.addFocusListener(FocusSelectAllAdapter.singleton);
        jTextPrn_plang.setEditable(false);
        pane.add(jTextPrn_plang,c1);
        
        pane.add(new JLabel(I18n.s("Ticket break")), c0);
        // Labels are translated, but save() maps the selected index straight into
        // PrinterBean.PRN_BREAK_LIST. The list must therefore keep the same order as that array.
        String[] lista = new String[PrinterBean.PRN_BREAK_LIST.length];
        for (int i = 0; i < PrinterBean.PRN_BREAK_LIST.length; i++)
            lista[i] = I18n.s(PrinterBean.PRN_BREAK_LIST[i]);
        jListPrn_break = new JList<Object>(lista);
        jListPrn_break.setVisibleRowCount(4);
        jListPrn_break.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        pane.add(new JScrollPane(jListPrn_break),c1);

        pane.add(new JLabel(I18n.s("Secondary printer")), c0);
        jCheckOnlyticket = new JCheckBox(I18n.s("stampa solo le comande (NO: minimenu, riepiloghi, sms, ...)"), true);
        pane.add(jCheckOnlyticket,c1);

        return pane;
    }
    private JPanel buildFilters(GridBagConstraints c0, GridBagConstraints c1) throws Exception {
        JPanel pane = new JPanel();
        pane.setLayout(new GridBagLayout());

        pane.add(new JLabel(I18n.s("Areas selection")), c0);
        jListAreas = new JList();
        // The model reads the static AREA_LIST at call time. After load() replaces the array, the
        // list only shows the new contents once getElementAt(-1) fires the change event.
        jListAreas.setModel( new AbstractListModel() {
            public int getSize() { 
                return AREA_LIST.length; 
            }
            public Object getElementAt(int i) { 
                // Index -1 is a refresh signal used across this class: it notifies listeners that
                // rows 0..size changed and returns null, instead of returning an element.
                if (i == -1) {
                    fireContentsChanged(this,0,getSize());
                    return null;
                } else {
                    return AREA_LIST[i].desc;
                }
            }
        });        
        jListAreas.setVisibleRowCount(6);
        // Multiple selection is allowed. save() joins the selkeys of all selected rows into one
        // comma-separated string.
        jListAreas.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        pane.add(new JScrollPane(jListAreas), c1);
        
        pane.add(new JLabel(I18n.s("Seat")), c0);
        jListSeats = new JList();
        jListSeats.setModel( new AbstractListModel() {
            public int getSize() { 
                return SEAT_LIST.length; 
            }
            public Object getElementAt(int i) { 
                if (i == -1) {
                    fireContentsChanged(this,0,getSize());
                    return null;
                } else {
                    return SEAT_LIST[i].desc;
                }
            }
        });
        jListSeats.setVisibleRowCount(6);
        jListSeats.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        pane.add(new JScrollPane(jListSeats), c1);
        return pane;
    }

    private JPanel buildMessages(GridBagConstraints c0, GridBagConstraints c1) throws Exception{
        JPanel pane = new JPanel(new FlowLayout(FlowLayout.LEADING));

        pane.add(buildMessages_fields(c0, c1));
        // The picture is loaded from the classpath resource img/jabasub200.png.
        pane.add(new JLabel(new ImageIcon( getClass().getClassLoader().getResource("img/jabasub200.png") )));
        return pane;
    }
    private JPanel buildMessages_fields(GridBagConstraints c0, GridBagConstraints c1) throws Exception {
        JPanel pane = new JPanel();
        pane.setLayout(new GridBagLayout());

        pane.add(new JLabel(I18n.s("Stampa intestazione")), c0);
        // The checkbox caption is the registry value of party.name. Its state maps to
        // PRN_BITOPT_PARTYNAME.
        jCheckPartyname = new JCheckBox(Helper.singleton().zenvirixCfg.getRegProperty("party.name"), true);
        pane.add(jCheckPartyname,c1);

        pane.add(new JLabel(I18n.s("Messaggio in testa (fisso)")), c0);
        jTextNotice = new JTextField(32);
        jTextNotice.addFocusListener(FocusSelectAllAdapter.singleton);
        pane.add(jTextNotice,c1);

        pane.add(new JLabel(I18n.s("Nome reparto")), c0);
        jCheckBitopt_Witharea = new JCheckBox(I18n.s("enabled"), true);
        pane.add(jCheckBitopt_Witharea,c1);

        pane.add(new JLabel(I18n.s("Stampa nr progressivo")), c0);
        pane.add(new JLabel(I18n.s("<html>la configurazione della stampa di numeri progressivi (1..100) <br/> si trova nel <b>menu' > articoli > proprieta'</b> sul singolo reparto...")), c1);

        pane.add(new JLabel(I18n.s("Riordina articoli")), c0);
        jCheckPrnsort = new JCheckBox(I18n.s("ordine di listino in alternativa all'ordine di inserimento"), true);
        pane.add(jCheckPrnsort,c1);

        pane.add(new JLabel(I18n.s("Prezzo inline")), c0);
        jCheckBitopt_Prezzoinline = new JCheckBox(I18n.s("enabled"), true);
        pane.add(jCheckBitopt_Prezzoinline,c1);

        pane.add(new JLabel(I18n.s("Riga qt x prezzo")), c0);
        jCheckBitopt_Withprice = new JCheckBox(I18n.s("enabled"), true);
        pane.add(jCheckBitopt_Withprice,c1);

        pane.add(new JLabel(I18n.s("Messaggi in coda (a rotazione)")), c0);
        jCheckFooters = new JCheckBox(I18n.s("enabled"), false);
        pane.add(jCheckFooters,c1);
        // Toggling this box enables or disables jTextFooters in actionPerformed. load() applies
        // the same rule when it fills the form.
        jCheckFooters.addActionListener(this);
        
        pane.add(new JLabel(I18n.s("")), c0);
        // One footer message per line. The text is stored in the registry key printer.footers, not
        // in the bean.
        jTextFooters = new JTextArea(3, 35);
        jTextFooters.addFocusListener(FocusSelectAllAdapter.singleton);
        pane.add(new JScrollPane(jTextFooters), c1);
        
        pane.add(new JLabel(I18n.s("")), c0);
        pane.add(new JLabel(I18n.s("un messaggio per riga")), c1);
                
        return pane;
    }
    private JPanel buildLogo(GridBagConstraints c0, GridBagConstraints c1) throws Exception {
        JPanel pane = new JPanel();
        pane.setLayout(new BorderLayout(9,5));
        pane.add(new JLabel(I18n.s("Carica le immagini in bianco e nero, di dimensione 250x100 pixel (circa)")), BorderLayout.NORTH);
        jListLogos = new JList();
        // Each row is rendered as its 1-based position followed by the logo name. For example, the
        // third logo named a.png shows as "3. a.png -> ".
        jListLogos.setModel( new AbstractListModel() {
            public int getSize() { 
                return LOGOS.size(); 
            }
            public Object getElementAt(int i) { 
                if (i == -1) {
                    fireContentsChanged(this,0,getSize());
                    return null;
                } else {
                    return "" + (1+i) +". " + LOGOS.get(i).getLogo_Name() + " -> ";
                }
            }
        });
        // Selecting a logo shows its image and loads its positions into jListLogopos through
        // valueChanged.
        jListLogos.addListSelectionListener(this);
        pane.add(new JScrollPane(jListLogos), BorderLayout.WEST);

        ipreview = new JLabel();
        JScrollPane p = new JScrollPane(ipreview);
        p.setPreferredSize(new Dimension(256,256));
        pane.add(p, BorderLayout.CENTER);

        JPanel ele = new JPanel();
        ele.setLayout(new BoxLayout(ele, BoxLayout.PAGE_AXIS));
        jListLogopos = new JList();
        jListLogopos.setModel( new AbstractListModel() {
            public int getSize() { 
                return LOGOPOS_LIST.length; 
            }
            public Object getElementAt(int i) { 
                if (i == -1) {
                    fireContentsChanged(this,0,getSize());
                    return null;
                } else {
                    return LOGOPOS_LIST[i].desc;
                }
            }
        });
        jListLogopos.setVisibleRowCount(6);
        jListLogopos.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        // Every selection change here rewrites the selected logo's entry in prn_logopos_json
        // through aggiorna_logopos_by_list.
        jListLogopos.addListSelectionListener(this);
        ele.add(new JScrollPane(jListLogopos), c1);
        ele.add(new JLabel("(usa ctrl / shift)"));
        pane.add(ele, BorderLayout.EAST);        
        
        fileDialog = new FileDialog(new Frame(), I18n.s("Load"), FileDialog.LOAD);

        JPanel buttons = new JPanel();

        jButtonLogoAdd = new JButton(I18n.s("Add"));
        jButtonLogoAdd.addActionListener(this);
        jButtonLogoReplace = new JButton(I18n.s("Replace"));
        jButtonLogoReplace.addActionListener(this);
        jButtonLogoRemove = new JButton(I18n.s("Remove"));
        jButtonLogoRemove.addActionListener(this);

        buttons.add(jButtonLogoAdd);
        buttons.add(jButtonLogoReplace);
        buttons.add(jButtonLogoRemove);

        pane.add(buttons, BorderLayout.SOUTH);

        return pane;
   }    
   // Builds the Ascii tab, which dialog() enables only for non-graphic printers.
   private JPanel buildModules(GridBagConstraints c0, GridBagConstraints c1) throws Exception{
        JPanel p1 = new JPanel();
        p1.setLayout(new GridBagLayout());
        
        p1.setBorder(new TitledBorder(I18n.s("Graphic or ascii printer")));
        
        p1.add(new JLabel(I18n.s("Paper size")), c0);
        jCheckLines = new JCheckBox(I18n.s("enabled"), false);
        p1.add(jCheckLines,c1);
        // The checkbox drives jTextLines and jTextHeight together. When unchecked, both are
        // disabled and set to "0".
        jCheckLines.addActionListener(this);
        
        p1.add(new JLabel(I18n.s("Printable lines")), c0);
        jTextLines = new JTextField(32);
        jTextLines.addFocusListener(FocusSelectAllAdapter.singleton);
        p1.add(jTextLines,c1);

        p1.add(new JLabel(I18n.s("Module lines")), c0);
        jTextHeight = new JTextField(32);
        jTextHeight.addFocusListener(FocusSelectAllAdapter.singleton);
        p1.add(jTextHeight,c1);

        JPanel p2 = new JPanel();
        p2.setLayout(new GridBagLayout());
    
        p2.setBorder(new TitledBorder(I18n.s("POS printer")));
        
        p2.add(new JLabel(I18n.s("Empty line in footer")), c0);
        // This value is saved to the registry key printer.pos.fffoot rather than to the bean, so
        // it applies to every printer.
        jTextFFFoot = new JTextField(2);
        jTextFFFoot.addFocusListener(FocusSelectAllAdapter.singleton);
        p2.add(jTextFFFoot,c1);
        
        JPanel pane = new JPanel();
        pane.setLayout(new BoxLayout(pane, BoxLayout.PAGE_AXIS));
        pane.add(p1);
        pane.add(p2);
        
        return pane;
    } 
    // Builds the Grafica tab, which dialog() enables only when printerBean.isPrnGd() is true.
    private JPanel buildGrafic(GridBagConstraints c0, GridBagConstraints c1) throws Exception{
        JPanel pane = new JPanel();
        pane.setLayout(new GridBagLayout());

        pane.add(new JLabel(I18n.s("Font size")), c0);
        jButtonFont = new JButton(I18n.s("Font"));
        jButtonFont.addActionListener(this);
        pane.add(jButtonFont, c1);

        pane.add(new JLabel(I18n.s("Page size")), c0);
        jButtonPageSize = new JButton(I18n.s("Dimensioni pagina"));
        jButtonPageSize.addActionListener(this);
        pane.add(jButtonPageSize,c1);

        pane.add(new JLabel(I18n.s("Printable lines")), c0);
        jTextPrn_gdlines = new JTextField(32);
        jTextPrn_gdlines.addFocusListener(FocusSelectAllAdapter.singleton);
        pane.add(jTextPrn_gdlines, c1);

        pane.add(new JLabel(""), c0);
        pane.add(
                new JLabel(I18n.s(
                    "<html>Le stampanti termiche prevedono le funzioni di taglio dello scontrino e apertura del cassetto soldi<br/>" +
                    "che si configurano nel pannello di controllo della stampante alla voce preferenze / avanzate.<br/>" +
                    "Tuttavia Zenvirix permette un <b>uso base</b> di tali funzioni secondo i seguenti parametri:<br/>"
                )),
                c1
        );

        pane.add(new JLabel(I18n.s("Taglio scontrino")), c0);
        jCheckBitopt_Forcecut2 = new JCheckBox(I18n.s("enabled"), true);
        pane.add(jCheckBitopt_Forcecut2,c1);

        pane.add(new JLabel(I18n.s("Apre cassetto")), c0);
        jCheckBitopt_Forcedrawer = new JCheckBox(I18n.s("enabled"), true);
        pane.add(jCheckBitopt_Forcedrawer,c1);

        return pane;
    }
    // Holds the RAW and debug flags plus the init string. save() stores the text verbatim through
    // setPrn_Hexinit.
    private JPanel buildSystem(GridBagConstraints c0, GridBagConstraints c1) throws Exception {
        JPanel pane = new JPanel();
        pane.setLayout(new GridBagLayout());

        pane.add(new JLabel(I18n.s("Send to printer port (RAW)")), c0);
        jCheckSystem = new JCheckBox(I18n.s("enabled"), false);
        pane.add(jCheckSystem,c1);
        
        pane.add(new JLabel(I18n.s("Debug mode")), c0);
        jCheckBitopt_Debugmode = new JCheckBox(I18n.s("enabled"), false);
        pane.add(jCheckBitopt_Debugmode,c1);

        pane.add(new JLabel(I18n.s("Init printer")), c0);
        jTextInit = new JTextField(32);
        jTextInit.addFocusListener(FocusSelectAllAdapter.singleton);
        pane.add(jTextInit, c1);

        pane.add(new JLabel(""), c0);
        pane.add(new JLabel(I18n.s("comandi hex di inizializzazione della stampante, es: 0x1b 0x40")), c1);
        
        return pane;
    }
    private JPanel buildButtons() {
        JPanel pane = new JPanel();
        pane.setLayout(new BoxLayout(pane, BoxLayout.PAGE_AXIS));
        // The panel is also returned to build(), which adds it at the same border position.
        getContentPane().add(pane, BorderLayout.AFTER_LINE_ENDS);
        
        pane.add(new JLabel(" "));

        jButtonOk = new JButton(I18n.s("Ok"));
        jButtonOk.setDefaultCapable(true);
        jButtonOk.addActionListener(this);
        pane.add(jButtonOk);
        jButtonCancel = new JButton(I18n.s("Cancel"));
        jButtonCancel.addActionListener(this);
        pane.add(jButtonCancel);
        return pane;
    }

    /** eventi di pulsanti */
    public void actionPerformed(ActionEvent e) {
        // Any exception from a branch, such as a bad number in save() or a database error on a
        // logo, is shown in a dialog here, and the dialog stays open.
        try {
            // Cancel only hides the dialog. isOk keeps the false value set by dialog(), although
            // changes already written by the font, page or logo handlers stay in place.
            if ( e.getSource().equals(jButtonCancel) ) {
                setVisible(false);
                
            } else if ( e.getSource().equals(jButtonOk) ) {
                // save() runs first. If it throws, for example because jTextLines holds "abc", the
                // hide and the isOk update are skipped and the user can correct the form.
                save();
                setVisible(false);
                isOk = true;

            } else if ( e.getSource().equals(jCheckLines) ) {
                if (jCheckLines.isSelected()) {
                    jTextLines.setEnabled(true);
                    // Checking the box starts both fields at 34. Unchecking stores 0, which save()
                    // treats as "no paper size".
                    jTextLines.setText("34");
                    jTextHeight.setEnabled(true);
                    jTextHeight.setText("34");
                } else {
                    jTextLines.setEnabled(false);
                    jTextLines.setText("0");
                    jTextHeight.setEnabled(false);
                    jTextHeight.setText("0");
                }

            } else if ( e.getSource().equals(jCheckFooters) ) {
                jTextFooters.setEnabled(jCheckFooters.isSelected());

            } else if ( e.getSource().equals(jButtonFont) ) {
                // The font and page choosers write into printerBean as soon as they are confirmed,
                // independent of a later Ok or Cancel.
                popup_fontjson_dialog(printerBean);

            } else if ( e.getSource().equals(jButtonPageSize) ) {
                popup_pagejson_dialog(printerBean);

            } else if ( e.getSource().equals(jButtonLogoAdd) ) {
                // The AWT FileDialog is modal. getFile() returns null when the user cancels, and
                // nothing happens in that case.
                fileDialog.setVisible(true);
                String file = fileDialog.getFile();
                String dir = fileDialog.getDirectory();
                if (file != null) {
                    // After lowercasing, the name must have at least one character before a final
                    // .jpg, .gif or .png. For example, "Logo.PNG" passes, while "logo.bmp" or
                    // ".png" throw.
                    if (file.toLowerCase().matches("^.+[.](jpg|gif|png)$") == false) throw new Exception("Formato immagine non riconosciuto (solo jpg, gif o png)");

                    LogoBean logoBean = new LogoBean();
                    logoBean.setLogo_Name(file);
                    logoBean.setLogo_ByFilename(dir+file);
                    // The logo row is inserted into the database immediately, so it persists even
                    // if the dialog is later cancelled.
                    logoBean.insert(DbUtils.getConnection());
                    LOGOS.add(logoBean);
                    jListLogos.getModel().getElementAt(-1);

                    ipreview.setIcon(new ImageIcon(logoBean.getLogo_Image()));
                    // Selecting the new last row fires valueChanged, which previews the image and
                    // loads this logo's positions into jListLogopos.
                    jListLogos.setSelectedIndex(LOGOS.size()-1);

                    // The new logo's entry in prn_logopos_json is set to "T".
                    aggiorna_logopos_by_set(logoBean.getLogo_Key(), "T");
                }

            } else if ( e.getSource().equals(jButtonLogoReplace) ) {
                // Replace keeps the logo's key and its entry in prn_logopos_json. Only the name
                // and image change, and the row is updated in the database.
                if ( jListLogos.getSelectedIndex() >= 0 ) {
                    fileDialog.setVisible(true);
                    String file = fileDialog.getFile();
                    String dir = fileDialog.getDirectory();
                    if (file != null) {
                        LogoBean logoBean = LOGOS.get(jListLogos.getSelectedIndex());
                        logoBean.setLogo_Name(file);
                        logoBean.setLogo_ByFilename(dir+file);
                        logoBean.update(DbUtils.getConnection());
                        jListLogos.getModel().getElementAt(-1);
                        ipreview.setIcon(new ImageIcon(logoBean.getLogo_Image()));
                    }
                }

            } else if ( e.getSource().equals(jButtonLogoRemove) ) {
                if ( jListLogos.getSelectedIndex() >= 0 ) {
                    // JOptionPane.OK_OPTION and YES_OPTION share the value 0, so answering Yes
                    // confirms the removal. No and Cancel leave the logo in place.
                    if ( JOptionPane.showConfirmDialog(this, I18n.s("Are you sure?")) == JOptionPane.OK_OPTION ) {
                        LogoBean logoBean = LOGOS.get(jListLogos.getSelectedIndex());
                        logoBean.delete(DbUtils.getConnection());
                        // The logo is removed from LOGOS by object after being deleted from the
                        // database. The refresh and clearSelection then keep the list and preview
                        // consistent.
                        LOGOS.remove(logoBean);
                        jListLogos.getModel().getElementAt(-1);
                        ipreview.setIcon(null);
                        jListLogos.clearSelection();

                        // The "!" value removes the deleted logo's key from prn_logopos_json.
                        aggiorna_logopos_by_set(logoBean.getLogo_Key(), "!");
                    }
                }

            } else {
                // Events from sources without a branch, such as the enabled or RAW checkboxes, are
                // only logged.
                log.info(""+"ActionEvent="+e);
            }

        } catch (Exception ex) {
            GuiUtils.showException(this, ex);
        }
    }
    // Handles selection changes of jListLogos and jListLogopos. Other lists do not register this
    // listener.
    public void valueChanged(ListSelectionEvent e) {
        try {
            // Intermediate events during a drag are skipped. Programmatic selection changes arrive
            // non-adjusting and are handled.
            if (! e.getValueIsAdjusting()) {

                if ( e.getSource().equals(jListLogos) ) {
                    if ( jListLogos.getSelectedIndex() >= 0 ) {
                        LogoBean logoBean = LOGOS.get(jListLogos.getSelectedIndex());
                        ipreview.setIcon(new ImageIcon(logoBean.getLogo_Image()));
                        // Loading the positions changes jListLogopos's selection, which re-enters
                        // this method through the jListLogopos branch below.
                        carica_logopos_by_list(logoBean.getLogo_Key());
                    }
                    
                } else if ( e.getSource().equals(jListLogopos) ) {
                    // A position change is applied only while a logo is selected. Otherwise there
                    // is no key to store it under.
                    if ( jListLogos.getSelectedIndex() >= 0 ) {
                        aggiorna_logopos_by_list( LOGOS.get(jListLogos.getSelectedIndex()).getLogo_Key());
                    }

                } else {
                    log.info(""+"ListSelectionEvent="+e);
                }
            }
        } catch (Exception ex) {
            GuiUtils.showException(this, ex);
        }
    }

    /** shows the dialog modally for printerBean; returns true if confirmed with Ok,
        in which case the form values are saved into printerBean */
    public boolean dialog(PrinterBean printerBean) throws Exception {
        // Resetting isOk here means a previous Ok does not leak into this call's result.
        isOk = false;
        this.printerBean = printerBean;
        
        // Graphic printers get the Grafica tab (index 4) and lose Ascii (index 3). Ascii printers
        // get the reverse.
        if (this.printerBean.isPrnGd()) { // grafica
            jTabs.setEnabledAt(3, false);
            jTabs.setEnabledAt(4, true);
        } else {                          // ascii
            jTabs.setEnabledAt(3, true);
            jTabs.setEnabledAt(4, false);
        }
        
        // load() runs before pack() so the dialog is sized to the filled-in lists and fields.
        load();
        
        pack();
        setLocationRelativeTo(null);

        // Because the dialog is modal, this call blocks until Ok, Cancel or Escape hides it. The
        // lines after it take effect for the next showing.
        setVisible(true);
        jTabs.setSelectedIndex(0);
        getRootPane().setDefaultButton(jButtonOk);
        return isOk;
    }
    // Fills every control from printerBean, the registry and the area, seat and logo tables. It
    // also rebuilds the three static Selene arrays.
    private void load() throws Exception {

        ArrayList lista = AreaFactory.selectAll();
        
        // Three fixed positions come first: "!" for off, "T" and "B". Areas follow with their
        // keys, so a logo can also be tied to specific areas.
        LOGOPOS_LIST = new Selene[ lista.size() + 3 ];

        LOGOPOS_LIST[0] = new Selene( I18n.s("Off"), "!" );
        LOGOPOS_LIST[1] = new Selene( I18n.s("In testa"), "T");
        LOGOPOS_LIST[2] = new Selene( I18n.s("In coda"), "B");

        int p = 3;
        for (Iterator i = lista.iterator() ; i.hasNext();) {
            AreaBean areaBean = (AreaBean) i.next();
            LOGOPOS_LIST[p++] = new Selene( areaBean.getAreaDesc(), "" + areaBean.getAreaKey());
        }
        // Fires the refresh so jListLogopos picks up the replaced array.
        jListLogopos.getModel().getElementAt(-1);
    
        lista = AreaFactory.selectAll();
        
        // Two fixed entries precede the areas. With 4 areas, the array has 6 rows and area j sits
        // at index j+2.
        AREA_LIST = new Selene[ lista.size() + 2 ];

        AREA_LIST[0] = new Selene( I18n.s("All areas"), "" );
        AREA_LIST[1] = new Selene( I18n.s("No area"), "!");

        p = 2;
        for (Iterator i = lista.iterator() ; i.hasNext();) {
            AreaBean areaBean = (AreaBean) i.next();
            AREA_LIST[p++] = new Selene( areaBean.getAreaDesc(), "" + areaBean.getAreaKey());
        }
        jListAreas.getModel().getElementAt(-1);
        // The selection is cleared first so that only the stored keys, added below, end up
        // selected.
        jListAreas.clearSelection();
        
        log.info("load areas="+printerBean.getPrn_areas());
        // prn_areas is a comma-separated list of selkeys, in the format save() writes.
        String[] splittato = DbUtils.splitString(printerBean.getPrn_areas(),",");
        // select init
        if (splittato.length == 0) {
            // When the split yields no entries, the "All areas" row (selkey "") is selected.
            jListAreas.addSelectionInterval(0, 0);
        } else {
            // Every row whose selkey equals any stored key is selected, and stored keys with no
            // matching row are ignored. For example, "!,7" selects "No area" and the area whose
            // key is 7.
            for (int i = 0; i < AREA_LIST.length; i++) {
                for (int k = 0; k < splittato.length; k++) {
                    if (AREA_LIST[i].selkey.equals(splittato[k])) {                   
                        jListAreas.addSelectionInterval(i, i);
                    }
                }
            }
        }
        
        // Seats follow the same pattern as areas, but with three fixed rows, so seat j sits at
        // index j+3.
        lista = SeatFactory.selectAll();
        
        SEAT_LIST = new Selene[ lista.size() + 3 ];

        SEAT_LIST[0] = new Selene( I18n.s("Tutto"), "" );
        SEAT_LIST[1] = new Selene( I18n.s("Con tavolo"), "*");
        SEAT_LIST[2] = new Selene( I18n.s("Senza tavolo"), "!");

        p = 3;
        for (Iterator i = lista.iterator() ; i.hasNext();) {
            SeatBean seatBean = (SeatBean) i.next();
            SEAT_LIST[p++] = new Selene( seatBean.getSeatDesc(), "" + seatBean.getSeatKey());
        }
        jListSeats.getModel().getElementAt(-1);
        jListSeats.clearSelection();
        
        log.info("load seats="+printerBean.getPrn_seats());
        splittato = DbUtils.splitString(printerBean.getPrn_seats(),",");
        // select init
        if (splittato.length == 0) {
            // No stored seats selects row 0, whose selkey is "".
            jListSeats.addSelectionInterval(0, 0);
        } else {
            for (int i = 0; i < SEAT_LIST.length; i++) {
                for (int k = 0; k < splittato.length; k++) {
                    if (SEAT_LIST[i].selkey.equals(splittato[k])) {                  
                        jListSeats.addSelectionInterval(i, i);
                    }
                }
            }
        }

        // x becomes the index of the stored break. If there is no match, it falls back to the
        // index of "ticket_area.jssp", and to 0 if that entry is absent too.
        int x = 0;
        for (int i = 0; i < PrinterBean.PRN_BREAK_LIST.length; i++) {
            if (PrinterBean.PRN_BREAK_LIST[i].equals(printerBean.getPrn_break())) {
                x = i;
                break;
            } else if (PrinterBean.PRN_BREAK_LIST[i].equals("ticket_area.jssp")) {
                x=i; 
            }
        }
        jListPrn_break.setSelectedIndex(x);
        jTextPrn_namedesc.setText(""+printerBean.getPrn_namedesc());
        jTextPrn_driver.setText(""+printerBean.getPrn_driver());
        jTextPrn_plang.setText(I18n.s(printerBean.getPrn_plang()));
        // A null value shows as "0". The jCheckLines state below is derived from this text.
        jTextLines.setText(""+DbUtils.nvl(printerBean.getLines(),"0"));
        jTextHeight.setText(""+DbUtils.nvl(printerBean.getHeight(),"0"));
        jTextNotice.setText(""+DbUtils.nvl(printerBean.getNotice(),""));

        // The footer text is read from the registry and falls back to a built-in default when the
        // key has no value.
        jTextFooters.setText(""+ DbUtils.nvl(Helper.singleton().zenvirixCfg.getRegProperty("printer.footers"),"NON fiscale"));
        // isPrnCyclefoot() returns a Boolean that may be null, and null counts as unchecked.
        jCheckFooters.setSelected(printerBean.isPrnCyclefoot()!=null && printerBean.isPrnCyclefoot());

        jCheckPartyname.setSelected(printerBean.hasPrn_Bitopt(PrinterBean.PRN_BITOPT_PARTYNAME));
        jCheckBitopt_Withprice.setSelected(printerBean.hasPrn_Bitopt(PrinterBean.PRN_BITOPT_WITHPRICE));
        jCheckBitopt_Prezzoinline.setSelected(printerBean.hasPrn_Bitopt(PrinterBean.PRN_BITOPT_PRICEONDESC));
        jCheckBitopt_Witharea.setSelected(printerBean.hasPrn_Bitopt(PrinterBean.PRN_BITOPT_WITHAREA));
        jCheckBitopt_Forcecut2.setSelected(printerBean.hasPrn_Bitopt(PrinterBean.PRN_BITOPT_FORCECUT2));
        jCheckBitopt_Forcedrawer.setSelected(printerBean.hasPrn_Bitopt(PrinterBean.PRN_BITOPT_FORCEDRAWER));
        jTextFooters.setEnabled(jCheckFooters.isSelected());
        // The registry default is 5 blank footer lines when printer.pos.fffoot is not set.
        jTextFFFoot.setText(""+Helper.singleton().zenvirixCfg.intRegProperty("printer.pos.fffoot", 5));

        jCheckPrnsort.setSelected(Helper.singleton().zenvirixCfg.isRegProperty("ticket.artrows.sort", true));

        // Graphic printers default to 40 printable lines when the bean has no value.
        jTextPrn_gdlines.setText("" + DbUtils.nvl(printerBean.getPrn_gdlines(),"40"));
        // A stored line count of 0 means the paper-size option is off, and both size fields are
        // disabled to match.
        if ("0".equals(jTextLines.getText())) {
            jCheckLines.setSelected(false);
            jTextLines.setEnabled(false);
            jTextHeight.setEnabled(false);
        } else {
            jCheckLines.setSelected(true);
            jTextLines.setEnabled(true);
            jTextHeight.setEnabled(true);
        }
        
        jCheckOnlyticket.setSelected(printerBean.hasPrn_Bitopt(PrinterBean.PRN_BITOPT_ONLYTICKET));
        jCheckPrn_enabled.setSelected(printerBean.hasPrn_Bitopt(PrinterBean.PRN_BITOPT_ENABLED));
        jCheckSystem.setSelected(printerBean.hasPrn_Bitopt(PrinterBean.PRN_BITOPT_SYSTEM));
        jCheckBitopt_Debugmode.setSelected(printerBean.hasPrn_Bitopt(PrinterBean.PRN_BITOPT_DEBUGMODE));
        jTextInit.setText(""+DbUtils.nvl(printerBean.getPrn_Hexinit(),""));

        // logo
        DbSelect select = new DbSelect("select * from logo order by logo_key");
        // A fresh list replaces LOGOS, so each dialog() call shows the current contents of the
        // logo table.
        LOGOS = new ArrayList<LogoBean>();
        while (select.rs.next()) LOGOS.add(new LogoBean(select.rs));
        // The select is closed once all rows have been copied into LogoBeans.
        select.close();
        log.info("LOGOS.length="+LOGOS.size());
        
        // Refreshing after the reload makes jListLogos show the new LOGOS list.
        jListLogos.getModel().getElementAt(-1);
    }
    // Copies the form into printerBean and writes three registry keys. Number fields are parsed
    // here, so non-numeric text throws and aborts the rest of the save.
    private void save() throws Exception {
        printerBean.setPrn_namedesc(jTextPrn_namedesc.getText());
        
        // The selected index maps back into PRN_BREAK_LIST, which relies on load() having selected
        // a row.
        printerBean.setPrn_break(PrinterBean.PRN_BREAK_LIST[jListPrn_break.getSelectedIndex()]);      
        printerBean.setLines(new Integer(jTextLines.getText()));
        printerBean.setHeight(new Integer(jTextHeight.getText()));
        printerBean.setPrn_gdlines(new Integer(jTextPrn_gdlines.getText()));
        if (printerBean.getLines() <= 0 || printerBean.getHeight() <= 0) {
            printerBean.setLines(0);
            printerBean.setHeight(0);
        }
        printerBean.setNotice(jTextNotice.getText());

        printerBean.setPrnCyclefoot(jCheckFooters.isSelected());

        // The registry write is immediate and does not depend on printerBean being persisted by
        // the caller.
        RegistryBean regBeanFooters = Helper.singleton().zenvirixCfg.getRegBeanXorNew("printer.footers");
        regBeanFooters.setRegValue(jTextFooters.getText());
        RegistryFactory.writeRegistry(regBeanFooters);

        RegistryBean regBeanFffoot = Helper.singleton().zenvirixCfg.getRegBeanXorNew("printer.pos.fffoot");
        // Parsing normalizes the text, so "07" is stored as "7", and non-numeric text throws
        // before the write.
        regBeanFffoot.setRegValue(""+Integer.parseInt(jTextFFFoot.getText()));
        RegistryFactory.writeRegistry(regBeanFffoot);

        RegistryBean regBeanSort = Helper.singleton().zenvirixCfg.getRegBeanXorNew("ticket.artrows.sort");
        regBeanSort.setRegValue(jCheckPrnsort.isSelected()? "1":"0");
        RegistryFactory.writeRegistry(regBeanSort);

        // getSelectedIndices() is ascending, and selkeys are joined with commas. Selecting "No
        // area" and the area keyed 7 gives "!,7". "All areas" contributes "", so selecting only it
        // stores an empty string.
        int[] selezionati = jListAreas.getSelectedIndices();
        String p = "";
        for (int i : selezionati) {
            if (!p.equals("")) p += ",";
            p += AREA_LIST[i].selkey;
        }
        log.info("set areas="+p);
        printerBean.setPrn_areas(p);

        // Seats are joined the same way. Selecting the "*" and "!" rows gives "*,!".
        selezionati = jListSeats.getSelectedIndices();
        p = "";
        for (int i : selezionati) {
            if (!p.equals("")) p += ",";
            p += SEAT_LIST[i].selkey;
        }
        log.info("save seats="+p);
        printerBean.setPrn_seats(p);

        // Each checked box adds its PrinterBean flag constant to the sum, and unchecked boxes add
        // 0. All ten boxes are read, including those on tabs disabled for this printer type.
        printerBean.setPrn_Bitopt(
            (jCheckOnlyticket.isSelected()?PrinterBean.PRN_BITOPT_ONLYTICKET:0)
            +(jCheckPrn_enabled.isSelected()?PrinterBean.PRN_BITOPT_ENABLED:0)
            +(jCheckSystem.isSelected()?PrinterBean.PRN_BITOPT_SYSTEM:0)
            +(jCheckBitopt_Debugmode.isSelected()?PrinterBean.PRN_BITOPT_DEBUGMODE:0)
            +(jCheckPartyname.isSelected()?PrinterBean.PRN_BITOPT_PARTYNAME:0)
            +(jCheckBitopt_Withprice.isSelected()?PrinterBean.PRN_BITOPT_WITHPRICE:0)
            +(jCheckBitopt_Prezzoinline.isSelected()?PrinterBean.PRN_BITOPT_PRICEONDESC:0)
            +(jCheckBitopt_Witharea.isSelected()?PrinterBean.PRN_BITOPT_WITHAREA:0)
            +(jCheckBitopt_Forcecut2.isSelected()?PrinterBean.PRN_BITOPT_FORCECUT2:0)
            +(jCheckBitopt_Forcedrawer.isSelected()?PrinterBean.PRN_BITOPT_FORCEDRAWER:0)
            +0
        );
        printerBean.setPrn_Hexinit(jTextInit.getText());
   }


    /** show font chooser and sets printerBean with result */
    public void popup_fontjson_dialog(PrinterBean printerBean) throws Exception {
        // The stored font json is turned back into a Font so the chooser opens on the current
        // setting. When that yields null, the chooser keeps its previous font.
        Font font = PrinterExtra.deserialize_fontjson_to_Font(printerBean.getPrn_fontjson());

        if (fontChooser == null) fontChooser = new JFontChooser();
        if (font != null) fontChooser.setSelectedFont(font);
        int resultValue = fontChooser.showDialog(this);
        // 0 when confirmed with ok
        if (resultValue == 0) {
            printerBean.setPrn_fontjson(
                PrinterExtra.serialize_Font_to_fontjson(fontChooser.getSelectedFont())
            );
        }
     }

    /** show pagesize chooser and sets printerBean with result */
    public void popup_pagejson_dialog(PrinterBean printerBean) throws Exception {
        // The page dialog is tied to this printer's print service. The service's default page is
        // then overlaid with the stored page json before the dialog is shown.
        PrintService pservice = PrinterManager.getPrintService_cached(printerBean);
        PrinterJob pj = PrinterJob.getPrinterJob();
        pj.setPrintService(pservice);
        PageFormat pageFormat = pj.defaultPage();
        PrinterExtra.deserialize_pagejson_to_PageFormat(printerBean.getPrn_pagejson(), pageFormat);
        PageFormat chosen = pj.pageDialog(pageFormat);
        // pageDialog returns the page it was given when cancelled, in which case the stored page
        // is left as it was.
        if (chosen == pageFormat) {
            return;
        }
        printerBean.setPrn_pagejson(PrinterExtra.serialize_PageFormat_to_pagejson(chosen));
    }

    /** sets the position of a logo in the json map, "!" removes it */
    private void aggiorna_logopos_by_set(int logo_key, String aper) throws Exception {
        // prn_logopos_json maps a logo key to a comma-separated list of positions, for example
        // {"3":"T,5"}. A null or empty value is treated as an empty map.
        String prn_logopos_json = printerBean.getPrn_logopos_json();
        if (prn_logopos_json == null || prn_logopos_json.equals("")) {
            prn_logopos_json = "{}";
        }
        JSONObject json = new JSONObject(prn_logopos_json);

        String n = json.optString(""+logo_key);
        if (aper == "!") {
            if (n != null) {
                json.remove("" + logo_key);
            }
        } else {
            n = ""+aper;
            // Any previous positions for this logo are replaced by the single value aper.
            json.put("" + logo_key, n);
        }

        printerBean.setPrn_logopos_json(json.toString());
    }
    /** carica selezione di lista per logo selezionato */
    private void carica_logopos_by_list(int logo_key) throws Exception {
        // Puts the positions stored for logo_key into the jListLogopos selection.
        String prn_logopos_json = printerBean.getPrn_logopos_json();
        if (prn_logopos_json == null || prn_logopos_json.equals("")) {
            prn_logopos_json = "{}";
        }
        JSONObject json = new JSONObject(prn_logopos_json);

        String n = json.optString(""+logo_key);
        // A logo with no entry is shown with only the "!" (off) row selected.
        if (n == null || n.equals("")) {
            n = "!";
        }
        log.info("carica_logopos_by_list csv="+n+"=");
        // Each selection change from here on fires valueChanged, which rewrites this logo's json
        // entry from the selection made so far. After the loop, the entry holds just the keys that
        // matched a LOGOPOS_LIST row.
        jListLogopos.clearSelection();
        // split
        String[] splittato = DbUtils.splitString(n,",");
        for (int i = 0; i < LOGOPOS_LIST.length; i++) {
            for (int k = 0; k < splittato.length; k++) {
                    if (LOGOPOS_LIST[i].selkey.equals(splittato[k])) {
                            jListLogopos.addSelectionInterval(i, i);
                    }
            }
        }
    }

    /** aggiorna selezione di lista per logo selezionato */
    private void aggiorna_logopos_by_list(int logo_key) throws Exception {
        // Rebuilds this logo's entry from the current jListLogopos selection.
        int[] selezionati = jListLogopos.getSelectedIndices();
        // collect selections
        String n = "";
        for (int i: selezionati) {
            // Selecting the "!" row wins over everything else. Since it is row 0 and indices are
            // ascending, it is met first, and the logo's entry is removed. Without it, selecting
            // "T" and an area keyed 5 stores "T,5".
            if (LOGOPOS_LIST[i].selkey.equals("!")) { n = ""; break; }
            if (!n.equals("")) n += ",";
            n += LOGOPOS_LIST[i].selkey; // T, B or area key
        }
        log.info("aggiorna_logopos_by_list csv="+n);
        
        String prn_logopos_json = printerBean.getPrn_logopos_json();
        if (prn_logopos_json == null || prn_logopos_json.equals("")) {
            prn_logopos_json = "{}";
        }
        JSONObject json = new JSONObject(prn_logopos_json);
        // The old entry is always removed first. The new one is added back only when at least one
        // real position is selected.
        json.remove(""+logo_key);
        if (!n.equals("")) {
            json.put("" + logo_key, n);
        }

        printerBean.setPrn_logopos_json(json.toString());
        log.info("aggiorna_logopos_by_list json="+printerBean.getPrn_logopos_json());
    }
    // One row of a selection list: desc is the text the list shows, and selkey is the value load()
    // matches against and save() stores.
    public static class Selene {
        String desc;
        String selkey;
        Selene(String desc, String selkey) {
            this.desc = desc;
            this.selkey = selkey;
        }
    }
}
