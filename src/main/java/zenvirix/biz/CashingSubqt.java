/*
 * Totals paid ticket items per article, optionally limited to the current working day, to one host
 * and to one user, and either renders the totals as HTML or prints them. Both public methods call
 * makeSumqt, which runs one query and folds each row into a per-article TicSumqt through
 * addTicSumqt. computeSumqt returns an HTML page with a heading, a timestamp and a grand total.
 * printSumqt builds plain text with the driver's bold codes and sends it to every enabled,
 * non-ticket-only printer of this host. Each call queries the database again.
 */
package zenvirix.biz;

import zenvirix.dao.DbSelect;
import zenvirix.dao.DbUtils;
import zenvirix.dao.PrinterBean;
import zenvirix.dao.PrinterFactory;
import zenvirix.dao.TicketBean;
import zenvirix.printer.PrinterManager;
import zenvirix.util.CentInteger;
import zenvirix.util.Helper;

import java.sql.Connection;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.logging.Logger;

/**
 * Cashing execution biz for ticket quantity summer.
 */
public final class CashingSubqt {
	private static Logger log = Logger.getLogger(CashingSubqt.class.getName());

	/**
	 * A single static formatter shared by both outputs for the header timestamp.
	 */
	private static SimpleDateFormat sdfTimestamp = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
	private static SimpleDateFormat dmhm = new SimpleDateFormat("HH:mm");

	public static String computeSumqt(String hostname, String user, boolean today) throws Exception {
        ArrayList<TicSumqt> tics = makeSumqt(hostname, user, today);
	    StringBuffer sb = new StringBuffer();
        sb.append("<h2>");
        sb.append(Helper.singleton().zenvirixCfg.getRegProperty("party.name"));
        sb.append("</h2>");
        sb.append("\n");
        // When today is true the page gets the daily partial heading; otherwise it gets the
        // overall totals heading.
        if (today) sb.append("* parziale quotidiano <b>"+hostname+"</b><br/>\n");
        else sb.append("* totali <b>"+hostname+"</b><br/>\n");
        sb.append("* "+sdfTimestamp.format(new Date())+"<br/>\n");
		sb.append("* "+user);
        sb.append("<br/><br/>\n");
        
        int sumPrice = 0, sumCauz = 0;
        
        for(int i=0; i < tics.size(); i++) {
            TicSumqt tic = tics.get(i);
            // The quantity is zero-padded to four digits (7 becomes 0007) and followed by the
            // description, the currency and the article's net total.
            sb.append(String.format("%04d %s %s %s", tic.qt, tic.item_artdesc, Helper.singleton().zenvirixCfg.getRegProperty("party.currency"), CentInteger.toString(tic.sum_price, true)));
            sb.append("<br/>\n");
            sumPrice += tic.sum_price;
            sumCauz += tic.sum_cauz;
        }
        
        sb.append("<hr/>\n");
        sb.append(String.format("Tot.incassato %s %s", Helper.singleton().zenvirixCfg.getRegProperty("party.currency"), CentInteger.toString(sumPrice, true)));
        sb.append("<br/>\n");
        // The deposit line is written only when some item carried a deposit. Deposits are summed
        // separately and are not part of the collected total.
        if (sumCauz != 0) { // custom deposits
            sb.append(String.format("(cauzioni %s %s)", Helper.singleton().zenvirixCfg.getRegProperty("party.currency"), CentInteger.toString(sumCauz, true)));
            sb.append("<br/>\n");
        }
        return sb.toString();
	}
    
    public static void printSumqt(String hostname, String user, boolean today) throws Exception {
        ArrayList<TicSumqt> tics = makeSumqt(hostname, user, today);
        
        // Printers are chosen by the configured host name, not by the hostname argument, which
        // only filters tickets and appears in the heading.
        ArrayList<PrinterBean> printersBeans = PrinterFactory.selectByHostname(Helper.singleton().zenvirixCfg.getHostName());
        for (PrinterBean b : printersBeans) {
            if (b.isPrn_Enabled() && !b.isPrn_Onlyticket()) {
                log.info(""+b.getPrn_driver());
                // The driver map supplies control strings such as "b" and "b-off", which wrap the
                // host name in bold.
                HashMap<String, String> instruction = PrinterManager.loadEscDriver(b);
        
                StringBuffer head = new StringBuffer();
                StringBuffer body = new StringBuffer();
                StringBuffer foot = new StringBuffer();
                
                if (today) head.append("* parziale quotidiano "+instruction.get("b")+hostname+instruction.get("b-off")+"\n");
                else head.append("* totali "+instruction.get("b")+hostname+instruction.get("b-off")+"\n");
                head.append("* "+sdfTimestamp.format(new Date())+"\n");
                head.append("* "+user);
                head.append("\n\n");
                
                int sumPrice = 0, sumCauz = 0;
                for(int i=0; i < tics.size(); i++) {
                    TicSumqt tic = tics.get(i);
                    // Fixed-width columns: a four-wide quantity, the description padded to 26
                    // characters and the amount right-aligned in 8. A longer description pushes
                    // the amount to the right.
                    body.append(String.format("%4d %-26s %8s", tic.qt, tic.item_artdesc, CentInteger.toString(tic.sum_price, true)));
                    body.append("\n");
                    sumPrice += tic.sum_price;
                    sumCauz += tic.sum_cauz;
                }

                body.append("---------------------------------------\n");
                body.append(String.format("Tot.incassato %s %s", Helper.singleton().zenvirixCfg.getRegProperty("party.currency"), CentInteger.toString(sumPrice, true)));
                body.append("\n");
                if (sumCauz != 0) { // custom deposits
                    body.append(String.format("(cauzioni %s %s)", Helper.singleton().zenvirixCfg.getRegProperty("party.currency"), CentInteger.toString(sumCauz, true)));
                    body.append("\n");
                }
                
                PrinterManager.printFlow2(b, instruction, head, body, foot);
            }
        }
    
    }
    
    /**
     * Returns one entry per article in first-seen order; rows arrive ordered by item_artdesc, so
     * the list follows description order. The finally block closes the connection even when the
     * query throws.
     */
    private static ArrayList<TicSumqt> makeSumqt(String hostname, String user, boolean today) throws Exception {
        ArrayList<TicSumqt> tics = new ArrayList<TicSumqt>();

        String sql;
        Connection cn = DbUtils.getConnection();
        DbSelect select;

        try {
            Calendar day = Calendar.getInstance();
            
            // the working day starts at 6:00
            if (day.get(Calendar.HOUR_OF_DAY) < 6) {
	            // Before 6:00 the working day is still the previous one. At 03:30 on the 10th the
	            // filter starts at 06:00 on the 9th; at 14:00 on the 10th it starts at 06:00 on
	            // the 10th.
	            day.add(Calendar.DAY_OF_MONTH, -1);	// rewind day if runned before time defined
	        }   
            
            // Only paid tickets count, and the join yields one row per ticket item.
            sql = "select * from ticket,ticketitem where ticket_key=item_ticket and ticket_stus="+TicketBean.STUS_PAID;
            
            // Calendar.MONTH is zero-based, hence the +1.
            if (today) sql += " and creation_date>='"+String.format("%04d-%02d-%02d %02d:00:00", day.get(Calendar.YEAR), day.get(Calendar.MONTH)+1, day.get(Calendar.DAY_OF_MONTH), 6)+"'";
            // "*" turns the host or user filter off; any other value is passed through
            // DbUtils.quoteSql.
            if (!hostname.equals("*")) sql += " and t_hostname="+DbUtils.quoteSql(hostname);
            if (!user.equals("*")) sql += " and t_user="+DbUtils.quoteSql(user);
            sql += " order by item_artdesc";
            
            log.info(sql);
            
            select = new DbSelect(cn, sql);
            while (select.rs.next()) {
                addTicSumqt(tics, select.rs);
            }
            select.close();

        } catch (Exception ex) {
            throw ex;
        } finally {
            DbUtils.closeConnection(null, null, cn);
        }

        return tics;
    }
    
    /**
     * Finds the entry with the row's item_art by linear search, appends a new entry if none
     * matches, then adds the row's figures to it.
     */
    private static void addTicSumqt(ArrayList<TicSumqt> tics, ResultSet rs) throws Exception {
        TicSumqt tic = null;
        int item_art = rs.getInt("item_art");
        
        for(int i=0; i < tics.size(); i++) { // search
            tic = tics.get(i);
            if (tic.item_art == item_art) break;
            tic = null;
        }
        
        if (tic == null) { // not found
            tic = new TicSumqt();
            tic.item_art = item_art;
            tics.add(tic);
        }
        
        tic.qt += rs.getInt("item_qt");
        // Net line amount: sold_price 250, item_qt 3 and item_discount 50 add 700.
        tic.sum_price += rs.getInt("sold_price") * rs.getInt("item_qt") - rs.getInt("item_discount");
        tic.sum_cauz += rs.getInt("cauz_price") * rs.getInt("item_qt");
        // Overwritten on every row, so the last row's description for an article is the one kept.
        tic.item_artdesc = rs.getString("item_artdesc");
    }

    /**
     * Running totals for one article id.
     */
    private static class TicSumqt {
        int item_art;
        int qt = 0;
        int sum_price = 0;
        int sum_cauz = 0;
        String item_artdesc;
    }
    
}
