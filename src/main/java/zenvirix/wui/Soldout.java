/*
 * Builds a sold-items report from ticket and ticket-item rows and stores it in the caller's
 * context map. compose reads the request parameters, turns empty strings into null and hands them
 * to composeContextSoldout. composeContextSoldout builds and runs one SQL query ordered by
 * creation date and ticket key. It puts each row into a time slot computed by modula and sums it
 * with addSubtot and calculateBreakMap, both per slot and over all rows. The sums are grouped by a
 * break description (area or category) and then by article key. One Subtot instance is reused as
 * the carrier of each row's values, and the results end up under "filters", "timeList" and
 * "totalMap".
 */
package zenvirix.wui;

import zenvirix.dao.AreaBean;
import zenvirix.dao.AreaCache;
import zenvirix.dao.ArticleBean;
import zenvirix.dao.ArticleCache;
import zenvirix.dao.DbUtils;
import zenvirix.dao.TicketBean;
import zenvirix.util.Helper;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Soldout {
	private static Logger log = Logger.getLogger(Soldout.class.getName());

	public Soldout() {
	}

	/**
	 * Any failure is logged and rethrown, so a non-numeric area key, hhfrequency, stus or inart
	 * reaches the caller as an exception.
	 */
	public void compose(HashMap context, String uri, String method, Properties headers, Properties prms)
	  throws Exception {
		try {
			//get params
			ArrayList paramAreaKeys = (ArrayList) prms.get("areas[]");
			log.info("areasList=" + paramAreaKeys);
			String areaList = null;
			// Joins the area keys into a SQL list after parsing each one as an integer, e.g. ["3",
			// "", " 7"] gives "3,7"; a null list or only empty entries leaves areaList null,
			// meaning no area filter.
			for (int i=0; paramAreaKeys!=null && i<paramAreaKeys.size(); i++) {
				if ("".equals(paramAreaKeys.get(i)))
					continue;
				else if (areaList == null)
					areaList = String.valueOf(Integer.parseInt(((String) paramAreaKeys.get(i)).trim()));
				else
					areaList += ","+Integer.parseInt(((String)paramAreaKeys.get(i)).trim());
			}
			String fromDate = (String) prms.get("fromdate");
			if ("".equals(fromDate)) fromDate = null;
			String toDate = (String) prms.get("todate");
			if ("".equals(toDate)) toDate = null;
			String hhFrequencyS = (String) prms.get("hhfrequency");
			// A missing or empty hhfrequency gives 24-hour slots; 720 (24*30) selects monthly
			// slots in modula.
			int hhFrequenzy = (hhFrequencyS== null || hhFrequencyS.equals("") ? 24: Integer.parseInt(hhFrequencyS));
			String stus = (String) prms.get("stus");
			if ("".equals(stus)) stus = null;
			String user = (String) prms.get("user");
			if ("".equals(user)) user = null;
			ArrayList hosts = (ArrayList) prms.get("hostlist[]");
			String customer = (String) prms.get("customer");
			if ("".equals(customer)) customer = null;
			String seat = (String) prms.get("seat");
			if ("".equals(seat)) seat = null;
			String waiter = (String) prms.get("waiter");
			if ("".equals(waiter)) waiter = null;
			String filter_category = (String) prms.get("filter_category");
			if ("".equals(filter_category)) filter_category = null;
			String inart = (String) prms.get("inart");
			if ("".equals(inart)) inart = null;
			// Only the exact value "1" turns on inart_all, and only "2" for bkgroupby groups by
			// article category instead of area.
			boolean isinart_all = "1".equals(prms.get("inart_all"));
			boolean groupbyctag = "2".equals(prms.get("bkgroupby"));
			composeContextSoldout(context, areaList, fromDate, toDate, hhFrequenzy, stus, user, hosts, customer, seat, waiter,
					filter_category, inart, isinart_all, groupbyctag);
		}
		catch (Exception ex) {
			log.log(Level.SEVERE, "failure", ex);
			throw ex;
		}
	}

	/**
	put the following values in context:<br>
	"filters"  -> description of the applied filters
	"timeList" -> arraylist of maps, one per time slot, with keys
	              "startDate", "breakSubtot" and "breakMap"
	"totalMap" -> map with keys "breakSubtot" and "breakMap" over all rows
	Params:
	@areaList -> sql list for in (...), e.g.: 1,2,3
	@fromDate, @toDate yyyy-MM-dd
	@hhFrequenzy every n hours
	@stus constant for order status
	@user - technical user
	@hosts list of hostnames
	@customer to sort for company
	@seat maitre table number
	@waiter facturiert von
	@filter_category category to filter
	@inart artkey for filtering
	@inart_all true if alle tickets, where artkey in, are considered
	@groupbyctag false -> area is used to brake, else category in table article is used for grouping
	@throws Exception
	*/
	private void composeContextSoldout(HashMap context, String areaList, String fromDate, String toDate, int hhFrequenzy, String stus,
			String user,
			ArrayList<String> hosts,
			String customer, String seat,
			String waiter,
			String filter_category,
			String inart,
			boolean inart_all,
			boolean groupbyctag)
	  throws Exception {
		Connection con = null;
		Statement stm = null;
		ResultSet rst = null;
		String sql = null;
		StringBuffer strbAnd = new StringBuffer();
		ArrayList<String> al = new ArrayList<String>();
		try {
			con = DbUtils.getConnection();
			stm = con.createStatement();
			// Base join of each ticket with its items; every filter below is appended after it
			// with " and ".
			sql = "select * from ticket, ticketitem where ticket_key=item_ticket";
			//areas
			if (areaList != null)
				al.add("item_art in (select art_key from article where art_area in ("+areaList+"))");
			//stus
			if (stus != null) {
				// Without an explicit status, deleted tickets are left out.
				al.add("ticket_stus="+Integer.parseInt(stus));
			} else {
				al.add("ticket_stus<>"+TicketBean.STUS_DELETED);
			}
			//jo, ob der ganze extracrap dazugehört
			if (Helper.singleton().zenvirixCfg.hasRegistrationFor(1)) {
				//date range
				if (fromDate != null) {
					// Both bounds cover whole days, e.g. fromdate and todate of the same day span
					// 00:00:00.0 to 23:59:59.9 of that day.
					strbAnd.append(" and creation_date >= "+DbUtils.quoteSql(fromDate+" 00:00:00.0"));
				}
				if (toDate != null) {
					strbAnd.append(" and creation_date <= "+DbUtils.quoteSql(toDate+" 23:59:59.9"));
				}
				//hosts
				if (hosts != null) {
					// Joins the non-empty host names into a quoted comma list; if every entry is
					// empty, no host clause is added.
					String ret="";
					for (int i=0; i<hosts.size(); i++) {
						if ("".equals(hosts.get(i)))
							continue;
						if (!ret.equals("")) ret += ",";
						ret += DbUtils.quoteSql(hosts.get(i));
					}
					if (!ret.equals("")) {
						strbAnd.append(" and t_hostname in ("+ret+")");
					}
				}
				//technical user
				if (user != null) {
					strbAnd.append(" and t_user"+("="+DbUtils.quoteSql(user)));
				}
				//customer
				if (customer != null) {
					strbAnd.append(" and t_customer"+("="+DbUtils.quoteSql(customer)));
				}
				//seat
				if (seat != null) {
					strbAnd.append(" and t_seat"+("="+DbUtils.quoteSql(seat)));
				}
				//waiter
				if (waiter != null) {
					strbAnd.append(" and t_waiter"+("="+DbUtils.quoteSql(waiter)));
				}
				//category filter
				if (filter_category != null) {
					// With inart_all false, only matching items are summed; with it true, every
					// item of any ticket that holds a matching item is summed.
					if (!inart_all) {
						strbAnd.append(String.format(" and item_art in (select art_key from article where art_ctag=%s)", 
								DbUtils.quoteSql(filter_category)));
					} else {
						strbAnd.append(String.format(" and ticket_key in (select item_ticket from ticketitem where item_art in (select art_key from article where art_ctag=%s))", 
								DbUtils.quoteSql(filter_category)));
					}
				}
				//artkey im inartfilter
				if (inart != null) {
					if (!inart_all) {
						strbAnd.append(String.format(" and item_art = %d", Integer.parseInt(inart)));
					} else {
						strbAnd.append(String.format(" and ticket_key in (select item_ticket from ticketitem where item_art = %d)", 
								Integer.parseInt(inart)));
					}
				}
			}
			//und zusammen
			for (String as: al)
				strbAnd.append(" and "+as);
			// The area and status clauses go last. Ordering by creation_date and then ticket_key
			// keeps the rows of one slot together and the items of one ticket adjacent, which both
			// slot detection and ticket counting rely on.
			sql += strbAnd.toString()+
					" order by creation_date, ticket_key";
			log.info("sql="+sql);

			rst = stm.executeQuery(sql);
			//
			//list of maps with keys startDate, breakSubtot and breakMap
			ArrayList timeList = new ArrayList(); 
			Date startDate = null;
			HashMap timeMap=null;
			Subtot subtotRec = null;
			//
			Subtot subtotForTicketCnt = new Subtot();
			int tmpTicketKey=-1;
			//for Total
			HashMap timeTotalMap = new HashMap();
			//
			int cnt = 0;
			Integer itemArtKey=-1;
			while (rst.next()) {
				int ticket_key= rst.getInt("ticket_key");
				// ticketCnt is 1 only on a ticket's first row, so each ticket is counted once, in
				// the break and article buckets of that first item.
				if (ticket_key == tmpTicketKey) {
					subtotForTicketCnt.ticketCnt=0;
				} else {
					//new ticket
					subtotForTicketCnt.ticketCnt = 1;
					tmpTicketKey=ticket_key;
				}
				Timestamp creationDate  = rst.getTimestamp("creation_date");
				subtotForTicketCnt.itemArtDesc = rst.getString("item_artdesc");
				subtotForTicketCnt.qt            = rst.getInt("item_qt");
				subtotForTicketCnt.sold_price    = rst.getInt("sold_price");
				subtotForTicketCnt.cauz_price    = rst.getInt("cauz_price");
				subtotForTicketCnt.discountPrice = rst.getInt("item_discount");
				// A line counts as free when its discount covers the whole line, e.g. qt 2,
				// sold_price 350, discount 700 gives 700-700=0, so freeCnt is 1.
				subtotForTicketCnt.freeCnt       = (subtotForTicketCnt.discountPrice>0  &&
						subtotForTicketCnt.qt*subtotForTicketCnt.sold_price-subtotForTicketCnt.discountPrice<=0 ? 1: 0);
				itemArtKey				= rst.getInt("item_art");
				//now get category
				ArticleBean artb = ArticleCache.singleton().articleData(itemArtKey);
				// Need this for articles which no longer exist
				Integer itemAreaKey =  rst.getInt("item_area");
				if (artb != null)
					itemAreaKey =  artb.getArtArea();
				AreaBean aBean = AreaCache.singleton().areaData(itemAreaKey);
				// An area missing from the cache shows as its key between asterisks, e.g. "*12*".
				String artAreaDesc = (aBean != null ? aBean.getAreaDesc(): "*"+itemAreaKey+"*");
				subtotForTicketCnt.itemAreaDesc = artAreaDesc;
				// The category falls back to the area description when the article is missing or
				// DbUtils.isnvl reports its ctag as unset.
				if (artb != null && !DbUtils.isnvl(artb.getArtCtag())) {
					subtotForTicketCnt.itemArtCtag = artb.getArtCtag();
				} else {
					subtotForTicketCnt.itemArtCtag = artAreaDesc;
				}
				//group by category if requested, else by area
				if (groupbyctag) {
					subtotForTicketCnt.itemBreakDesc = subtotForTicketCnt.itemArtCtag;
				} else {
					subtotForTicketCnt.itemBreakDesc = subtotForTicketCnt.itemAreaDesc;
				}

				//start of the time slot this item belongs to
				Date cmpDate = modula(creationDate, hhFrequenzy);
				// A new slot map starts whenever the slot start changes; because rows arrive
				// sorted by date, timeList holds the slots in chronological order.
				if (! cmpDate.equals(startDate)) {
					//new timemap
					startDate = cmpDate;
					timeMap = new HashMap();
					timeList.add(timeMap);
					timeMap.put("startDate", startDate);
				}
				//sum to subtotal
				Subtot aSubTot = (Subtot) timeMap.get("breakSubtot");
				if (aSubTot == null) {
					aSubTot = new Subtot();
					timeMap.put("breakSubtot", aSubTot);
				}
				// Per-slot subtotal over all break groups, created on first use.
				addSubtot(aSubTot, subtotForTicketCnt);
				//now sum into category
				//now AreaDesc is replaced by iTemBreakDesc
				HashMap articleMap = (HashMap) timeMap.get("breakMap"); //for each artkey
				if (articleMap == null) {
					articleMap = new HashMap();
					timeMap.put("breakMap", articleMap);
				}
				calculateBreakMap(articleMap, subtotForTicketCnt, itemArtKey);
				//for Total
				Subtot aSubTotAll = (Subtot) timeTotalMap.get("breakSubtot");
				if (aSubTotAll == null) {
					aSubTotAll = new Subtot();
					timeTotalMap.put("breakSubtot", aSubTotAll);
				}
				addSubtot(aSubTotAll, subtotForTicketCnt);
				HashMap articleMapAll = (HashMap) timeTotalMap.get("breakMap"); //for each artkey
				if (articleMapAll == null) {
					articleMapAll = new HashMap();
					timeTotalMap.put("breakMap", articleMapAll);
				}
				calculateBreakMap(articleMapAll, subtotForTicketCnt, itemArtKey);
				cnt++;    
			}
			// An empty result throws instead of filling the context, so callers never see an empty
			// timeList.
			if (cnt <= 0) {
				throw new Exception("No data found");
			}
			log.info("done rows="+cnt);
			if (strbAnd.equals("")) {
				context.put("filters", "none");
			} else {
				// The description is the appended SQL text with each " and " turned into ", ".
				context.put("filters", strbAnd.toString().replaceAll(" and ", ", "));
			}
			context.put("timeList", timeList);
			context.put("totalMap", timeTotalMap);
		} catch (Exception ex) {
			log.severe("ex="+ex+" sql="+sql);
			throw ex;
		} finally {
			// Runs on success and failure alike, so the result set, statement and connection are
			// released either way.
			DbUtils.closeConnection(rst, stm, con);
		}
	}

	/**
	 * Fills articleMap[breakDesc] with a map whose "subtot" holds the group total and whose
	 * "articleMap" maps each article key to its own Subtot; each row is added to both levels.
	 */
	private void calculateBreakMap(HashMap articleMap,
			Subtot subtot, Integer itemArtKey)
	  throws Exception {
		//articleMap.key -> subtot
		HashMap articleSumMap = (HashMap) articleMap.get(subtot.itemBreakDesc);
		if (articleSumMap == null) {
			articleSumMap = new HashMap();
			articleMap.put(subtot.itemBreakDesc, articleSumMap);
		}
		Subtot breakSubtot = (Subtot) articleSumMap.get("subtot");
		if (breakSubtot == null) {
			breakSubtot = new Subtot();
			articleSumMap.put("subtot", breakSubtot);
		}
		addSubtot(breakSubtot, subtot);
		//single articles
		HashMap singleArtMap = (HashMap) articleSumMap.get("articleMap");
		if (singleArtMap == null) {
			singleArtMap = new HashMap();
			articleSumMap.put("articleMap",  singleArtMap);
		}
		Subtot articleSubtot = (Subtot) singleArtMap.get(itemArtKey);
		if (articleSubtot == null) {
			articleSubtot = new Subtot();
			singleArtMap.put(itemArtKey, articleSubtot);
		}
		addSubtot(articleSubtot, subtot);
	}
	
	/**
	 * Quantity, discount, free count, ticket count and the two price sums accumulate, while the
	 * descriptions and unit prices are overwritten with the latest row's values. Example: qt 3 at
	 * sold_price 250 adds 750 to sum_sold_price. cauz_price*qt is added only for non-free lines,
	 * and freeCnt is weighted by qt.
	 */
	private Subtot addSubtot(Subtot dest, Subtot src) {
		dest.itemAreaDesc = src.itemAreaDesc;
		dest.itemArtDesc = src.itemArtDesc;
		dest.itemArtCtag = src.itemArtCtag;
		dest.itemBreakDesc = src.itemBreakDesc;
		dest.qt += src.qt;
		dest.sold_price = src.sold_price; //this is replaced by article price
		dest.cauz_price = src.cauz_price;
		dest.discountPrice += src.discountPrice;
		dest.freeCnt += (src.freeCnt*src.qt);
		dest.ticketCnt += src.ticketCnt;
		dest.sum_sold_price += src.sold_price*src.qt;
		if (src.freeCnt <= 0)
			dest.sum_cauz_price += src.cauz_price*src.qt;
		return dest;
	}

	/**
	 * Returns the start of the slot for the given time, with days starting at 06:00. Example with
	 * hhi 24: 02:30 on day D minus 6 hours is 20:30 on D-1, floored to 00:00, plus 6 gives 06:00
	 * on D-1. With hhi 8, 15:20 becomes 14:00. hhi must not be zero, since the division would
	 * throw ArithmeticException.
	 */
	private Date modula(Date creationDate, int hhi) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(creationDate);
		//adjust to hour, the day starts at 6 o'clock
		if (hhi == 24*30) {
			// Monthly slots skip the 6-hour shift: any time in a month maps to 06:00 on its 1st.
			calendar.set(Calendar.DAY_OF_MONTH, 1);
			calendar.set(Calendar.HOUR_OF_DAY, 0);
		} else {
			calendar.add(Calendar.HOUR_OF_DAY, -6);
			calendar.set(Calendar.HOUR_OF_DAY, calendar.get(Calendar.HOUR_OF_DAY) / hhi * hhi);
		}
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		calendar.add(Calendar.HOUR_OF_DAY, 6);
		return calendar.getTime();
	}
	
    /**
     * Carrier for one row's values and for accumulated totals; the getters expose them to the
     * view.
     */
    public final class Subtot {
    	String itemAreaDesc;
    	String itemArtDesc;
    	String itemArtCtag;
    	String itemBreakDesc; //each itemBreak can contain many articles
    	int qt=0;
        int sold_price=0;
        int cauz_price=0;
        /**
         * Sum of sold_price*qt over all added rows.
         */
        int sum_sold_price=0; //not sum of price, the total
        int discountPrice=0;
        int sum_cauz_price=0;
        int freeCnt=0;
        int ticketCnt=0;

        public String getItemArtDesc() {
			return itemArtDesc;
		}
		public String getItemArtCtag() {
			return itemArtCtag;
		}
		public String getItemBreakDesc() {
			return itemBreakDesc;
		}
		public int getQt() {
			return qt;
		}
		public int getsold_price() {
			return sold_price;
		}
		public int getcauz_price() {
			return cauz_price;
		}
		public int getDiscountPrice() {
			return discountPrice;
		}
		public int getsum_cauz_price() {
			return sum_cauz_price;
		}
		/**
		 * Net amount, e.g. sums 1000 sold, 200 discount and 100 cauz give 700.
		 */
		public int getRealPrice() {
			return sum_sold_price-discountPrice-sum_cauz_price;
		}
		public int getFreeCnt() {
			return freeCnt;
		}
		public int getTicketCnt() {
			return ticketCnt;
		}
        
    }
}
