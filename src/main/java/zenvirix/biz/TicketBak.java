/*
 * Holds one ticket while it is being built in memory, as a header bean and a list of rows that the
 * add, modifier and quantity methods change in place. getTotal gives a preview total without
 * touching the rows. saveAndPrint freezes the ticket in a fixed order: mdg prices are
 * redistributed, discounts are spread across the rows, the rows may be sorted, and then each copy
 * is written and printed. The header and row list are package-visible, so TicketHelper can swap in
 * a saved ticket and reuse the printing path.
 */
package zenvirix.biz;

import zenvirix.dao.AreaBean;
import zenvirix.dao.AreaCache;
import zenvirix.dao.ArticleBean;
import zenvirix.dao.ArticleCache;
import zenvirix.dao.DbUtils;
import zenvirix.dao.GenCache;
import zenvirix.dao.ScodaFactory;
import zenvirix.dao.SeatBean;
import zenvirix.dao.SeatFactory;
import zenvirix.dao.TicketBean;
import zenvirix.dao.TicketFactory;
import zenvirix.dao.TicketItemBean;
import zenvirix.dao.WaiterBean;
import zenvirix.dao.WaiterFactory;
import zenvirix.util.Helper;
import zenvirix.util.I18n;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class TicketBak {

	private static Logger log = Logger.getLogger(TicketBak.class.getName()) ;

	/**
	 * Header of the ticket under construction; saveAndPrint writes it and then resets it with
	 * pseudoClone after each copy.
	 */
	TicketBean ticketBean = null ;
	/**
	 * Rows in insertion order; the split methods append new rows at the end, so indexes of earlier
	 * rows stay valid.
	 */
	ArrayList<TicketItemBean> ticketItemBeans = null ;

	/**
	 * The initial status comes from configuration, so a fresh ticket is either already paid or
	 * still to pay before any caller changes it.
	 */
	public TicketBak() throws Exception {
		super();
		ticketBean = new TicketBean() ;
		ticketItemBeans = new ArrayList<TicketItemBean>() ;
		
		// status 20 = paid, 10 = to pay
		if (Helper.singleton().zenvirixCfg.isRegProperty("ticket.payment.now"))
			ticketBean.setTicketStus(TicketBean.STUS_PAID) ;
		else
			ticketBean.setTicketStus(TicketBean.STUS_TOPAY) ;
		}

	public int size() {
		return ticketItemBeans.size() ;
		}
	public TicketItemBean ticketItem(int i) {
		return ticketItemBeans.get(i) ; // the live item, not a copy
		}

	/**
	 * Computes a preview total and leaves the rows unchanged. Any forced-total row replaces
	 * everything else. Otherwise the percent rows are applied first and the fixed rows after.
	 * Example: normal rows summing to 5000, a percent row worth 1000 and a fixed row worth 200
	 * give 5000 - 5000*1000/10000 = 4500, then 4300.
	 */
	public int getTotal() throws Exception {
		int rawtotal = 0 ;
		int forcetotal = 0 ;
		int artdiscountperc = 0 ;
		int artdiscountfix = 0 ;
		boolean forcefound = false ;
		ArticleBean abean ;
		TicketItemBean titem ;
		for (int i = 0; i < ticketItemBeans.size(); i++) {
			titem = ticketItemBeans.get(i) ;
			abean = ArticleCache.singleton().selectArticleData(titem.getItemArt()) ;
			// 20 = forced total, 40 = percent discount, 50 = fixed discount
			if (abean.getArtType() == ArticleBean.ART_TYPE_CONSTPRICE) {
				forcefound = true ;
				forcetotal += titem.getsold_price() * titem.getItemQt() ;
				}
			else if (abean.getArtType() == ArticleBean.ART_TYPE_DISCOUNTPERC) {
				artdiscountperc += titem.getsold_price() * titem.getItemQt() ;
				}
			else if (abean.getArtType() == ArticleBean.ART_TYPE_DISCOUNTFIX) {
				artdiscountfix += titem.getsold_price() * titem.getItemQt() ;
				}
			else 
				rawtotal += titem.getsold_price() * titem.getItemQt() ;
			}
		log.fine("rawtotal="+rawtotal) ;
		log.fine("forcetotal="+forcetotal) ;
		log.fine("artdiscountperc="+artdiscountperc) ;
		log.fine("artdiscountfix="+artdiscountfix) ;
		if (forcefound)
			return forcetotal ;
		if (artdiscountperc > 0)
			rawtotal = rawtotal - (rawtotal * artdiscountperc / 10000) ;
		if (artdiscountfix > 0)
			rawtotal = rawtotal - artdiscountfix ;
		return rawtotal ;
		}

	/**
	 * Unlike addItem, the caller supplies the description, modifier and unit price. The row is
	 * always appended and never merged with an existing row. Every failure is logged and then
	 * rethrown.
	 */
	public void addItemByWui(Integer qt, Integer ticket_art, String desc, String mdesc, Integer usr_cp) throws Exception {
		try {
			if (!Helper.singleton().zenvirixCfg.hasRegistrationFor(2))
				throw new Exception(I18n.ECAM_NOT_REGISTRED + " " + I18n.ZENVIRIX_WWW_VISIT) ;
			ArticleBean abean = ArticleCache.singleton().selectArticleData(ticket_art) ;
			if (abean == null)
				throw new IllegalArgumentException("artKey=" + ticket_art);
			if (!abean.isAvaiable())
				throw new Exception(I18n.s("Article")+" "+ticket_art+" sotto scorta");
			TicketItemBean titem = new TicketItemBean() ;
			titem.setItemArt(abean.getArtKey()) ;
			titem.setItemArtDesc(desc) ;
			titem.setModifierDesc(mdesc) ;
			titem.setItemArea(abean.getArtArea()) ;
			titem.setItemQt(qt) ;
			titem.setsold_price(usr_cp) ;
			titem.setcauz_price(abean.getcauz_price()) ;
			ticketItemBeans.add(titem) ;
			} catch (Exception e) {
			log.log(Level.SEVERE,"exception",e);
			throw e ;
			}
		}

	// Sets the seat description from seat_key, null if the seat is unknown
	public void setTicketSeat(int seatKey) throws Exception {
		if (seatKey > 0) {
			SeatBean b = GenCache.singleton().seatData(seatKey) ;
			if (b != null)
				ticketBean.setTSeat(b.getSeatDesc()) ;
			else 
				ticketBean.setTSeat(null) ;
			}
		else
			ticketBean.setTSeat(null) ;
		}

	// Returns the seat_key matching the seat description, 0 if not found
	public int getTicketSeat() throws Exception {
		String td = ticketBean.getTSeat() ;
		if (td != null && !td.equals("")) {
			for (Integer kk : GenCache.singleton().seatKeys()) {
				SeatBean b = GenCache.singleton().seatData(kk.intValue()) ;
				if (td.equals(b.getSeatDesc()))
					return kk.intValue() ;
				}
			}
		return 0 ;
		}

	public String getTicketSeatDesc() {
		return ticketBean.getTSeat() ;
		}
	
	// Returns seat_key
	public static int create_new_seat(String seat_name) throws Exception {
		log.info("create_new_seat seat_name="+seat_name) ;
		SeatBean sbean = new SeatBean() ;
		sbean.setSeatDesc(seat_name) ;
		SeatFactory.writeSeat(sbean) ;
		return sbean.getSeatKey() ;
		}
	
	/**
	 * Unlike setTicketSeat, an unknown or non-positive seat key leaves the current seat as it is.
	 * A status other than to-pay or paid is ignored, and an empty note does not overwrite an
	 * existing one.
	 */
	public void setUpByWui(int seat_key, int waiter_key, int stato, String nota) throws Exception {
		if (seat_key > 0) {
			SeatBean b = GenCache.singleton().seatData(seat_key) ;
			if (b != null)
				ticketBean.setTSeat(b.getSeatDesc()) ;
			}
		WaiterBean wbean = WaiterFactory.getWaiter(waiter_key) ;
		if (wbean != null)
			ticketBean.setTWaiter(wbean.getWaiterDesc()) ;
		if (stato == TicketBean.STUS_TOPAY || stato == TicketBean.STUS_PAID)
			ticketBean.setTicketStus(stato) ;
		if (nota != null && !nota.equals(""))
			ticketBean.setTNote(nota) ;
		}
	
	/**
	 * Only the first existing row for this article that has no modifier is considered. With unite
	 * the quantities add up: an existing 2 plus qt 3 makes 5. Without unite, qt replaces the old
	 * quantity. A result of zero or less just removes the row. The new row is appended with list
	 * prices.
	 */
	public void addItem(Integer qt, Integer ticket_art, boolean unite) throws Exception {
		ArticleBean abean = ArticleCache.singleton().articleData(ticket_art) ;
		if (abean == null)
			throw new IllegalArgumentException("artKey=" + ticket_art);
		for (int i = 0; i < ticketItemBeans.size(); i++) {
			TicketItemBean titem = ticketItemBeans.get(i) ;
			if (titem.getItemArt().equals(ticket_art) && titem.getModifierDesc() == null) {
				if (unite) {
					qt = new Integer(titem.getItemQt() + qt) ;
					}
				ticketItemBeans.remove(i) ;
				break ;
				}
			}
		if (qt > 0) {
			TicketItemBean titem = new TicketItemBean() ;
			titem.setItemArt(abean.getArtKey()) ;
			titem.setItemArtDesc(abean.getShortDesc()) ;
			titem.setItemArea(abean.getArtArea()) ;
			titem.setItemQt(qt) ;
			titem.setsold_price(abean.getsell_price()) ;
			titem.setcauz_price(abean.getcauz_price()) ;
			ticketItemBeans.add(titem) ;
			}
		}
	
	/**
	 * Merges with a row that has the same article and exactly the same mdg modifier, for example 1
	 * plus 2 gives 3. The row carries zero prices until reprice_mdg assigns it a share at save
	 * time.
	 */
	public void addItem_mdg(String added_mdg, int qt, int ticket_art) throws Exception {
		ArticleBean abean = ArticleCache.singleton().articleData(ticket_art) ;
		if (abean == null)
			throw new IllegalArgumentException("artKey=" + ticket_art);
		for (int i = 0; i < ticketItemBeans.size(); i++) {
			TicketItemBean titem = ticketItemBeans.get(i) ;
			if (titem.getItemArt().equals(ticket_art) && titem.getModifierDesc() != null && titem.getModifierDesc().equals(added_mdg)) {
				qt += titem.getItemQt() ;
				ticketItemBeans.remove(i) ;
				break ;
				}
			}
		if (qt > 0) {
			TicketItemBean titem = new TicketItemBean() ;
			titem.setItemArt(abean.getArtKey()) ;
			titem.setItemArtDesc(abean.getShortDesc()) ;
			titem.setModifierDesc(added_mdg) ;
			titem.setItemArea(abean.getArtArea()) ;
			titem.setItemQt(qt) ;
			titem.setsold_price(0) ;
			titem.setcauz_price(0) ;
			ticketItemBeans.add(titem) ;
			}
		}
	
	/**
	 * Example: a row with quantity 3 at 500 and usr_cp 50 becomes the original row with quantity 2
	 * at 500, plus a new last row with quantity 1 at 550 whose modifier text is extended.
	 */
	public void addModifier(int idx, String mdesc, Integer usr_cp) throws Exception {
		TicketItemBean bean = ticketItem(idx) ;
		if (bean == null)
			throw new IllegalArgumentException("idx="+idx) ;
		int tqt = bean.getItemQt() ;
		if (tqt > 1) {
			// split off a single unit that receives the modifier
			TicketItemBean nb = (TicketItemBean) bean.clone() ;
			bean.setItemQt(tqt - 1) ;
			nb.setItemQt(1) ;
			ticketItemBeans.add(nb) ;
			bean = nb ;
			}
		if (bean.getModifierDesc() == null)
			bean.setModifierDesc(mdesc) ;
		else
			bean.setModifierDesc(bean.getModifierDesc() + " " + mdesc) ;
		bean.setsold_price(bean.getsold_price() + usr_cp) ;
		}
	
	/**
	 * Unlike addModifier, the modifier text and the price are replaced, not extended. The edited
	 * unit stays at idx and the remaining units move to a new last row.
	 */
	public void setModifier(int idx, String mdesc, Integer usr_cp) throws Exception {
		TicketItemBean bean = ticketItem(idx) ;
		if (bean == null)
			throw new IllegalArgumentException("idx="+idx) ;
		int tqt = bean.getItemQt() ;
		if (tqt > 1) {
			// the remaining units keep the old modifier and price
			TicketItemBean nb = (TicketItemBean) bean.clone() ;
			nb.setItemQt(new Integer(tqt - 1)) ;
			ticketItemBeans.add(nb) ;
			bean.setItemQt(DbUtils.ONE) ;
			}
		bean.setModifierDesc(mdesc) ;
		bean.setsold_price(usr_cp) ;
		}

	public void removeItemAtIndex(int idx) throws Exception {
		ticketItemBeans.remove(idx) ;
		}
	
	public void incItemQt(int idx) throws Exception {
		TicketItemBean bean = ticketItem(idx) ;
		if (bean == null)
			throw new IllegalArgumentException("idx="+idx) ;
		bean.setItemQt(new Integer(bean.getItemQt() + 1)) ;
		}
	
	/**
	 * Decrementing from 1 removes the row, so indexes of the rows after it shift down by one.
	 */
	public void decItemQt(int idx) throws Exception {
		TicketItemBean bean = ticketItem(idx) ;
		if (bean == null)
			throw new IllegalArgumentException("idx="+idx) ;
		int qt = bean.getItemQt() - 1 ;
		if (qt > 0)
			bean.setItemQt(new Integer(qt)) ;
		else
			ticketItemBeans.remove(idx) ;
		}
	
	/**
	 * A quantity of zero or less removes the row instead of storing it.
	 */
	public void setItemQt(int idx, Integer qt) throws Exception {
		TicketItemBean bean = ticketItem(idx) ;
		if (bean == null)
			throw new IllegalArgumentException("idx="+idx) ;
		if (qt > 0)
			bean.setItemQt(qt) ;
		else
			ticketItemBeans.remove(idx) ;
		}

	/**
	 * Returns the live header, so changes made by the caller affect what gets saved.
	 */
	public TicketBean ticketData() {
		return ticketBean ;
		}

	/**
	 * Returns the key of the first copy written, or null when the ticket has no rows or nr_copie
	 * is 0. The drawer opens even in that case. Repricing runs once, before any copy is written,
	 * so every copy carries the same amounts.
	 */
	public Integer saveAndPrint(String thostname, String user, 
			int nr_copie, String template) throws Exception {
		try {
			// unregistered installations are limited to 50 tickets
			if (Helper.singleton().zenvirixCfg.getRegistrationName() == null && 
					TicketFactory.countTicket() >= 50) {
				throw new Exception(I18n.ZENVIRIX_NOT_REGISTRED + "\n" +
						"Max " + I18n.s("Tickets") + ": " + 50); }
			PrintTicket.openDrawer(thostname) ;
			Integer pkey = null ;
			if ( ticketItemBeans.size() > 0 ) {

				// Must run before sorting and saving because it rewrites the row prices, discounts
				// and modifiers that are persisted.
				int[] t = reprice_sconti_e_mdg() ;
				ticketBean.setTicketAmount(t[0]) ;
				ticketBean.setTicketDiscount(t[1]) ;

 				ticketBean.setTHostName(thostname) ;
				ticketBean.setTUser(user) ;

				if (Helper.singleton().zenvirixCfg.isRegProperty("ticket.artrows.sort", true))
					riordina_righe_scontrino() ;
				
				for (int n = 0; n < nr_copie; n++) {

					TicketFactory.createTicket(ticketBean, ticketItemBeans, true) ;
					if (pkey == null)
						pkey = ticketBean.getTicketKey() ;
					print_this_ticket(thostname, template) ;

					ticketBean.pseudoClone() ; // switch to a brand new ticket
					}
				}
			return pkey ;
			} catch (Exception e) {
			log.log(Level.SEVERE,"exception",e);
			throw e ;
			}
		}

	/**
	 * Asks for one sequence per distinct area. An area whose sequence comes back null is not
	 * cached in the map, so a later row in that area asks again. The printer receives this whole
	 * object together with the area-to-sequence map.
	 */
	public void print_this_ticket(String th_hostname, String template) throws Exception {
		HashMap scoda_map = new HashMap() ;
		ScodaFactory scodafact = new ScodaFactory() ;

		TicketItemBean titem ;
		for (int i = 0; i < ticketItemBeans.size(); i++) {
			titem = ticketItemBeans.get(i) ;
			if (scoda_map.get(titem.getItemArea()) == null) {
				AreaBean abean = AreaCache.singleton().areaData(titem.getItemArea()) ;
				String scoda_seq = scodafact.scoda_next_sequence(ticketBean.getTicketKey(), abean) ;

				if (scoda_seq != null)
					scoda_map.put(titem.getItemArea(), scoda_seq) ;
				}
			}
		PrintTicket.print(th_hostname, this, scoda_map, template) ;
		}
	
	// sorts ticket rows by the article order of the article cache
	private void riordina_righe_scontrino() {
		log.info("riordina_righe_scontrino") ;
		// Articles missing from articleKeys get position -1 and sort first. If the cache lookup
		// fails, the pair counts as equal.
		Collections.sort(ticketItemBeans, new Comparator<TicketItemBean>() {
			public int compare(TicketItemBean titem1, TicketItemBean titem2) {
				int i1,i2 ;
				try {
					Integer[] k = ArticleCache.singleton().articleKeys() ;
					boolean f1 ;
					boolean f2 ;
					i1 = -1 ;
					i2 = -1 ;
					f1 = false ;
					f2 = false ;
					for (int i = 0; i < k.length && (!f1 || !f2); i++) {
						if (!f1 && titem1.getItemArt().equals(k[i])) {
							f1 = true ;
							i1 = i ;
							}
						if (!f2 && titem2.getItemArt().equals(k[i])) {
							f2 = true ;
							i2 = i ;
							}
						}
					} catch(Exception e) {
						log.warning("riordina_righe_scontrino exc="+e) ;
						return 0 ;
						}
				return i1 - i2 ;
				}
			}) ;
		}

	// returns {raw total, total discount}, spreading the discount over the article rows
	private int[] reprice_sconti_e_mdg() throws Exception {
		find_and_reprice_mdg() ;
		TicketItemBean titem = null ;
		ArticleBean abean = null ;
		boolean forcefound = false ;
		int forcetotal = 0 ;
		int rawtotal = 0 ;
		int artdiscountperc = 0 ;
		int artdiscountfix = 0 ;
		String forcedesc = "" ;
		for (int i = 0; i < ticketItemBeans.size(); i++) {
			titem = ticketItemBeans.get(i) ;
			abean = ArticleCache.singleton().selectArticleData(titem.getItemArt()) ;
			// 20 = forced total, 40 = percent discount, 50 = fixed discount
			if (abean.getArtType() == ArticleBean.ART_TYPE_CONSTPRICE) {
				forcefound = true ;
				forcetotal += titem.getsold_price() * titem.getItemQt() ;
				if (abean.getsell_price() == 0)
					forcedesc = abean.getShortDesc() ;
				}
			else if (abean.getArtType() == ArticleBean.ART_TYPE_DISCOUNTPERC) {
				artdiscountperc += titem.getsold_price() * titem.getItemQt() ;
				}
			else if (abean.getArtType() == ArticleBean.ART_TYPE_DISCOUNTFIX) {
				artdiscountfix += titem.getsold_price() * titem.getItemQt() ;
				}
			else 
				rawtotal += titem.getsold_price() * titem.getItemQt() ;
			}

		log.fine("rawtotal="+rawtotal) ;
		log.fine("forcetotal="+forcetotal) ;
		log.fine("artdiscountperc="+artdiscountperc) ;
		log.fine("artdiscountfix="+artdiscountfix) ;
		
		int totdiscount = 0 ;
		// A forced total beats the percent and fixed discounts, and its discount is the gap
		// between rawtotal and forcetotal.
		if (artdiscountperc > 0 || artdiscountfix > 0 || (forcefound && rawtotal > 0)) {
			if (forcefound) {
				totdiscount = rawtotal - forcetotal ;
				}
			else {
				if (artdiscountperc > 0)
					totdiscount += ((rawtotal * artdiscountperc) / 10000) ;
				if (artdiscountfix > 0)
					totdiscount += artdiscountfix ;
				if (totdiscount > rawtotal)
					totdiscount = rawtotal ;
				}
			log.info("totdiscount="+totdiscount) ;
			int sctot = 0 ;
			TicketItemBean maxtbean = null ;
			for (int i = 0; i < ticketItemBeans.size(); i++) {
				titem = ticketItemBeans.get(i) ;
				abean = ArticleCache.singleton().selectArticleData(titem.getItemArt()) ;
				int sc = 0 ;
				// 10 = ordinary article
				if (abean.getArtType() == ArticleBean.ART_TYPE_NORMAL) {	
					sc = rawtotal > 0 ? ((((totdiscount * 100) / rawtotal) * titem.getsold_price() * titem.getItemQt()) / 100) : 0 ;
					log.info("sc="+sc+" totdiscount="+totdiscount+" titem.getsold_price="+titem.getsold_price()+" titem.getItemQt="+titem.getItemQt()+" rawtotal="+rawtotal) ;
					titem.setItemDiscount(sc) ;
					// When the forced article has a list price of 0, its short description is
					// appended to the modifier of every normal row.
					if (forcefound && !forcedesc.equals("")) {
						String tmdesc = titem.getModifierDesc() ;
						String nmdesc ;
						if (tmdesc != null && !tmdesc.equals("")) 
							nmdesc = tmdesc + " " + forcedesc ;
						else
							nmdesc = forcedesc ;
						titem.setModifierDesc(nmdesc) ;
						}
					sctot += sc ;
					if (maxtbean == null || maxtbean.getItemDiscount() < titem.getItemDiscount())
						maxtbean = titem ;
					}
				else {
					if (abean.getArtType() != ArticleBean.ART_TYPE_COMPOSITE)
						titem.setsold_price(0) ;
					titem.setcauz_price(0) ;
					}
				}
			// rounding remainder goes to the row with the largest discount
			int arr = totdiscount - sctot ;
			log.fine("arrot="+arr) ;
			if (maxtbean != null && arr > 0) {
				maxtbean.setItemDiscount(arr + maxtbean.getItemDiscount()) ;
				}
			log.fine("forcetotal="+forcetotal) ;
			}
		return new int[]{rawtotal, totdiscount} ;
		}
	
	// moves the price of each mdg row (type 70) onto the articles tagged with its code
	private void find_and_reprice_mdg() throws Exception {
   	Pattern mdg_pattern = Pattern.compile(".*mdg(\\d+).*", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		ArticleBean abean = null ;
		TicketItemBean titem = null ;
		for (int i = 0; i < ticketItemBeans.size(); i++) {
			titem = ticketItemBeans.get(i) ;
			abean = ArticleCache.singleton().selectArticleData(titem.getItemArt()) ;
			if (abean.getArtType() == ArticleBean.ART_TYPE_COMPOSITE && titem.getModifierDesc() != null) {
				Matcher m = mdg_pattern.matcher(titem.getModifierDesc()) ;
				if (m.matches()) {
					String mdg = "mdg"+m.group(1) ;
					if (reprice_mdg(mdg, titem.getsold_price() * titem.getItemQt()))
						titem.setsold_price(0) ;
					}
				else
					log.severe("mdg not found ModifierDesc="+titem.getModifierDesc()) ;
				}
			}
		}
	
	// spreads mdgtot over the articles whose modifier carries mdgcod, proportionally to their list price;
	// false if no article carries it
	private boolean reprice_mdg(String mdgcod, int mdgtot) throws Exception {
		ArrayList mdgtbeans = new ArrayList() ;
		ArrayList mdgcps = new ArrayList() ;
		// The word boundaries mean that a code such as mdg1 does not match inside mdg12.
		Pattern mdg_pattern_art = Pattern.compile(".*\\b"+mdgcod+"\\b.*", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		int total = 0 ;
		ArticleBean abean = null ;
		TicketItemBean titem = null ;
		for (int i = 0; i < ticketItemBeans.size(); i++) {
			titem = ticketItemBeans.get(i) ;
			abean = ArticleCache.singleton().selectArticleData(titem.getItemArt()) ;
			if (abean.getArtType() == ArticleBean.ART_TYPE_NORMAL) {
				if (titem.getModifierDesc() != null) {
					Matcher m2 = mdg_pattern_art.matcher(titem.getModifierDesc()) ;
					if (m2.matches()) {
						int tmp_cp = titem.getsold_price() ;
						titem.setsold_price(abean.getsell_price()) ;
						titem.setcauz_price(abean.getcauz_price()) ;
						total += titem.getsold_price() * titem.getItemQt() ;
						mdgtbeans.add(titem) ;
						mdgcps.add(new Integer(tmp_cp)) ;
						}
					}
				}
			}
		int inc = 0 ;
		TicketItemBean mdgtbean = null ;
		int sc ;
		for (int j = 0; j < mdgtbeans.size(); j++) {
			mdgtbean = (TicketItemBean) mdgtbeans.get(j) ;
			sc = total > 0 ? ((mdgtot * (mdgtbean.getsold_price() * mdgtbean.getItemQt())) / total) : 0 ;
			log.info("@@"+j+" sc="+sc+" inc="+inc+" mdg="+mdgtot) ;
			if (j == mdgtbeans.size() - 1) {
				if (inc + sc < mdgtot)
					sc = mdgtot - inc ;
				}
			inc += sc ;
			log.info("##"+j+" sc="+sc+" inc="+inc+" mdg="+mdgtot) ;
			if (mdgtbean.getItemQt() > 0)
				mdgtbean.setsold_price((sc / mdgtbean.getItemQt()) + ((Integer) mdgcps.get(j)).intValue()) ;
			}
		return mdgtbeans.size() > 0 ;
		}


	}
