/*
 * Tests rules held in Swing dialogs and table models, driving them directly from the test thread
 * with no windows shown. Each test builds a model or dialog, sets cells or text fields, triggers a
 * save or an OK action, and then reads the result back through the factories, the caches,
 * TicketOne or the message receiver. The tests share the TestServer database and the TicketOne and
 * Helper singletons, so data added by one test stays visible to the others.
 */
package zenvirix.gui;

import static org.junit.Assert.*;

import java.awt.event.ActionEvent;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import javax.swing.table.AbstractTableModel;

import org.junit.BeforeClass;
import org.junit.Test;

import zenvirix.TestServer;
import zenvirix.biz.AuthAndAcl;
import zenvirix.biz.TicketOne;
import zenvirix.dao.AreaBean;
import zenvirix.dao.AreaCache;
import zenvirix.dao.ArticleBean;
import zenvirix.dao.ArticleCache;
import zenvirix.dao.CustomerFactory;
import zenvirix.dao.SeatFactory;
import zenvirix.dao.TicketItemBean;
import zenvirix.dao.UserBean;
import zenvirix.dao.UserFactory;
import zenvirix.dao.WaiterFactory;
import zenvirix.msg.Sender;
import zenvirix.util.Helper;

/**
 * Rules that live in the dialogs and table models of the Archives, Articles and Ticket menus.
 */
public class DialogRulesTest {

    @BeforeClass
    public static void start() throws Exception {
        TestServer.start();
    }

    /**
     * Saves a new area and, in it, an article priced 200 that is either on or off, and returns the
     * article with its key.
     */
    static ArticleBean article(String areaDesc, String desc, boolean enabled) throws Exception {
        AreaBean area = new AreaBean();
        area.setAreaDesc(areaDesc);
        AreaCache.singleton().saveBean(area);
        ArticleBean a = new ArticleBean();
        a.setArtArea(area.getAreaKey());
        a.setShortDesc(desc);
        a.setsell_price(200);
        a.setArt_Enabled(enabled);
        ArticleCache.singleton().saveBean(a);
        return a;
    }

    @Test
    public void operatorsAreSavedOnlyWithAnAdmin() throws Exception {
        // The table ends in a blank row at index n, one after the existing users. Typing into it
        // adds an operator with login, password, profile and area in columns 1 to 4.
        UserListModel m = new UserListModel();
        int n = m.userList.size();
        m.setValueAt("cassa9", n, 1);
        m.setValueAt("pw", n, 2);
        m.setValueAt("cassiere", n, 3);
        m.setValueAt("4", n, 4);
        // Every existing admin is demoted, so the list to be saved has no admin profile at all.
        for (int i = 0; i < n; i++)
            if ("admin".equals(m.getValueAt(i, 3))) m.setValueAt("user", i, 3);
        try {
            // Saving without an admin is refused with this message, and nothing is written: the
            // new login is absent and the stored admin keeps its profile.
            m.saveList();
            fail("saved without an admin");
        } catch (Exception e) {
            assertEquals("User admin not found", e.getMessage());
        }
        assertEquals(0, UserFactory.selectLogin("cassa9").size());
        assertEquals(UserBean.PROFILE_ADMIN, UserFactory.selectLogin("admin").get(0).getProfileId());

        // With row 0 made admin again, the same list saves, and the new operator can log on with
        // the typed password, profile and area.
        m.setValueAt("admin", 0, 3);
        m.saveList();
        UserBean c = AuthAndAcl.userLogon("cassa9", "pw");
        assertEquals(UserBean.PROFILE_CASSIERE, c.getProfileId());
        assertEquals("4", c.getInArea());
    }

    @Test
    public void aPasswordChangeNeedsTheSameTextTwice() throws Exception {
        ChangePasswordDialog d = new ChangePasswordDialog(null);
        d.userBean = UserFactory.selectLogin("user").get(0);
        // Two different texts are refused, and the old empty password is expected to still log on
        // afterwards.
        d.jTextPassword.setText("new1");
        d.jTextPassword2.setText("new2");
        try {
            d.save();
            fail("mismatch accepted");
        } catch (Exception e) {
            assertEquals("New password not equals to confirm password", e.getMessage());
        }
        AuthAndAcl.userLogon("user", "");
        d.jTextPassword2.setText("new1");
        d.save();
        AuthAndAcl.userLogon("user", "new1");
        // Saving two empty fields sets the user's password back to empty, so that other tests can
        // still log on as before.
        d.jTextPassword.setText("");
        d.jTextPassword2.setText("");
        d.save();
        d.dispose();
    }

    @Test
    public void waitersSeatsAndCustomersAreAddedAndUntickedRowsDeleted() throws Exception {
        WaiterListModel w = new WaiterListModel();
        // Each model keeps one blank last row, and typing a description into it adds a record once
        // saveList runs.
        w.setValueAt("Mario", w.getRowCount() - 1, 1);
        w.saveList();
        SeatListModel s = new SeatListModel();
        s.setValueAt("GUI-T1", s.getRowCount() - 1, 1);
        s.saveList();
        CustomerListModel c = new CustomerListModel();
        c.setValueAt("Pro Loco", c.getRowCount() - 1, 1);
        c.saveList();
        assertTrue(WaiterFactory.selectAll().toString(), WaiterFactory.selectAll().stream().anyMatch(b -> "Mario".equals(((zenvirix.dao.WaiterBean) b).getWaiterDesc())));
        assertTrue(SeatFactory.selectAll().stream().anyMatch(b -> "GUI-T1".equals(b.getSeatDesc())));
        assertTrue(CustomerFactory.selectAll().stream().anyMatch(b -> "Pro Loco".equals(((zenvirix.dao.CustomerBean) b).getCustomerDesc())));

        w = new WaiterListModel();
        int row = 0;
        while (!"Mario".equals(w.getValueAt(row, 1))) row++;
        // Putting a waiter in waiterDels shows its row as unticked in column 0, and saveList then
        // deletes that waiter.
        w.waiterDels.add(w.waiterList.get(row));
        assertEquals(Boolean.FALSE, w.getValueAt(row, 0));
        w.saveList();
        assertFalse(WaiterFactory.selectAll().stream().anyMatch(b -> "Mario".equals(((zenvirix.dao.WaiterBean) b).getWaiterDesc())));
    }

    @Test
    public void aTicketRowIsEditedAndRemovedAtZero() throws Exception {
        ArticleBean a = article("ROW-AREA", "row fries", true);
        TicketOne.singleton().reset();
        // Adds the article with quantity 2 as the ticket's only row, so the dialog edits row 0.
        TicketOne.singleton().addItem2(2, a.getArtKey(), false, false);
        TicketItemChangeDialog d = new TicketItemChangeDialog(null);
        d.ticketIdx = 0;
        d.jTextQt.setText("3");
        // The text after the article's own description becomes the row's modifier, here "senza
        // sale".
        d.jTextDesc.setText("row fries senza sale");
        // The price field takes a leading "= " and the calculator result: 3/2 = 1.5 is stored as
        // 150, so the total is 3 × 150 = 450.
        d.jTextSold.setText("= " + CalculatorDialog.arithmetic_calculator("3/2"));
        d.actionPerformed(new ActionEvent(d.jButtonOk, ActionEvent.ACTION_PERFORMED, ""));
        TicketItemBean item = TicketOne.singleton().ticketItem(0);
        assertEquals(3, item.getItemQt().intValue());
        assertEquals("senza sale", item.getModifierDesc());
        assertEquals(150, item.getsold_price().intValue());
        assertEquals(450, TicketOne.singleton().getTotal());

        // A quantity of 0 confirmed with OK removes the row, which leaves the ticket empty.
        d.jTextQt.setText("0");
        d.actionPerformed(new ActionEvent(d.jButtonOk, ActionEvent.ACTION_PERFORMED, ""));
        assertTrue(TicketOne.singleton().isEmpty());
        d.dispose();
    }

    @Test
    public void calculatorsWorkLeftToRight() {
        // Operators are applied left to right with no precedence: 2+3 = 5, then 5*4 = 20, not 14.
        assertEquals(20.0, CalculatorDialog.arithmetic_calculator("2+3*4"), 0);
        assertEquals(3.1, CalculatorDialog.arithmetic_calculator("6.2/2"), 1e-9);
        assertEquals(20.0, TicketItemChangeDialog.arithmetic_calculator("2+3*4"), 0);
        // An empty expression gives 0.
        assertEquals(0.0, TicketItemChangeDialog.arithmetic_calculator(""), 0);
    }

    @Test
    public void theListHidesUnavailableArticlesAndFiltersByWords() throws Exception {
        ArticleBean on = article("FILTER-AREA", "zzfilter on", true);
        ArticleBean off = article("FILTER-AREA2", "zzfilter off", false);
        PriceGridModel m = new PriceGridModel();
        // The filter is matched regardless of case. Each area row comes before its articles, so
        // the two matches are at rows 1 and 3, with their areas at rows 0 and 2.
        m.filter_desc = "ZZFILTER";
        m.updateList();
        assertEquals(on.getArtKey(), m.getArtKeyFromIndex(1));
        assertEquals(off.getArtKey(), m.getArtKeyFromIndex(3));
        // With only available articles shown, the disabled article and its area both drop out,
        // which leaves one area row and one article row.
        m.onlyAvaiable = true;
        m.updateList();
        assertEquals("area and enabled article only", 2, m.getRowCount());
        // Every word must match; "off" keeps only the disabled article, which is hidden here, so
        // no rows are left.
        m.filter_desc = "zzfilter off";
        m.updateList();
        assertEquals(0, m.getRowCount());
    }

    @Test
    public void aTypedBlankRowIsFollowedByANewBlankRow() throws Exception {
        for (AbstractTableModel m : new AbstractTableModel[] { new WaiterListModel(), new CustomerListModel() }) {
            List<Integer> inserted = new ArrayList<>();
            // Records the first row of each change event the model fires.
            m.addTableModelListener(e -> inserted.add(e.getFirstRow()));
            int blank = m.getRowCount() - 1;
            m.setValueAt("Anna", blank, 1);
            // Typing into the blank row must fire exactly one event, and that event starts at the
            // row just after it, where the new blank row goes.
            assertEquals(m.getClass().getSimpleName(), List.of(blank + 1), inserted);
        }
    }

    @Test
    public void aQuantitySavedAtTheSecondOkIsAnnounced() throws Exception {
        ArticleBean a = article("QT-AREA", "qt chips", true);
        List<String> said = new ArrayList<>();
        // Collects every text message, so that the quantity announcement from the save can be
        // found.
        Helper.singleton().receiver.addListener(Sender.TYPE_TEXT, (type, host, text) -> said.add(text));
        ArticlePropertyDialog2 d = new ArticlePropertyDialog2(null);
        d.load(a.getArtKey(), -1);
        d.jTextQt.setText("7");
        d.jListArea.clearSelection();
        // save is private, so it is called by reflection. Any exception it throws arrives wrapped
        // in InvocationTargetException, and its cause holds the message.
        Method save = ArticlePropertyDialog2.class.getDeclaredMethod("save");
        save.setAccessible(true);
        try {
            save.invoke(d);
            fail("saved without an area");
        } catch (InvocationTargetException e) {
            assertEquals("Please select one area", e.getCause().getMessage());
        }
        // With the first area selected, the second save goes through and announces the article's
        // description with quantity 7.
        d.jListArea.setSelectedIndex(0);
        save.invoke(d);
        assertTrue(said.toString(), said.contains("qt chips 7 pezzi"));
        d.dispose();
    }

    @Test
    public void anAreaRowHasNoArticleType() throws Exception {
        PriceGridModel m = new PriceGridModel();
        // Every area row, the rows for which isRep is true, reports article type 0.
        for (int i = 0; i < m.getRowCount(); i++)
            if (m.isRep(i)) assertEquals("row " + i, 0, m.getArtTypeFromIndex(i));
    }
}
