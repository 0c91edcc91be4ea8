/*
 * Static operations on tickets that are already saved: reprint, change the seat, delete, set the
 * payment status, or reload one into the in-memory working ticket. Reprint and reload fill a
 * TicketBak's fields directly with the saved header and rows. Reload deletes the saved copy
 * through the same path as delete_ticket, which puts stock back and notifies the printers.
 */
package zenvirix.biz;

import zenvirix.dao.ArticleBean;
import zenvirix.dao.ArticleCache;
import zenvirix.dao.DbSelect;
import zenvirix.dao.TicketBean;
import zenvirix.dao.TicketFactory;
import zenvirix.dao.TicketItemBean;
import zenvirix.util.Helper;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class TicketHelper {

	private static Logger log = Logger.getLogger(TicketHelper.class.getName()) ;

	/** reprint a saved ticket */
	public static void reprint_ticket(String thostname, int ticket_key, int new_seat_key) throws Exception {
		try {
			log.info("reprint ticket_key="+ticket_key) ;
			TicketBak ticket = new TicketBak() ;
			ticket.ticketBean = TicketFactory.selectTicket_by_key(ticket_key) ;
			if (ticket.ticketBean == null)
				return ;
			if (new_seat_key > 0 && new_seat_key != ticket.getTicketSeat()) {
				log.info("update seat to "+new_seat_key) ;
				ticket.setTicketSeat(new_seat_key) ;
				TicketFactory.writeTicket(ticket.ticketBean) ;
				}
			ticket.ticketItemBeans = TicketFactory.selectTicketItem_by_key(ticket_key) ;
			if (thostname == null)
				thostname = Helper.singleton().zenvirixCfg.getHostName() ;
			ticket.print_this_ticket(thostname, null) ;
			} catch (Exception e) {
				log.log(Level.SEVERE,"exception",e);
				throw e ;
				}
			}

	/** update seat for a saved ticket */
	public static void change_ticket_seat(int ticket_key, String new_seat_desc) throws Exception {
		TicketBean ticket = TicketFactory.selectTicket_by_key(ticket_key) ;
		if (ticket == null)
			throw new Exception("Scontrino #"+ticket_key+" non trovato") ;
		ticket.setTSeat(new_seat_desc) ;
		TicketFactory.writeTicket(ticket) ;
		}

	/** DANGER function, ticket deletion  */
	public static void delete_ticket(String hostname, int ticket_key) throws Exception {
		log.info("deleting ticket_key="+ticket_key) ;
		DbSelect dbsel = new DbSelect("select * from ticket,ticketitem where ticket_key=item_ticket and ticket_key="+ticket_key) ;
		ArrayList<Integer> aree_coinvolte = new ArrayList<Integer>() ;

		TicketBean tb = null ;
		ArticleBean abean = null ;
		ArticleCache acache = ArticleCache.singleton() ;
		try {
			while (dbsel.rs.next()) {
				Integer aarea = dbsel.rs.getInt("item_area") ;
				if (aree_coinvolte.indexOf(aarea) == -1)
					aree_coinvolte.add(aarea) ;
				if (tb == null) tb = new TicketBean(dbsel.rs) ;
				abean = acache.articleData(dbsel.rs.getInt("item_art")) ;
				// give the deleted quantities back to the article stock
				if (abean != null) {
					// Articles marked NO_AVAIL_QT do not track stock, so they are skipped.
					if (!abean.getAvailQt().equals(ArticleBean.NO_AVAIL_QT)) {
						abean.setAvailQt(abean.getAvailQt() + dbsel.rs.getInt("item_qt")) ;
						ArticleCache.singleton().saveBean(abean) ;
						}
					}
				}
			} finally {
				dbsel.close() ;
				}
		if (tb == null)
			throw new Exception("Scontrino #"+ticket_key+" non trovato") ;
		if (hostname == null)
			hostname = Helper.singleton().zenvirixCfg.getHostName() ;
		// When no host is configured either, the printer notice is skipped but the ticket is still
		// deleted.
		if (hostname != null)
			PrintTicket.ticketKiller(hostname, tb, aree_coinvolte) ;
		TicketFactory.deleteTicket(ticket_key) ;
		}

	// status 20 = paid
	public static void pay_ticket(int ticket_key) throws Exception {
		log.info("pay ticket_key="+ticket_key) ;
		TicketFactory.payTicket(ticket_key, TicketBean.STUS_PAID) ;
		}

	// status 10 = to pay
	public static void paylater_ticket(int ticket_key) throws Exception {
		log.info("pay ticket_key="+ticket_key) ;
		TicketFactory.payTicket(ticket_key, TicketBean.STUS_TOPAY) ;
		}

	/**
	 * reload ticket content into local ticket and delete it
	 */
	public static void ticket_reload_and_delete(int ticket_key) throws Exception {
		try {
			log.info("reload ticket_key="+ticket_key) ;
			TicketBak ticket = new TicketBak() ;
			ticket.ticketBean = TicketFactory.selectTicket_by_key(ticket_key) ;
			if (ticket.ticketBean == null)
				return ;
			ticket.ticketItemBeans = TicketFactory.selectTicketItem_by_key(ticket_key) ;
			// detach the reloaded beans from the saved ticket before deleting it
			ticket.ticketBean.pseudoClone() ;
			for (TicketItemBean itemTicket : ticket.ticketItemBeans) {
				itemTicket.pseudoClone() ;
				}
			delete_ticket(null, ticket_key) ;
			TicketOne.singleton().reset() ;
			TicketOne.singleton().ticketBak = ticket ;
			} catch (Exception e) {
				log.log(Level.SEVERE,"exception",e);
				throw e ;
				}
			}

	}
