/*
 * Prints one summary slip for a seat that covers several tickets, then opens the cash drawer, and
 * provides helpers that pay or delete a list of tickets one at a time. print_summary loads each
 * ticket's items and renders them as a single text block with a total net of ticket discounts.
 * print_tictext sends that same text to every enabled printer on the configured host that is not
 * ticket-only. It builds its own header and footer rather than using PrintTicket's.
 */
package zenvirix.biz;

import zenvirix.dao.PrinterBean;
import zenvirix.dao.PrinterFactory;
import zenvirix.dao.TicketBean;
import zenvirix.dao.TicketFactory;
import zenvirix.dao.TicketItemBean;
import zenvirix.printer.PrinterManager;
import zenvirix.util.CentInteger;
import zenvirix.util.Helper;
import zenvirix.util.I18n;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Logger;

public final class SeatSummaryBiz {
    private static Logger log = Logger.getLogger(SeatSummaryBiz.class.getName());
    private static SimpleDateFormat sdfTimestamp = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");

    public static void print_summary(String seat, ArrayList<TicketBean> tickets) throws Exception {
        StringBuffer sb = new StringBuffer();
        int total = 0;
        for (final TicketBean ticketBean : tickets) {
            // Keeps a running total of each ticket's amount less its discount; e.g. tickets of
            // 1200 less 200 and 800 less 0 give 1800.
            total += ticketBean.getTicketAmount() - ticketBean.getTicketDiscount();
            // *****************************************************
            ArrayList items = TicketFactory.selectTicketItem_by_key(ticketBean.getTicketKey());
            for (final Object item : items) {
                TicketItemBean tib = (TicketItemBean) item;
                // *****************************************************
                int calcolo = (tib.getsold_price() * tib.getItemQt() - tib.getItemDiscount()) / tib.getItemQt();

                String desc = tib.getItemArtDesc();
                if (tib.getModifierDesc() != null)
                    desc += ", " + tib.getModifierDesc();
                // Each item takes two lines: the quantity padded to two digits with the
                // description and any modifier, then an indented "x" and the unit price.
                sb.append(String.format("%02d %s\n    x %s\n", tib.getItemQt(), desc,
                        CentInteger.toString(calcolo, true)));
                // *****************************************************
            }
        }
        print_tictext(seat, sb.toString(), total);
    }


    private static void print_tictext(String seat, String texted, int total) throws Exception {
        ArrayList printers = PrinterFactory.selectByHostname(Helper.singleton().zenvirixCfg.getHostName());
        for (Iterator iterator = printers.iterator(); iterator.hasNext(); ) {
            PrinterBean pr = (PrinterBean) iterator.next();
            // Printers flagged only-ticket receive no summary.
            if (!pr.isPrn_Enabled() || pr.isPrn_Onlyticket())
                continue;
            log.info("" + pr.getPrn_driver());

            HashMap esc = PrinterManager.loadEscDriver(pr);

            StringBuffer header = new StringBuffer();
            StringBuffer body = new StringBuffer();
            StringBuffer footer = new StringBuffer();

            // The header carries the current time rather than a ticket creation date, and there is
            // no ticket key, since the slip spans many tickets.
            header.append("* " + sdfTimestamp.format(new Date()) + " - riepilogo");
            header.append("\n");
            header.append(esc.get("size2w"));
            header.append("* " + I18n.s("Seat") + ": " + seat);
            header.append(esc.get("size2w-off"));
            header.append("\n");
            header.append("\n");

            body.append(texted);

            footer.append("------------------------------------------\n");
            footer.append("        ");
            footer.append(esc.get("size2w"));
            footer.append(I18n.s("TOTAL"));
            footer.append(" ");
            footer.append(CentInteger.toString(total, true));
            footer.append(esc.get("size2w-off"));
            footer.append("\n");

            PrinterManager.printFlow2(pr, esc, header, body, footer);

        }

        // The drawer opens once, after all printers have been sent the summary, and only if no
        // print threw.
        PrintTicket.openDrawer(Helper.singleton().zenvirixCfg.getHostName());
    }


    public static void pay_tickets(ArrayList<TicketBean> tickets) throws Exception {
        for (TicketBean ticketBean : tickets) {
            // STUS_PAID is passed to payTicket for every ticket; each ticket is paid in its own
            // call, so a failure partway leaves the earlier ones paid.
            TicketFactory.payTicket(ticketBean.getTicketKey(),
                    TicketBean.STUS_PAID);
        }
    }


    public static void delete_tickets(ArrayList<TicketBean> tickets) throws Exception {
        for (TicketBean ticketBean : tickets) {
            // Each ticket is deleted in its own call; an exception stops the loop, leaving earlier
            // tickets deleted and later ones untouched.
            TicketFactory.deleteTicket(ticketBean.getTicketKey());
        }
    }

}
