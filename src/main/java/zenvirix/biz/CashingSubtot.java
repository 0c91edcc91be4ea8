/*
 * Totals paid tickets into consecutive per-user shifts, optionally limited to the current working
 * day, to one host and to one user, and either renders them as HTML or prints them. makeSum reads
 * tickets in key order and passes each net amount to addTicSummer. That method extends the open
 * shift when the user matches, or closes it at the ticket's time and opens a new one. computeSum
 * and printSum then list each shift's times, user, ticket count and amount, followed by grand
 * totals.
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
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.logging.Logger;

/**
 * Cashing execution biz for ticket summer.
 */
public final class CashingSubtot {
	private static Logger log = Logger.getLogger(CashingSubtot.class.getName());

	private static SimpleDateFormat sdfTimestamp = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
	private static SimpleDateFormat dmhm = new SimpleDateFormat("HH:mm");
	
	public static String computeSum(String hostname, String user, boolean today) throws Exception {
		ArrayList<TicSummer> tics = makeSum(hostname, user, today);
	    StringBuffer sb = new StringBuffer();
        sb.append("<h2>");
        sb.append(Helper.singleton().zenvirixCfg.getRegProperty("party.name"));
        sb.append("</h2>");
        sb.append("\n");
        if (today) sb.append("* parziale quotidiano <b>"+hostname+"</b><br/>\n");
        else sb.append("* totali <b>"+hostname+"</b><br/>\n");
        sb.append("* "+sdfTimestamp.format(new Date())+"<br/>\n");
		sb.append("* "+user);
        sb.append("<br/><br/>\n");
        
        int docCounter = 0, sumPrice = 0;
        
		for(int i=0; i < tics.size(); i++) {
			TicSummer tic = tics.get(i);
			// A user's latest shift is still open (todate null) and is shown as ending now; the
			// time is stored in the list entry.
			if (tic.todate == null) tic.todate = new Date(); // by default until now
			// Start and end are formatted as HH:mm only, so a shift crossing midnight shows just
			// the clock times.
			sb.append(String.format("ore %s-%s <b>%s</b> <br/>&nbsp;&nbsp;&nbsp; %d scontrini %s %s", dmhm.format(tic.fromdate), dmhm.format(tic.todate), tic.user, tic.tcnt, Helper.singleton().zenvirixCfg.getRegProperty("party.currency"), CentInteger.toString(tic.amount, true)));
            sb.append("<br/><br/>\n");
            docCounter += tic.tcnt;
            sumPrice += tic.amount;
		}

		sb.append("<hr/>\n");
        // The grand totals add the ticket counts and amounts of all shifts.
        sb.append(String.format("%d scontrini tot.incassato %s %s\n", docCounter, Helper.singleton().zenvirixCfg.getRegProperty("party.currency"), CentInteger.toString(sumPrice, true)));
        return sb.toString();
	}
    
    public static void printSum(String hostname, String user, boolean today) throws Exception {
        ArrayList<TicSummer> tics = makeSum(hostname, user, today);

        // Printers come from the configured host name, not from the hostname argument.
        ArrayList<PrinterBean> printersBeans = PrinterFactory.selectByHostname(Helper.singleton().zenvirixCfg.getHostName());
        for (PrinterBean b : printersBeans) {
            if (b.isPrn_Enabled() && !b.isPrn_Onlyticket()) {
                log.info(""+b.getPrn_driver());
                HashMap<String, String> instruction = PrinterManager.loadEscDriver(b);

                StringBuffer head = new StringBuffer();
                StringBuffer body = new StringBuffer();
                StringBuffer foot = new StringBuffer();

                if (today) head.append("* parziale quotidiano "+instruction.get("b")+hostname+instruction.get("b-off")+"\n");
                else head.append("* totali "+instruction.get("b")+hostname+instruction.get("b-off")+"\n");
                head.append("* "+sdfTimestamp.format(new Date())+"\n");
                head.append("* "+user);
                head.append("\n\n");
                
                int docCounter = 0, sumPrice = 0;
                for(int i=0; i < tics.size(); i++) {
                    TicSummer tic = tics.get(i);
                    if (tic.todate == null) tic.todate = new Date(); // by default until now
                    // Same content as the HTML line, with the driver's bold codes around the user
                    // and a four-space indent in place of HTML spaces.
                    body.append(String.format("ore %s-%s "+instruction.get("b")+"%s"+instruction.get("b-off")+"\n    %d scontrini %s %s", dmhm.format(tic.fromdate), dmhm.format(tic.todate), tic.user, tic.tcnt, Helper.singleton().zenvirixCfg.getRegProperty("party.currency"), CentInteger.toString(tic.amount, true)));
                    body.append("\n\n");
                    docCounter += tic.tcnt;
                    sumPrice += tic.amount;
                }

                body.append("---------------------------------------\n");
                body.append(String.format("%d scontrini tot.incassato %s %s", docCounter, Helper.singleton().zenvirixCfg.getRegProperty("party.currency"), CentInteger.toString(sumPrice, true)));
                body.append("\n");

                PrinterManager.printFlow2(b, instruction, head, body, foot);
            }
        }
    }
    
    private static ArrayList<TicSummer> makeSum(String hostname, String user, boolean today) throws Exception {
        ArrayList<TicSummer> tics = new ArrayList<TicSummer>();

        String sql;
        Connection cn = DbUtils.getConnection();
        DbSelect select = null;
        
        try {
            Calendar day = Calendar.getInstance();
            
            // the working day starts at 6:00
            if (day.get(Calendar.HOUR_OF_DAY) < 6) {
                // Before 6:00 the daily filter starts at 06:00 of the previous day; for example,
                // at 02:00 on the 10th it starts at 06:00 on the 9th.
                day.add(Calendar.DAY_OF_MONTH, -1);	// rewind day if runned before time defined
            }
        
            // Reads tickets only, without their items, so each amount is a ticket total and no
            // deposit figure exists.
            sql = "select * from ticket where ticket_stus="+TicketBean.STUS_PAID;
            
            if (today) sql += " and creation_date>='"+String.format("%04d-%02d-%02d %02d:00:00", day.get(Calendar.YEAR), day.get(Calendar.MONTH)+1, day.get(Calendar.DAY_OF_MONTH), 6)+"'";
            if (!hostname.equals("*")) sql += " and t_hostname="+DbUtils.quoteSql(hostname);
            if (!user.equals("*")) sql += " and t_user="+DbUtils.quoteSql(user);
            // addTicSummer relies on this key order matching time order.
            sql += " order by ticket_key";
            
            log.fine(sql);
            
            select = new DbSelect(cn, sql);
            while (select.rs.next()) {
                TicketBean ticketBean = new TicketBean(select.rs);
                // Net amount per ticket: an amount of 1500 with a discount of 200 adds 1300.
                addTicSummer(tics, ticketBean.getTUser(), ticketBean.getCreationDate(), ticketBean.getTicketAmount() - ticketBean.getTicketDiscount());
            }
            select.close();
        
        } catch (Exception ex) {
            throw ex;
        } finally {
            if (select != null) select.close();
            DbUtils.closeConnection(null, null, cn);
        }
        
        return tics;
    }
    
    /**
     * Dates must arrive in ascending order. Each shift whose span covers the date (start
     * inclusive, end exclusive, open when todate is null) is either reused for the same user or
     * closed at the date for another user. If no shift is reused, a new one opens at the date. For
     * example, user A at 10:00 and 10:30, B at 11:00 and A at 11:15 give A 10:00-11:00 with 2
     * tickets, B 11:00-11:15, and A open from 11:15.
     */
    private static void addTicSummer(ArrayList<TicSummer> tics, String user, Date date, int amount) {
        // ok for sorted dates
        TicSummer tic = null;
        for(int i=0; i < tics.size(); i++) { // search
            TicSummer t = tics.get(i);
            if (!t.fromdate.after(date) && (t.todate == null || t.todate.after(date))) { // from  date  todate|
                if (t.user.equals(user)) {
                    tic = t;
                    break;
                } else {
                    // The loop keeps going after this, so every covering shift of another user is
                    // closed.
                    t.todate = date; // end previous analysis
                }
            }
        }
        
        if (tic == null) { // not found
            tic = new TicSummer();
            tic.user = user;
            tic.fromdate = date;
            tics.add(tic); // from date todate
        }
        
        tic.amount += amount;
        tic.tcnt++;
    }


    /**
     * One shift: user, start, end (null while still open), net amount and ticket count.
     */
    private static class TicSummer {
    	String user;
    	Date fromdate;
    	Date todate;
    	int amount = 0;
    	int tcnt = 0;
    }

}
