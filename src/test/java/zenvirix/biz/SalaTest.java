/*
 * Checks the seat-bill flow against the database that TestServer starts. Tickets for one seat are
 * created through TicketFactory, one is printed and paid through SeatSummaryBiz, and the rest are
 * deleted. A second test resets barcodes, tickets and movements in that order and expects
 * numbering to start again at 1. Both tests write rows into the shared database.
 */
package zenvirix.biz;

import static org.junit.Assert.*;

import java.util.ArrayList;

import org.junit.BeforeClass;
import org.junit.Test;

import zenvirix.TestServer;
import zenvirix.dao.GiornaleFactory;
import zenvirix.dao.ScodaFactory;
import zenvirix.dao.TicketBean;
import zenvirix.dao.TicketFactory;
import zenvirix.dao.TicketItemBean;

/**
 * Sala tab: a seat's open tickets are paid (bill attempted on this host's printers) or removed;
 * Archives > Reset all tickets.
 */
public class SalaTest {

    @BeforeClass
    public static void start() throws Exception {
        TestServer.start();
    }

    /**
     * Creates and stores one to-pay ticket on the given seat, holding a single line: two of
     * article 1 in area 1 at 285 each. The ticket amount of 570 is that line's total, 2 × 285. The
     * bean is returned after createTicket, and the callers later read its key from it.
     */
    static TicketBean open(String seat) throws Exception {
        TicketBean t = new TicketBean();
        t.setTicketStus(TicketBean.STUS_TOPAY);
        t.setTSeat(seat);
        t.setTicketAmount(570);
        TicketItemBean item = new TicketItemBean();
        item.setItemArt(1);
        item.setItemArea(1);
        item.setItemQt(2);
        item.setsold_price(285);
        ArrayList<TicketItemBean> items = new ArrayList<TicketItemBean>();
        items.add(item);
        TicketFactory.createTicket(t, items, false);
        return t;
    }

    /**
     * Lists the tickets on a seat ordered by key. The query selects status 10, and the tests count
     * on tickets made by open being found under it.
     */
    static ArrayList<TicketBean> openOn(String seat) throws Exception {
        return TicketFactory.selectTicketList("select * from ticket where ticket_stus=10 and t_seat='" + seat + "' order by ticket_key");
    }

    @Test
    public void aSeatBillIsPaidAndTheOtherTicketRemoved() throws Exception {
        open("SALA-1");
        open("SALA-1");
        ArrayList<TicketBean> bill = openOn("SALA-1");
        assertEquals(2, bill.size());
        // Copies the first ticket into a list of its own, so that only that ticket is billed and
        // paid and the other stays open.
        ArrayList<TicketBean> first = new ArrayList<TicketBean>(bill.subList(0, 1));
        SeatSummaryBiz.print_summary("SALA-1", first);
        SeatSummaryBiz.pay_tickets(first);
        // After pay_tickets, the stored ticket is expected to carry status 20, so openOn no longer
        // finds it.
        assertEquals(20, TicketFactory.selectTicket_by_key(first.get(0).getTicketKey()).getTicketStus().intValue());

        ArrayList<TicketBean> rest = openOn("SALA-1");
        assertEquals(1, rest.size());
        SeatSummaryBiz.delete_tickets(rest);
        assertEquals(0, openOn("SALA-1").size());
        // A deleted ticket stays in the table with status 90 rather than being removed, which is
        // why it can still be read back by key.
        assertEquals(90, TicketFactory.selectTicket_by_key(rest.get(0).getTicketKey()).getTicketStus().intValue());
    }

    @Test
    public void resetAllTicketsEmptiesTheArchiveAndRestartsNumbers() throws Exception {
        open("SALA-2");
        assertTrue(TicketFactory.countTicket() > 0);
        // The barcodes are cleared before the tickets and movements; the test expects this order
        // to succeed.
        ScodaFactory.resetAllBarcodes();
        TicketFactory.resetAllTickets();
        GiornaleFactory.resetAllMovimenti();
        assertEquals(0, TicketFactory.countTicket());
        // After the reset, the next ticket stored gets key 1: the numbering restarts and does not
        // continue from before.
        assertEquals(1, open("SALA-2").getTicketKey().intValue());
    }
}
