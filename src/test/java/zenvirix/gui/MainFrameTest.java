/*
 * Tests the main window built by MainFrame.singleton after an admin logon, with the messages pane
 * configured as hidden. It covers adding articles by button and by command line, printing to a
 * file printer and finding the ticket again, the modifier list, the messages pane and the seats
 * panel. The frame and the TicketOne ticket are shared by all tests, and each test resets the
 * ticket itself. Text is entered with type(), which places it in the command line and then fires
 * the key-release handler. Helper.invokeAndWait calls with an empty task wait until the event
 * thread has handled everything queued before them.
 */
package zenvirix.gui;

import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.Robot;
import java.awt.event.KeyEvent;
import java.io.File;
import java.nio.file.Files;

import javax.swing.AbstractButton;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.Test;

import zenvirix.TestServer;
import zenvirix.biz.AuthAndAcl;
import zenvirix.biz.TicketOne;
import zenvirix.dao.PrinterBean;
import zenvirix.dao.SeatBean;
import zenvirix.dao.SeatFactory;
import zenvirix.msg.Sender;
import zenvirix.util.Helper;
import zenvirix.util.I18n;

/**
 * The main window after the logon, as LogonForm.runMainFrame builds it (not shown).
 */
public class MainFrameTest {

    static MainFrame frame;

    @BeforeClass
    public static void open() throws Exception {
        TestServer.start();
        // The logon must be done before the frame is built, since the frame is created after the
        // current user is set.
        Helper.singleton().setCurrentUserBean(AuthAndAcl.userLogon("admin", ""));
        // the messages pane starts hidden, as after a start with it turned off
        TestServer.writeRegistry(Helper.singleton().zenvirixCfg.getHostName() + ".messages.show", "off");
        // Registry entry is written first so the singleton frame is built with the pane hidden.
        frame = MainFrame.singleton();
    }

    /**
     * Searches the component tree depth first and returns the first button whose text equals the
     * given text, or null when none has it.
     */
    static AbstractButton button(Container c, String text) {
        for (Component k : c.getComponents()) {
            if (k instanceof AbstractButton && text.equals(((AbstractButton) k).getText())) return (AbstractButton) k;
            if (k instanceof Container) {
                AbstractButton b = button((Container) k, text);
                if (b != null) return b;
            }
        }
        return null;
    }

    static void type(String text) throws Exception {
        JTextField line = frame.ticketPanel2.jTextCommandLine;
        line.setText(text);
        // Only the release of a key triggers command-line handling, so the text is set first and
        // then a plain 'a' key release is sent to run it.
        frame.ticketPanel2.keyReleased(new KeyEvent(line, KeyEvent.KEY_RELEASED, 0, 0, KeyEvent.VK_A, 'a'));
    }

    @Test
    public void articlesAreAddedByButtonAndByCommandLine() throws Exception {
        assertTrue(frame.getTitle().endsWith("Zenvirix Party - " + I18n.ZENVIRIX_NOT_REGISTRED));
        TicketOne ticket = TicketOne.singleton();
        ticket.reset();
        // One click adds one patatine, and "2b" then adds two of birra piccola and clears the
        // line.
        button(frame.getContentPane(), "patatine").doClick();
        type("2b");
        assertEquals("", frame.ticketPanel2.jTextCommandLine.getText());
        assertEquals(2, ticket.size());
        assertEquals("patatine", ticket.ticketItem(0).getItemArtDesc());
        assertEquals("birra piccola", ticket.ticketItem(1).getItemArtDesc());
        assertEquals(Integer.valueOf(2), ticket.ticketItem(1).getItemQt());
    }

    @Test
    public void aPrintedTicketIsFoundByTheSearchDialog() throws Exception {
        // The printer writes into the file named by its driver path, which is read back below to
        // find the article.
        PrinterBean pb = TestServer.filePrinter("esc_ascii.properties", "", 0);
        TicketOne.singleton().reset();
        type("p");
        // Printing empties the ticket.
        frame.printTicket(1, null);
        assertTrue(TicketOne.singleton().isEmpty());
        assertTrue(new String(Files.readAllBytes(new File(pb.getPrn_driver()).toPath())).contains("patatine"));

        CashingDialogSwing search = new CashingDialogSwing(frame);
        // After the query, the printed ticket is expected to appear as the first result panel.
        search.query_and_reload();
        assertTrue(search.jPanelResults.getComponent(0) instanceof CashingResultPanel);
    }

    @Test
    public void modifierListHoldsTheModifiersOfTheArticleArea() throws Exception {
        TicketOne.singleton().reset();
        type("p");
        ModifierListModel modifiers = new ModifierListModel();
        // Filtering on the article typed with "p" lists the two modifiers of its area, with
        // "maionese" first. A null key empties the list.
        modifiers.dofilterByArtkey(TicketOne.singleton().ticketItem(0).getItemArt());
        assertEquals(2, modifiers.getSize());
        assertEquals("maionese", modifiers.getElementAt(0));
        modifiers.dofilterByArtkey(null);
        assertEquals(0, modifiers.getSize());
    }

    @Test
    public void messagesPaneShowsSystemMessagesOnlyWhenAsked() throws Exception {
        MessagesPanel pane = frame.messagesPanel;
        Helper.singleton().sender.sendMessage(Sender.TYPE_TEXT, "birra FINITO");
        Helper.singleton().sender.sendMessage(Sender.TYPE_SYS, "ping");
        // The empty task runs after the delivery of both messages, so the pane's text is complete
        // when read.
        SwingUtilities.invokeAndWait(() -> { });
        String text = pane.jTextMessages.getText();
        // The text message is shown, but the reply to the system ping is hidden while only user
        // messages are shown.
        assertTrue(text, text.contains("birra FINITO") && !text.contains("pong"));

        pane.showAllMessages(true);
        Helper.singleton().sender.sendMessage(Sender.TYPE_SYS, "ping");
        SwingUtilities.invokeAndWait(() -> { });
        // With all messages shown, a new ping's reply appears in the pane.
        assertTrue(pane.jTextMessages.getText().contains(": pong"));
        // Switching back restores the setting the other tests expect.
        pane.showAllMessages(false);
    }

    @Test
    public void messagesPaneTurnedOnAgainGetsItsHeightBack() throws Exception {
        AbstractButton item = null;
        // Searches the menus one by one until one holds the "Show messages" item.
        for (int i = 0; item == null; i++) item = button(frame.getJMenuBar().getMenu(i).getPopupMenu(), I18n.s("Show messages"));
        Robot robot = new Robot();
        SwingUtilities.invokeAndWait(() -> frame.setVisible(true));
        robot.waitForIdle();
        // The pane starts hidden, so the clicks turn it on, off and on again. Each time it is
        // shown, it must get back its full preferred height, and when hidden it counts as height
        // 0.
        for (String shown : new String[] { "on", "off", "on" }) {
            SwingUtilities.invokeAndWait(item::doClick);
            robot.waitForIdle();
            int height = shown.equals("on") ? frame.messagesPanel.getPreferredSize().height : 0;
            assertEquals(shown, height, frame.messagesPanel.isShowing() ? frame.messagesPanel.getHeight() : 0);
        }
    }

    @Test
    public void aSeatAddedJustBeforeARecolourGetsItsButton() throws Exception {
        SeatsPanel seats = new SeatsPanel();
        // The panel's own seat listener is removed, so the seat message below is handled only as
        // the test sends it.
        Helper.singleton().receiver.removeListener(Sender.TYPE_DBSEAT, seats);
        SeatBean s = new SeatBean();
        s.setSeatDesc("GUI-T5");
        SeatFactory.writeSeat(s);
        // The seat-change message and the new-ticket message arrive together in one event-thread
        // task, right after the seat is written.
        SwingUtilities.invokeAndWait(() -> {
            seats.manageMessage(Sender.TYPE_DBSEAT, "", "seat table changed");
            seats.manageMessage(Sender.TYPE_DBTICKET_NEW, "", "");
        });
        // Waits for any work the two messages queued on the event thread, so the buttons are built
        // before the check.
        SwingUtilities.invokeAndWait(() -> { });
        assertTrue(seats.butseatMap.values().stream().anyMatch(b -> "GUI-T5".equals(b.getSeatDesc())));
    }
}
