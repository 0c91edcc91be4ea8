/*
 * Writes chosen tables (registration, seats, areas with their articles, tickets with their items)
 * into one UTF-8 XML document, and reads such a document back through a SAX handler that inserts
 * or updates rows. Export builds the whole text in memory and writes it at the end. Import may
 * first clear articles and areas or reset seats, then lets the handler apply each element as it is
 * parsed, counting changes and collecting errors instead of stopping. The handler's ticket fields
 * carry state from a ticket's start tag, through its items, to its end tag.
 */
package zenvirix.biz;

import zenvirix.dao.AreaBean;
import zenvirix.dao.AreaFactory;
import zenvirix.dao.ArticleBean;
import zenvirix.dao.ArticleFactory;
import zenvirix.dao.DbSelect;
import zenvirix.dao.DbUtils;
import zenvirix.dao.RegistryBean;
import zenvirix.dao.RegistryFactory;
import zenvirix.dao.SeatBean;
import zenvirix.dao.SeatFactory;
import zenvirix.dao.TicketBean;
import zenvirix.dao.TicketFactory;
import zenvirix.dao.TicketItemBean;
import zenvirix.msg.Sender;
import zenvirix.util.Helper;
import zenvirix.util.NetUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Date;
import java.util.logging.Logger;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public final class FileImpExp {
	private static Logger log = Logger.getLogger(FileImpExp.class.getName());

	private FileImpExp() {
	}

	/**
	 * Each flag adds one section, and sections always appear in the order registration, seats,
	 * articles, tickets whatever the argument order; the connection is closed in the finally even
	 * when a query or the write fails.
	 */
	public static void exportFile(String filename, boolean artices, boolean tickets, boolean registration, boolean seats)
			throws Exception {
		Connection conn = DbUtils.getConnection();
		try {
			// All queries run before the output file is opened, so a failing query throws before
			// the target file is created or truncated.
			StringBuffer sb = new StringBuffer();
			sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
			// The root element carries party name, host name and the export time in milliseconds
			// since the epoch; the importer reads party_name back into the registry.
			sb.append(String.format("<zenvirix-data party_name=\"%s\" hostname=\"%s\" timestamp=\"%d\">\n",
					NetUtils.escapeXml(Helper.singleton().zenvirixCfg.getPartyName(), true),
					NetUtils.escapeXml(Helper.singleton().zenvirixCfg.getHostName(), true),
					new Date().getTime()));
			if (registration) {
				// The registration element is written only when reg.name is set and non-empty.
				if (Helper.singleton().zenvirixCfg.getRegProperty("reg.name") != null
						&& !Helper.singleton().zenvirixCfg.getRegProperty("reg.name").equals("")) {
					sb.append(String.format("<registration reg_name=\"%s\" reg_key=\"%s\" />",
							Helper.singleton().zenvirixCfg.getRegProperty("reg.name"),
							Helper.singleton().zenvirixCfg.getRegProperty("reg.key")));
					sb.append("\n");
				}
			}
			if (seats) {
				sb.append("<seat-list>\n");
				DbSelect fDb = new DbSelect(conn, "select * from seat order by seat_key");
				while (fDb.rs.next()) {
					SeatBean lBean = new SeatBean(fDb.rs);
					sb.append(String.format("<seat %s/>\n", lBean.attributesString()));
				}
				fDb.close();
				sb.append("</seat-list>\n");
			}
			if (artices) {
				sb.append("<article-list>");
				sb.append("\n");
				// Articles are nested inside their area element, selected per area through
				// art_area, so an article whose area row is absent is not exported.
				DbSelect fDbArea = new DbSelect(conn, "select * from area order by area_key");
				while (fDbArea.rs.next()) {
					AreaBean lAreaBean = new AreaBean(fDbArea.rs);
					sb.append(String.format("<area %s>\n", lAreaBean.attributesString()));
					DbSelect fDbArt = new DbSelect(conn,
							"select * from article where art_area=" + lAreaBean.getAreaKey() + " order by art_key");
					while (fDbArt.rs.next()) {
						ArticleBean lArtBean = new ArticleBean(fDbArt.rs);
						sb.append(String.format("<article %s/>\n", lArtBean.attributesString()));
					}
					fDbArt.close();
					sb.append("</area>\n");
				}
				fDbArea.close();
				sb.append("</article-list>\n");
			}
			if (tickets) {
				sb.append("<ticket-list>\n");
				DbSelect fDb = new DbSelect(conn, "select * from ticket order by ticket_key");
				while (fDb.rs.next()) {
					TicketBean lBean = new TicketBean(fDb.rs);
					sb.append(String.format("<ticket %s>\n", lBean.attributesString()));
					// Items are selected by the current ticket row's ticket_key and ordered by
					// area, then article.
					DbSelect fDbIn = new DbSelect(conn, "select * from ticketitem where item_ticket="
							+ fDb.rs.getString("ticket_key") + " order by item_area,item_art");
					while (fDbIn.rs.next()) {
						TicketItemBean lInBean = new TicketItemBean(fDbIn.rs);
						sb.append(String.format("<ticketitem %s/>\n", lInBean.attributesString()));
					}
					fDbIn.close();
					sb.append("</ticket>\n");
				}
				fDb.close();
				sb.append("</ticket-list>\n");
			}
			sb.append("</zenvirix-data>\n");
			// UTF-8 here matches the encoding declared in the prolog; closing in the finally
			// releases the file even when the write fails.
			BufferedWriter out = new BufferedWriter(
					new OutputStreamWriter(new FileOutputStream(filename), "UTF-8"));
			try {
				out.write(sb.toString());
			} finally {
				out.close();
			}
		} catch (Exception ex) {
			throw ex;
		} finally {
			DbUtils.closeConnection(null, null, conn);
		}
	}

	/**
	 * artimp 1 clears articles and areas first and any value above 0 imports area and article
	 * elements; tickets are imported only when ticketimp is 3; seatimp 1 resets seats first and
	 * any value above 0 imports seat elements. Returns the count of areas and articles inserted or
	 * updated plus tickets created; seats are not counted.
	 */
	public static int importFile(String filename, int artimp, int ticketimp, boolean withregistration, int seatimp)
			throws Exception {
		log.info("importFile filename=" + filename + " artimp=" + artimp + " ticketimp=" + ticketimp
				+ " withregistration=" + withregistration + " seatimp=" + seatimp);
		Connection conn = DbUtils.getConnection();
		try {
			if (artimp == 1) {
				int ok1 = 0;
				int ok2 = 0;
				for (ArticleBean mb : ArticleFactory.selectAll()) {
					// Articles are removed before areas, which they reference through art_area.
					mb.delete(conn);
					ok1++;
				}
				log.info("" + ok1 + " article deleted");

				for (AreaBean mb : AreaFactory.selectAll()) {
					mb.delete(conn);
					ok2++;
				}
				log.info("" + ok2 + " area deleted");
			}
			if (seatimp == 1) {
				SeatFactory.resetAllSeat();
			}
			SAXParserFactory factory = SAXParserFactory.newInstance();
			// imported files must not pull in external entities
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			SAXParser saxParser = factory.newSAXParser();
			MyParser handler = new MyParser(conn, artimp, ticketimp, withregistration, seatimp);
			saxParser.parse(new File(filename), handler);
			log.info("updcnt=" + handler.updcnt);
			// Parsing goes on past failing elements; all their messages are raised here together,
			// and in that case no listeners are fired.
			if (!handler.errmessages.equals("")) {
				throw new Exception(handler.errmessages);
			} else {
				// Listeners fire when the tables were cleared or at least one row changed, so
				// clearing with zero imported rows still notifies.
				if (artimp == 1 || handler.updcnt > 0) {
					new AreaFactory().fireListeners();
					new ArticleFactory().fireListeners();
					TicketFactory.fireListeners('U');
				}
				// The seat message is sent whenever seat import is enabled, even if no seat row
				// changed.
				if (seatimp > 0) {
					Helper.singleton().sender.sendMessage(Sender.TYPE_DBSEAT, "seat table changed");
				}
				return handler.updcnt;
			}
		} catch (Exception ex) {
			throw ex;
		} finally {
			DbUtils.closeConnection(null, null, conn);
		}
	}

	public static final class MyParser extends DefaultHandler {
		private Connection conn;
		private int artimp;
		private int ticketimp;
		private int seatimp;
		private boolean withregistration;
		/**
		 * Counts inserted or updated areas and articles and each created ticket; seat writes are
		 * not counted.
		 */
		public int updcnt;
		public String errmessages = "";
		/**
		 * TicketBeanImp is non-null only between the start tag of a ticket chosen for import and
		 * its end tag; only then are ticketitem elements collected. TicketBeanDel holds the stored
		 * ticket that the import replaces, or null for a new one.
		 */
		TicketBean TicketBeanImp = null;
		ArrayList<TicketItemBean> ticketItems = null;
		TicketBean TicketBeanDel = null;

		public MyParser(Connection conn, int artimp, int ticketimp, boolean withregistration, int seatimp) {
			this.conn = conn;
			this.artimp = artimp;
			this.ticketimp = ticketimp;
			this.withregistration = withregistration;
			this.seatimp = seatimp;
			this.updcnt = 0;
		}

		@Override
		public void startElement(String namespaceURI, String localName, String qName, Attributes atts) {
			try {
				log.fine("tag: <" + qName + ">");
				if (qName.equals("zenvirix-data")) {
					String party_name = atts.getValue("party_name");
					// The root's party_name overwrites the registry's party.name whenever
					// non-empty, whatever the import flags.
					if (party_name != null && !party_name.equals("")) {
						RegistryBean mb = Helper.singleton().zenvirixCfg.getRegBeanXorNew("party.name");
						mb.setRegValue(party_name);
						RegistryFactory.writeRegistry(mb);
					}
				} else if (qName.equals("registration")) {
					if (!withregistration) {
						return;
					}
					String reg_name = atts.getValue("reg_name");
					if (reg_name == null || reg_name.equals(""))
						return;
					RegistryBean mb = Helper.singleton().zenvirixCfg.getRegBeanXorNew("reg.name");
					mb.setRegValue(reg_name);
					RegistryFactory.writeRegistry(mb);
					// reg_key is only written after a non-empty reg_name has been stored.
					String reg_key = atts.getValue("reg_key");
					if (reg_key != null && !reg_key.equals("")) {
						mb = Helper.singleton().zenvirixCfg.getRegBeanXorNew("reg.key");
						mb.setRegValue(reg_key);
						RegistryFactory.writeRegistry(mb);
					}
				} else if (seatimp > 0 && qName.equals("seat")) {
					// Seats are inserted or overwritten by seat_key with no time comparison, so
					// the file's value always wins.
					SeatBean rBean = new SeatBean(atts);
					SeatBean mb2 = null;
					DbSelect fDbs = new DbSelect(conn, "select * from seat where seat_key=" + rBean.getSeatKey());
					while (fDbs.rs.next()) {
						mb2 = new SeatBean(fDbs.rs);
					}
					fDbs.close();
					if (mb2 == null) {
						rBean.insert(conn);
					} else {
						rBean.update(conn);
					}
				} else if (artimp > 0 && qName.equals("area")) {
					AreaBean rBean = new AreaBean(atts);
					AreaBean mb2 = null;
					DbSelect fDbs = new DbSelect(conn, "select * from area where area_key=" + rBean.getAreaKey());
					while (fDbs.rs.next()) {
						mb2 = new AreaBean(fDbs.rs);
					}
					fDbs.close();
					if (mb2 == null) {
						rBean.insert(conn);
						updcnt++;
					} else if (rBean.getRMtime().after(mb2.getRMtime())) {
						rBean.update(conn);
						updcnt++;
					}
				} else if (artimp > 0 && qName.equals("article")) {
					ArticleBean rBean = new ArticleBean(atts);
					ArticleBean mb2 = null;
					DbSelect fDbs = new DbSelect(conn, "select * from article where art_key=" + rBean.getArtKey());
					while (fDbs.rs.next()) {
						mb2 = new ArticleBean(fDbs.rs);
					}
					fDbs.close();
					if (mb2 == null) {
						rBean.insert(conn);
						updcnt++;
					} else if (rBean.getAMtime().after(mb2.getAMtime())) {
						rBean.update(conn);
						updcnt++;
					}
				} else if (ticketimp == 3 && qName.equals("ticket")) {
					TicketBean rBean = new TicketBean(atts);
					TicketBean mb2 = null;
					// Tickets are matched by host key, host name and creation date rather than
					// ticket_key, so equal local keys from different hosts stay apart; the
					// exported ticket_key is then dropped.
					DbSelect fDbs = new DbSelect(conn, "select * from ticket where ticket_hokey="
							+ rBean.getTicketHokey() + " and t_hostname=" + DbUtils.quoteSql(rBean.getTHostName())
							+ " and creation_date=" + DbUtils.quoteSql(String.valueOf(rBean.getCreationDate())));
					while (fDbs.rs.next()) {
						mb2 = new TicketBean(fDbs.rs);
					}
					fDbs.close();
					rBean.setTicketKey(null);
					// A matched ticket that is not newer leaves this null, so its ticketitem
					// children are skipped and its end tag does nothing.
					TicketBeanImp = null;
					if (mb2 == null) {
						TicketBeanDel = null;
						TicketBeanImp = rBean;
						ticketItems = new ArrayList<TicketItemBean>();
					} else if (rBean.getTMtime().after(mb2.getTMtime())) {
						TicketBeanDel = mb2;
						TicketBeanImp = rBean;
						ticketItems = new ArrayList<TicketItemBean>();
					}
					if (TicketBeanImp != null) {
						log.fine("Importing ticket=" + TicketBeanImp.getTicketHokey() + " from hostname="
								+ TicketBeanImp.getTHostName());
					}
				} else if (TicketBeanImp != null && qName.equals("ticketitem")) {
					TicketItemBean rBean = new TicketItemBean(atts);
					// The item's ticket link is cleared; items go to createTicket together with
					// their ticket at the end tag.
					rBean.setItemTicket(null);
					ticketItems.add(rBean);
				}
			} catch (Exception ex) {
				// The error is recorded and parsing continues with the next element.
				log.severe("ex=" + ex);
				this.errmessages += ex.toString() + "\n";
			}
		}

		@Override
		public void endElement(String namespaceURI, String localName, String qName) {
			try {
				log.fine("tag: </" + qName + ">");
				if (TicketBeanImp != null && qName.equals("ticket")) {
					// The replaced ticket is removed before the imported one is created with its
					// collected items; each ticket counts once.
					if (TicketBeanDel != null) {
						log.fine("remove old key=" + TicketBeanDel.getTicketKey());
						TicketFactory.removeTicket(TicketBeanDel.getTicketKey());
					}
					TicketFactory.createTicket(TicketBeanImp, ticketItems, false);
					log.fine("create key=" + TicketBeanImp.getTicketKey());
					TicketBeanImp = null;
					updcnt++;
				}
			} catch (Exception ex) {
				log.severe("ex=" + ex);
				this.errmessages += ex.toString() + "\n";
				// Clearing the pending ticket keeps a failed ticket's state out of following
				// elements.
				TicketBeanImp = null;
			}
		}
	}
}
