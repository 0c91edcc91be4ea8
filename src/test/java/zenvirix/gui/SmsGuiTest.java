/*
 * Tests the SMS configuration dialog, the moderation model of the inbox, and the tombola print
 * dialog. GsmModem is started before any test. The two dialog tests need a display and are skipped
 * when headless; each has a 30-second timeout because closeMessage and the wait for the dialog
 * loop until something appears. Modal dialogs are opened off the test thread, either on a thread
 * of their own or with invokeLater, while the test thread waits for them and works the controls on
 * the event thread.
 */
package zenvirix.gui;

import static org.junit.Assert.*;

import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

import zenvirix.TestServer;
import zenvirix.biz.CupidoSms;
import zenvirix.dao.SmsBean;
import zenvirix.dao.SmsFactory;
import zenvirix.sms.GsmModem;
import zenvirix.util.Helper;
import zenvirix.util.ZenvirixCfg;

/** Games > Configurazione SMS and Stampa cartelle tombola, and the moderation on the Sms Inbox tab. */
public class SmsGuiTest {

    @BeforeClass
    public static void start() throws Exception {
        TestServer.start();
        GsmModem.start();
    }

    @Test(timeout = 30000)
    public void configDialogListsTheModemPortAndSavesTheSettings() throws Exception {
        Assume.assumeFalse(GraphicsEnvironment.isHeadless());
        SmsConfigDialog d = new SmsConfigDialog(null);
        // dialog() blocks until the dialog closes, so it runs on its own thread while the test
        // fills the dialog in.
        Thread shown = new Thread(() -> {
            try {
                d.dialog();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        shown.start();
        while (!d.isShowing()) Thread.sleep(100);
        SwingUtilities.invokeAndWait(() -> {
            boolean listed = false;
            // The port combo must offer GsmModem's port among its items.
            for (int i = 0; i < d.jComboMobilePort.getItemCount(); i++)
                listed |= GsmModem.port.equals(d.jComboMobilePort.getItemAt(i));
            assertTrue("stand-in port listed", listed);
            d.jComboMobilePort.getEditor().setItem(GsmModem.port);
            d.jComboMobileSpeed.getEditor().setItem("14400");
            d.jTextPIN.setText("1234");
            d.jTextSMSC.setText("+393359609600");
            d.jTextBlack.setText("merd\nschif");
            d.jTextGrey.setText("zio\ncane");
            d.jComboValidateSecs.getEditor().setItem("60");
            d.jTextFetchAllowre.setText("\\+3999+");
            d.jTextFetchDenyre.setText("\\+399.*");
            d.jCheckNoDelete.setSelected(true);
            // OK closes the dialog and lets dialog() return, and the join below waits for that
            // before the registry is read.
            d.jButtonOk.doClick();
        });
        shown.join();
        ZenvirixCfg cfg = Helper.singleton().zenvirixCfg;
        assertEquals(GsmModem.port, cfg.getRegProperty("sms.phone.port"));
        assertEquals(14400, cfg.intRegProperty("sms.phone.baudrate"));
        assertEquals("1234", cfg.getRegProperty("sms.phone.pin"));
        assertEquals("+393359609600", cfg.getRegProperty("sms.phone.smsc"));
        assertEquals("merd\nschif", cfg.getRegProperty("sms.cupido.words.black"));
        assertEquals("zio\ncane", cfg.getRegProperty("sms.cupido.words.grey"));
        assertEquals(60, cfg.intRegProperty("sms.validate.secs"));
        assertEquals("\\+3999+", cfg.getRegProperty("sms.fetch.allowre"));
        assertEquals("\\+399.*", cfg.getRegProperty("sms.fetch.denyre"));
        // The ticked no-delete box is stored as "1".
        assertEquals("1", cfg.getRegProperty("sms.nodelete.onoff"));
        assertEquals("0", cfg.getRegProperty("sms.cupido.onoff")); // no Cupido box in demo mode
    }

    @Test
    public void moderationShowsCensorsAndEditsWallSms() throws Exception {
        SmsFactory.resetAllSms();
        // Two incoming SMS are stored and evaluated, and both are expected to wait for validation.
        CupidoSms.singleton().storeAndEvaluateSms("+391000000001", "primo");
        CupidoSms.singleton().storeAndEvaluateSms("+391000000002", "secondo");
        // the model is the table's: it changes on the event thread, where the bus refreshes it too
        SwingUtilities.invokeAndWait(() -> {
            try {
                SmswallListModel m = new SmswallListModel();
                assertEquals(2, m.getRowCount());
                m.onlyToBeValidated = false; // "Mostra gli SMS processati": rows stay put while they change
                m.updateList();
                // Columns 1 to 3 are wall, censored and text. Ticking wall sets the row to show
                // with a show date. Editing the text changes only the outgoing copy, and the
                // received text stays as it was.
                m.setValueAt(Boolean.TRUE, 0, 1); // Wall
                m.setValueAt("primo!", 0, 3);
                m.setValueAt(Boolean.TRUE, 1, 2); // Censored
                List<SmsBean> rows = SmsFactory.selectSms("select * from smswall order by sms_key");
                assertEquals(SmsBean.STATE_TOSHOW, rows.get(0).getSmsState());
                assertNotNull(rows.get(0).getToshowDate());
                assertEquals("primo!", rows.get(0).getSmsOutbox());
                assertEquals("primo", rows.get(0).getSmsInbox());
                assertEquals(SmsBean.STATE_CENSORED, rows.get(1).getSmsState());
                // Unticking censored sends the second SMS back to validation. The first is now on
                // the wall, so only "secondo" is listed.
                m.setValueAt(Boolean.FALSE, 1, 2);
                m.onlyToBeValidated = true;
                m.updateList();
                assertEquals(1, m.getRowCount());
                assertEquals("secondo", m.getValueAt(0, 3));
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
    }

    /** Closes the next message box shown and returns it. */
    static JOptionPane closeMessage() throws Exception {
        // Polls every 100 ms, with no limit of its own, for a showing dialog whose first content
        // component is a message box. Setting the box's value to OK closes its dialog.
        while (true) {
            for (Window w : Window.getWindows())
                if (w.isShowing() && w instanceof JDialog && ((JDialog) w).getContentPane().getComponent(0) instanceof JOptionPane) {
                    JOptionPane pane = (JOptionPane) ((JDialog) w).getContentPane().getComponent(0);
                    SwingUtilities.invokeAndWait(() -> pane.setValue(JOptionPane.OK_OPTION));
                    return pane;
                }
            Thread.sleep(100);
        }
    }

    @Test(timeout = 30000)
    public void tombolaPrintWithoutPrinterShowsTheError() throws Exception {
        Assume.assumeFalse(GraphicsEnvironment.isHeadless());
        TombolaPrintDialog d = new TombolaPrintDialog(null);
        d.jTextSleepSec.setText("0");
        // invokeLater lets the modal boxes open on the event thread while this thread waits to
        // close them in turn.
        SwingUtilities.invokeLater(d.jButtonOk::doClick);
        closeMessage(); // the demo notice
        JOptionPane done = closeMessage();
        assertEquals(JOptionPane.ERROR_MESSAGE, done.getMessageType());
        assertTrue(done.getMessage().toString().contains("stampante"));
        d.dispose();
    }
}
