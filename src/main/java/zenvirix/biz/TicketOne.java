package zenvirix.biz;

import zenvirix.dao.ArticleBean;
import zenvirix.dao.ArticleCache;
import zenvirix.dao.TicketBean;
import zenvirix.dao.TicketItemBean;
import zenvirix.util.Helper;

import java.util.ArrayList;
import java.util.EventListener;
import java.util.Iterator;
import java.util.logging.Logger;

/**
 * classs per gestire ogni singolo ticket:
 * puo' gestirne solo uno alla volta
 * MOLTO IMPORTANTE: e' un singleton e quindi non utilizzare mai "new"
 */

public final class TicketOne {
	
	/**
	 * Single lazily created instance per process; the constructor is private, so callers must go
	 * through singleton().
	 */
	private static Logger log = Logger.getLogger(TicketOne.class.getName());

	private static TicketOne thesingleton = null;
	/**
	 * The check-then-create is unsynchronized, so concurrent first calls from two threads could
	 * each build an instance.
	 */
	public static TicketOne singleton() throws Exception { 
		if (thesingleton==null)
			thesingleton = new TicketOne(); 
		return thesingleton; 
	}
	
	// ---------------------------------------------------------------------------------
	
	TicketBak ticketBak = null;
	
	/**
	 * While non-null, non-mdg articles are added under the current mdg group instead of as normal
	 * lines.
	 */
	public ArticleBean mdg_ArticleBean = null;
	/**
	 * Group counter: each type-70 article starts the next group, e.g. the third one produces the
	 * modifier label "<desc> mdg3".
	 */
	private int mdg_cnt = 0;
	
	private ArrayList listeners = new ArrayList();

	// ---------------------------------------------------------------------------------
	
	private TicketOne() throws Exception { reset(); }
	
    public int size(){return ticketBak.ticketItemBeans.size(); }
    public boolean isEmpty(){return (ticketBak.ticketItemBeans.size()<=0); }
    public TicketItemBean ticketItem(int n){ return ticketBak.ticketItemBeans.get(n);}
    public int getTotal() throws Exception {return ticketBak.getTotal(); }
    
	/**
	 * Replaces the whole ticket and clears the mdg state before notifying, so listeners never see
	 * the old group applied to an empty ticket.
	 */
	public void reset() throws Exception { 
		ticketBak = new TicketBak(); 
		mdg_reset();
		fireListeners(true); 
	}
	
	/** 
	 * implementa auto-link nel caso accelerator
	 * PRIMA di chiamare questa funzione, devo sapere se sto facendo una ricerca per chiave o per accelerator
	 */
	public void addItem2(int qt, int art_key, boolean merge, boolean search_accelerator) throws Exception {
	   // vedere se c'e' da fare auto-link
		ArrayList a_list = new ArrayList(); // da aggiornare con la lista di articoli da aggiungere
		// With search_accelerator, an article whose acc key is exactly one character expands into
		// every article sharing that key.
		if (search_accelerator) {
			String accel = ArticleCache.singleton().selectArticleData(art_key).getAccKey();
			if (accel==null || accel.length()!=1) {
				// non e'un accelleratore: aggiungere l'articolo cosi' com'e'!
				a_list.add(art_key);
			} else {
				// Replaces the list built so far; a null result is rejected below, but an empty
				// one adds nothing and still fires listeners.
				a_list = ArticleCache.singleton().findArticleByAccKey2(accel);
				log.info("add byaccelerator artKeyList="+a_list);
				if (a_list==null) 
					// non trovato nulla: reagire
					throw new IllegalArgumentException("accelerator ="+accel+"=");
			}
		} else {
			a_list.add(art_key);
		}
		// eseguo il giro
		for (Iterator it = a_list.iterator(); it.hasNext();) {
			int i = ((Integer) it.next()).intValue();
			ArticleBean ab = ArticleCache.singleton().articleData(i);
			if (ab==null)
				// non trovato nulla: reagire
				throw new IllegalArgumentException("key="+i);
			// Type 70 marks the mdg group article; its line is added first so the following group
			// modifier attaches to it as the last line.
			if (ab.getArtType().intValue()==ArticleBean.ART_TYPE_COMPOSITE) {
				// articolo speciale mdg: attivarlo ed incrementare il contatore
				mdg_ArticleBean = ab;
				mdg_cnt++;
				// aggiungere una normale riga di ticket, che serve per sapere quanti articoli mdg
				ticketBak.addItem(qt, i, merge);
				// inscrivere un modificatore che indichi quale numero di gruppo mdg
				addModifier(-1, mdg_ArticleBean.getShortDesc()+" "+"mdg"+mdg_cnt, 0);
			} else if (mdg_ArticleBean!=null) {
				ticketBak.addItem_mdg(mdg_ArticleBean.getShortDesc()+" "+"mdg"+mdg_cnt, qt, i);
			} else {
				ticketBak.addItem(qt, i, merge);
			}			
		}
		fireListeners(true);
	}	

	/** 
	 * per disattivare il meccanismo dei MDG
	 */
	public void mdg_off_ifn(){mdg_ArticleBean=null;}

	/** 
	 * completo azzeramento del meccanismo dei MDG
	 */
	public void mdg_reset(){mdg_ArticleBean=null; mdg_cnt=0;}
	
	/**
	 * Aggiungere un modificatore all'articolo indicato (di solito l'ultimo).
	 * Se item==-1 allora si riferisce all'ultimo
	 */
	public void addModifier(int item, String modifier, Integer qt) throws Exception {
		// se non e' stato specificato item, assumo che sia l'ultimo
		if (item==-1) item = ticketBak.size()-1;
		// Only reached on an empty ticket with item -1; the call is silently ignored and no
		// listener fires.
		if (item<0) return;
		ticketBak.addModifier(item, modifier, qt);
		fireListeners(true);
	}

	/**
	 * Impostare il modificatore dell'articolo indicato
	 */
	public void setModifier(int item, String modifier, Integer qt) throws Exception {
		ticketBak.setModifier(item, modifier, qt);
		fireListeners(true);
	}
	
    public void removeItemAtIndex(int n) throws Exception { ticketBak.ticketItemBeans.remove(n); fireListeners(true);    }

    // modifiche quantita
    
    // modifica rapida: non fa update del ticket!
    public void incItemQt(int n) throws Exception {    ticketBak.incItemQt(n); fireListeners(false);} 

    /**
     * Unlike incItemQt, this passes true; the flag is not read by fireListeners, so every listener
     * is called either way.
     */
    public void decItemQt(int n) throws Exception {    ticketBak.decItemQt(n); fireListeners(true);} 

    // modifica del tipo "lettura da tastiera"
    public void setItemQt(int n, Integer qt) throws Exception {    ticketBak.setItemQt(n, qt); fireListeners(true);} 
   
    public TicketBean ticketData(){return ticketBak.ticketBean;}

    
	/**
	 * imposta il tavolo del ticket corrente
	 */
	public void setTicketSeat(int seat) throws Exception {
	   ticketBak.setTicketSeat(seat);
	}
	
    public String getTicketSeatDesc() throws Exception {
       return ticketBak.getTicketSeatDesc();
    }
	
	/**
	 * Salvare e stampare il ticket corrente.
	 * Reagire in caso risulti lucky_ticket
	 */
	public boolean saveAndPrintThis(int clones, String template) throws Exception {
		Integer ticket_key = ticketBak.saveAndPrint(
				Helper.singleton().zenvirixCfg.getHostName(),
				Helper.singleton().currentUserBean.getLoginId(),
				clones, template);
		// A null key means nothing was saved, so the lucky check is skipped.
		if (ticket_key == null) return false;
		// getTotal() is read after the save, so it must still reflect the saved ticket; reset()
		// must come after this call.
		return LuckyTicket.isLucky(ticket_key, getTotal(), clones);
	}
	
	/**
	 * Distrugge davvero!
	 */
	public void deleteAndPrint(int ticket_key) throws Exception {
	   TicketHelper.delete_ticket(Helper.singleton().zenvirixCfg.getHostName(), ticket_key);
	}
	
	
	/** 
	 * Apri cassetto contanti
	 */
	public static void openDrawer() throws Exception {
		PrintTicket.openDrawer(Helper.singleton().zenvirixCfg.getHostName());
	}
	//////////////////////////////////////////////////////////////////
	// TICKET LISTENERS
	//////////////////////////////////////////////////////////////////
	/**
	 * aggiungere il listener
	 */
	public void addListener(EventListener bizListener) {
		listeners.add(bizListener);
	}

	/**
	 * togliere il listener
	 */
	public void removeListener(EventListener bizListener) {
		listeners.remove(bizListener);
	}

	/**
	 * Chiamare tutti i listener: e' conveniente ogni volta che ho aggiunto/tolto articoli
	 */
	public void fireListeners(boolean update_ticket_record) throws Exception  {
		// Every registered listener is cast to BizListener; adding any other EventListener causes
		// a ClassCastException here.
		for (int i = 0; i < listeners.size(); i++)
			((BizListener) listeners.get(i)).dataChanged(this);
	}
}
