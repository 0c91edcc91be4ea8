/*
 * Builds a three-part button panel: area filter buttons on top, article buttons (and optional seat
 * buttons) in a scrolling center, and modifier buttons at the bottom, all from cached records
 * selected by the current user's login. Each builder fills a map from button to bean.
 * actionPerformed uses these maps to identify the clicked button and call the ticket singleton.
 * butart_filter2 then recomputes which buttons are visible from filter_area and the ticket's
 * active menu article. Database change messages for areas, articles, users and, with seat mode on,
 * seats trigger a full rebuild on the Swing event thread.
 */
package zenvirix.gui;

import zenvirix.biz.TicketOne;
import zenvirix.dao.AreaBean;
import zenvirix.dao.AreaCache;
import zenvirix.dao.ArticleBean;
import zenvirix.dao.ArticleCache;
import zenvirix.dao.DbUtils;
import zenvirix.dao.GenCache;
import zenvirix.dao.SeatBean;
import zenvirix.msg.MessageListener;
import zenvirix.msg.Sender;
import zenvirix.util.CommaField;
import zenvirix.util.GuiUtils;
import zenvirix.util.Helper;
import zenvirix.util.I18n;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JViewport;
import javax.swing.SwingUtilities;

import org.anon.JRoundButton;
import org.anon.WrapLayout;

/**
 * Dynamic buttons panel.
 * <p>
 * The buttons are created dynamically, according to db records and other runtime
 * parameters.
 * 
 */

public class ButtonsPanel extends JPanel implements ActionListener, MessageListener {
    
    private static Logger log = Logger.getLogger(ButtonsPanel.class.getName());
    
    /**
     * When true, buildArticles inserts a line break between consecutive articles of different
     * areas; the initializer value is always overwritten by the "gui.button.split" property in the
     * constructor.
     */
    private boolean splitButtons  = true;
    
    /** flag true when seat buttons are enabled */
    private boolean w_seat_btn = false;
    
    /**
     * When true, articles with no available quantity still get a button; otherwise buildArticles
     * skips them.
     */
    private boolean w_shownoqt_btn = false;
    

    /**
     * Upper panel with area buttons.
     */
    private JPanel jPanel_selector = null;
    /**
     * Lower panel with modifiers.
     */
    private JPanel jPanel_modifiers = null;


    /**
     * Central panel with article buttons.
     */
    private JPanel jPanel_articles = null;

    
    /**
     * Button that shows all articles at once, without any area filtering.
     */
    JButton jButtonAll;

    /** special seat button */
    JButton jButtonShowSeats;
    
    /**
     * Shown while a "MENU" type article is active.
     * <p>
     * In short, a menu is a list of articles contained within 
     * the main button panel. Regular panel buttons are suppressed. 
     * Only one menu can be used at any time.
     */
    JButton jButtonMenuOk = null;
    
    /**
     * Maps each created button back to the bean it stands for; they are replaced with new maps on
     * every build, so buttons from an earlier build are no longer found in them.
     */
    HashMap<JButton,AreaBean> hmButArea=null;    
    HashMap<JButton,ArticleBean> hmButArt=null;
    HashMap<JButton,SeatBean> hmButSeat = null;
    HashMap<JButton,ArticleBean> hmButModifier=null;


    /** hosts jPanel_articles */
    JScrollPane scrollBut = null;


    /**  current filtering area */
    AreaBean filter_area=null;

    /**
     * The three flags are read before build because the builders and the listener registration
     * depend on them.
     */
    public ButtonsPanel() throws Exception {
        super();        
        w_seat_btn = Helper.singleton().zenvirixCfg.isRegProperty("ticket.payment.onoff");
        splitButtons = Helper.singleton().zenvirixCfg.isRegProperty("gui.button.split");
        w_shownoqt_btn = Helper.singleton().zenvirixCfg.isRegProperty("gui.button.shownoqt");
        
        build();        
        Helper.singleton().receiver.addListener(Sender.TYPE_DBAREA, this);
        Helper.singleton().receiver.addListener(Sender.TYPE_DBARTICLE, this);
        Helper.singleton().receiver.addListener(Sender.TYPE_DBUSER, this);
        // The seat listener is registered only in seat mode, when seat buttons exist to be
        // rebuilt.
        if(w_seat_btn)
            Helper.singleton().receiver.addListener(Sender.TYPE_DBSEAT, this);        
    }

    /**
     * The area-to-color map is fetched once and shared by the selector and article builders, so an
     * area button and that area's articles get the same color from one lookup.
     */
    private void build() throws Exception{
        setLayout(new BorderLayout());        
        Map pmap = AreaCache.singleton().area_colorgui_map();
        add(buildSelector(pmap), BorderLayout.NORTH);
        add(buildArticles(pmap), BorderLayout.CENTER);
        add(buildModifiers(), BorderLayout.SOUTH);        
    }

    /**
     * Rebuilds buttons and refresh panel.
     * @throws Exception
     */
    public void refreshAllButtons() throws Exception{
        log.info("ButtonsPanel.refreshAllButtons");        
        // removeAll only detaches the sub-panels; build clears and refills the same panel
        // instances and re-adds them. The filter call is needed because freshly built article
        // buttons are all visible and would otherwise ignore the current filter_area or active
        // menu.
        removeAll();
        build();        
        butart_filter2(true);
        revalidate();
    }
    

    /**
     * Builds area buttons.
     * @throws Exception
     */
    public JComponent buildSelector(Map<Integer,Color> pmap) throws Exception{        
        // The local shadows the field; the panel is created on the first call only, and later
        // calls clear it and refill it.
        JPanel jPanel_selector = this.jPanel_selector;
        if(jPanel_selector==null) {
            jPanel_selector = new JPanel(new WrapLayout());
            this.jPanel_selector = jPanel_selector;
            jPanel_selector.setName("jpanel-area-selector");            
            
            jPanel_selector.addComponentListener(new ComponentAdapter() {
                @Override
                public void componentResized(ComponentEvent e) {
                    // Invalidating on resize makes WrapLayout recompute its rows for the new width
                    // at the next validation.
                    e.getComponent().invalidate();
                }
            });            
        }else{
            jPanel_selector.removeAll();
        }

        jButtonAll = new JRoundButton(I18n.s("ALL"), null, 2);
        ((JRoundButton)jButtonAll).setButColor(ColorHelper.BGTOOL);
        jButtonAll.addActionListener (this);
        jPanel_selector.add(jButtonAll);

        // check 'avaiable' articles
        HashMap mapAreas = new HashMap();
        for (ArticleBean b : ArticleCache.singleton().selectArticlesByUser(Helper.singleton().currentUserBean.getLoginId())) {
            if(!b.isAvaiable() || b.getArtType().intValue()==ArticleBean.ART_TYPE_MODIFIER)
                continue;
            mapAreas.put(b.getArtArea(), 1);
        }            
        List<AreaBean> alist = AreaCache.singleton().selectAreasByUser(Helper.singleton().currentUserBean.getLoginId());
        hmButArea = new HashMap<JButton,AreaBean>();
        for (AreaBean b: alist) {
            if(mapAreas.get(b.getAreaKey())==null)
                continue;
            JButton jButtonArea = new JRoundButton(b.getAreaDesc(), null, 2);
            ((JRoundButton)jButtonArea).setButColor(pmap.get(b.getAreaKey()));
            jButtonArea.addActionListener (this);
            jPanel_selector.add(jButtonArea);
            hmButArea.put(jButtonArea,b);
        }
        
        // The seat button is added only in seat mode; otherwise jButtonShowSeats stays null, which
        // actionPerformed checks before comparing.
        if(w_seat_btn){
            jButtonShowSeats = new JRoundButton(I18n.s("Seat"),null,2);
            ((JRoundButton)jButtonShowSeats).setButColor(ColorHelper.BGLIGHTGRAY);
            jButtonShowSeats.addActionListener(this);
            jPanel_selector.add(jButtonShowSeats);
        }
        return jPanel_selector;
    }
    
    /**
     * Builds modifiers buttons.
     * @throws Exception
     */
    public JComponent buildModifiers() throws Exception{
        // Same reuse pattern as the selector: the panel is created once, then cleared on rebuilds.
        JPanel jPanel_modifiers = this.jPanel_modifiers;
        
        if(jPanel_modifiers==null){
            jPanel_modifiers = new JPanel(new WrapLayout());
            this.jPanel_modifiers = jPanel_modifiers;
            
            jPanel_modifiers.setBorder(BorderFactory.createEtchedBorder(1));
            jPanel_modifiers.setName("jpanel-area-modifiers");
        }else{
            jPanel_modifiers.removeAll();
        }            
            
        List<ArticleBean> articleList = ArticleCache.singleton().selectArticlesByUser(Helper.singleton().currentUserBean.getLoginId());
        hmButModifier = new HashMap<JButton,ArticleBean>();
        // Only available modifier articles get buttons, and all start hidden; actionPerformed
        // reveals those whose area matches a clicked article.
        for (ArticleBean b: articleList) {
            if(!b.isAvaiable() || b.getArtType().intValue()!=ArticleBean.ART_TYPE_MODIFIER)
                continue;
            JButton jb = new JRoundButton(b.getShortDesc(), b.getAccKey(), 2);
            if (!DbUtils.isnvl(b.getLongDesc()))
                jb.setToolTipText(b.getLongDesc());
            ((JRoundButton)jb).setButColor(ColorHelper.BGGRAY);
            jb.addActionListener (this);
            jb.setVisible(false);
            jPanel_modifiers.add(jb);
            hmButModifier.put(jb,b);
        }
            
        return jPanel_modifiers;
    }
    
    
    /**
     * Builds all article buttons in one panel.<br>
     * @see #butart_filter2
     * 
     * @param pmap
     * @throws Exception
     */
    public JComponent buildArticles(Map<Integer,Color> pmap) throws Exception{
        // The scroll pane is created together with the panel on the first call and returned on
        // every call.
        JPanel jPanel_articles = this.jPanel_articles;
        if(jPanel_articles==null){
            jPanel_articles = new JPanel(new WrapLayout());
            this.jPanel_articles = jPanel_articles;
            
            scrollBut = new JScrollPane(jPanel_articles);
            scrollBut.addComponentListener(new ComponentAdapter() {
                @Override
                public void componentResized(ComponentEvent e) {
                    // Forcing the view to the viewport size makes WrapLayout wrap at the visible
                    // width instead of laying the buttons out in one wide row.
                    JScrollPane sp=(JScrollPane) e.getComponent();
                    JViewport viewport = sp.getViewport();
                    Dimension viewdim = viewport.getSize();
                    JComponent jcomp=(JComponent) viewport.getView();
                    jcomp.setSize(viewdim);
                }
            });
        }else{
            jPanel_articles.removeAll();
        }

        List<ArticleBean> alist = ArticleCache.singleton().selectArticlesByUser(Helper.singleton().currentUserBean.getLoginId());
        hmButArt = new HashMap<JButton,ArticleBean>();
        hmButSeat = new HashMap<JButton,SeatBean>();
        
        // Area of the previously added article button, used to detect where one area's run ends.
        Integer lastArea=null;
        
        // Disabled, hidden-flag and modifier articles are skipped, as are articles without
        // quantity unless w_shownoqt_btn is set. Unavailable articles still get a button, grayed
        // out and without a listener.
        for (ArticleBean b: alist) {
            if(!b.isArt_Enabled()) //article is 'disabled'
                continue;
            if(b.isArt_Bitopt_Hidden())
                continue;
            if(b.getArtType().intValue()==ArticleBean.ART_TYPE_MODIFIER)
                continue;
            if(!w_shownoqt_btn && !b.isArt_Qtavaiable())
                continue;            
            
            if(splitButtons){
                // Example: with areas 1, 1, 2 in list order, a line break is added only before the
                // third button. If the list is not grouped by area, a break appears at every
                // change.
                if(lastArea==null)
                    lastArea = b.getArtArea();
                if(!lastArea.equals(b.getArtArea())){
                    // The line-break marker is not put in hmButArt, so butart_filter2 never hides
                    // it.
                    jPanel_articles.add(WrapLayout.getNewLineButton());
                }
                lastArea = b.getArtArea();
            }
            JButton jb = new JRoundButton(b.getShortDesc(), b.getAccKey(), 1);
            if (!DbUtils.isnvl(b.getLongDesc()))
                jb.setToolTipText(b.getLongDesc());            
            if(!b.isAvaiable()){
                ((JRoundButton)jb).setButColor(ColorHelper.BGGRAY);
                jb.setForeground(ColorHelper.BGGRAY.brighter());
            }else{
                // A background value of -2 selects the area color from pmap; any other value is
                // passed to new Color(int) as an RGB value.
                if(b.getArt_bgcolor().intValue()!=-2)
                    ((JRoundButton)jb).setButColor(new Color(b.getArt_bgcolor().intValue()));
                else
                    ((JRoundButton)jb).setButColor(pmap.get(b.getArtArea()));            
            }            
            // A negative quantity shows no sub-text; zero or more is shown under the label.
            if(b.getAvailQt().intValue()>=0){
               ((JRoundButton)jb).setSubText(""+b.getAvailQt());
            }            
            
            // Without a listener, clicking an unavailable article does nothing.
            if (b.isAvaiable())
                jb.addActionListener (this);
            jPanel_articles.add(jb);            
            hmButArt.put(jb,b);           
        }
        // The menu-exit button is created hidden on every build; butart_filter2 shows it only
        // while the ticket has a menu article.
        jButtonMenuOk = new JRoundButton("Altro...", null, 1);
        ((JRoundButton)jButtonMenuOk).setButColor(ColorHelper.BGLIGHTGRAY);
        jButtonMenuOk.setVisible(false);
        jButtonMenuOk.addActionListener(this);
        jPanel_articles.add(jButtonMenuOk);        
        
        
        // buttons SEAT
        if(w_seat_btn) {
            // Seat buttons share the article panel, start hidden, and are swapped in by
            // butart_filter2(false).
            Integer[] kys = GenCache.singleton().seatKeys();
            for (int i = 0; i < kys.length; i++) {            
                SeatBean sbean = GenCache.singleton().seatData(kys[i]);
                JButton jb = new JRoundButton(sbean.getSeatDesc(), null,		//accKey
                        1);
                ((JRoundButton)jb).setButColor(ColorHelper.BGLIGHTGRAY);
                jb.setVisible(false);
                jb.addActionListener(this);
                jPanel_articles.add(jb);
                hmButSeat.put(jb, sbean);
            }
        }          
        // fine buttons
            
        return scrollBut;
    }
    
    

    /**
     * Branch order matters. The fixed buttons are checked first, then the article, area, modifier
     * and seat maps. Only filter or seat changes reset the scroll to the top, and every click that
     * does not throw returns focus to the ticket command line.
     */
    public void actionPerformed(ActionEvent e) {
        try {
            // first, remove any extension (modifiers/menu)
            // after, check if 'filter' changed
            boolean scroll=false;
            
            if(e.getSource().equals(jButtonAll)){
                filter_area = null;
                // mdg_off_ifn is called before refiltering, so butart_filter2 evaluates the menu
                // condition on the ticket's updated state.
                TicketOne.singleton().mdg_off_ifn();
                butart_filter2(true);
                scroll=true;
            }else if(jButtonShowSeats!=null && e.getSource().equals(jButtonShowSeats)){
                // Passing false hides every article button and shows the seat buttons.
                butart_filter2(false);
                scroll=true;
            }else if(jButtonMenuOk!=null && e.getSource().equals(jButtonMenuOk)){
                //uscita dal menu
                TicketOne.singleton().mdg_off_ifn();
                butart_filter2(true);
            }else{
                ArticleBean b=hmButArt.get(e.getSource());
                if(b!=null){                
                    // Adds one unit of the clicked article to the ticket.
                    TicketOne.singleton().addItem2(1, b.getArtKey(), 
                            true, true);
                    // show the modifiers of this article's area, hide the others
                    for(JButton jb : hmButModifier.keySet()){
                        ArticleBean bmod = hmButModifier.get(jb);
                        jb.setVisible(bmod.getArtArea()!=null && bmod.getArtArea().equals(b.getArtArea()));                    
                    }
                    // For a composite article the area filter is cleared. Because butart_filter2
                    // first hides all modifiers, the modifiers just revealed are hidden again.
                    if(b.getArtType().intValue()==ArticleBean.ART_TYPE_COMPOSITE){
                        filter_area = null;
                        butart_filter2(true);
                    }
                }else if(hmButArea!=null && hmButArea.get(e.getSource())!=null){
                    AreaBean abean = hmButArea.get(e.getSource());
                    filter_area = abean;
                    TicketOne.singleton().mdg_off_ifn();
                    butart_filter2(true);
                    scroll=true;
                }else if(hmButModifier.get(e.getSource())!=null){
                    b = hmButModifier.get(e.getSource());
                    // The modifier is added with its short description and sell price.
                    TicketOne.singleton().addModifier(-1,b.getShortDesc(),b.getsell_price());
                }else if(hmButSeat.get(e.getSource())!=null){
                    SeatBean bSeat = hmButSeat.get(e.getSource());
                    // Picking a seat sets the ticket's seat and switches the panel back to the
                    // article view.
                    TicketOne.singleton().setTicketSeat(bSeat.getSeatKey());
                    butart_filter2(true);
                    scroll=true;
                }else{
                    log.warning("button failure: "+e);
                }
            }            
            if(scroll)
                scrollBut.getVerticalScrollBar().setValue(0);
            MainFrame.singleton().ticketPanel2.gotoCommandLine();
        }
        catch (Exception e2) {
            GuiUtils.showException(this, e2);
        }
    }  
    
   
    /**
     * Decides visibility in this precedence: the seat view when showArticles is false, then the
     * active menu's articles, then the area filter, then all articles. Modifiers and the menu-exit
     * button are hidden first in every case.
     */
    public void butart_filter2(boolean showArticles) throws Exception{

        for(JButton jb:hmButModifier.keySet())
            jb.setVisible(false);
        
        if(showArticles){
            // Seat buttons are hidden only when returning to an article view; the seat view shows
            // them below.
            if(w_seat_btn)
                for (JButton jb : hmButSeat.keySet()) {
                    jb.setVisible(false);
                }
        }
        jButtonMenuOk.setVisible(false);
        /*
         * SHOW SEATS?
         */
        if(!showArticles){
            for(JButton jb : hmButArt.keySet()){
                jb.setVisible(false);
            }
            for(JButton jb : hmButSeat.keySet()){
                jb.setVisible(true);
            }
        } 
        /*
         * SHOW ARTICLES LIST IN THE MENU
         */
        else if(TicketOne.singleton().mdg_ArticleBean!=null){
            // Only buttons whose article key appears in the menu article's key list stay visible,
            // plus the menu-exit button.
            CommaField cfMenuKeys = new CommaField(TicketOne.singleton().mdg_ArticleBean.getdaymenu_keys());
            for (JButton jb : hmButArt.keySet()) {
                if(cfMenuKeys.contains(hmButArt.get(jb).getArtKey())){
                    jb.setVisible(true);
                }else{
                    jb.setVisible(false);
                }
            }
            jButtonMenuOk.setVisible(true);
        }
        /*
         * SHOW ARTICLES LIST FILTERED BY AREA
         */        
        else if(filter_area!=null){            
            for(JButton jb : hmButArt.keySet()){
                // Area filtering compares the article's area with the selected area's key using
                // equals.
                if(hmButArt.get(jb).getArtArea().equals(filter_area.getAreaKey()))                    
                    jb.setVisible(true);
                else
                    jb.setVisible(false);
            }
        }else{
        /*
         * SHOW ARTICLES LIST - FULL LIST, 'ALL'- 
         */        
            for(JButton jb : hmButArt.keySet()){
                jb.setVisible(true);                
            }        
        }
    }

    @Override
    public void manageMessage(byte type, String table, final String key) {
        log.fine("ButtonsPanel.manageMessage");
        // The message arguments are ignored, and the rebuild is posted to the event dispatch
        // thread with invokeLater. A failure is logged, not rethrown, and leaves whatever the
        // partial rebuild produced.
        SwingUtilities.invokeLater(new Runnable() {
            
            public void run() {
                try{
                   refreshAllButtons();
                }catch(Exception E){
                    log.log(Level.SEVERE, "failure", E);
                }                
            }
        });
    }
        
}
