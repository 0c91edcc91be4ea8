/*
 * Swing helpers for logging the current look-and-feel defaults, showing an exception in an error
 * dialog, and switching to the system look and feel. Every failure or exception is also logged.
 * Dialog text goes through I18n.s, so it is shown translated when a translation exists.
 */
package zenvirix.util;

import java.awt.Component;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.UIDefaults;
import javax.swing.UIManager;

public final class GuiUtils {
    private static Logger log = Logger.getLogger(GuiUtils.class.getName());

    public static void listUIProperties() {
	UIDefaults defaults = UIManager.getLookAndFeelDefaults();
	String[] keys = defaults.keySet().toArray(new String[0]);
	for (int i = 0; i < keys.length; i++) {
	    Object val = defaults.get(keys[i]);
	    // Logged at fine level, so output appears only when this logger is set to FINE or lower.
	    log.fine("" + keys[i] + " -> " + val);
	}
    }

    public static void showException(Component source, Throwable e, String prefix) {
	log.log(Level.SEVERE, "exception", e);
	// Exceptions without a message fall back to toString, so the dialog never shows "null".
	String s = e.getMessage();
	if(s == null) s = e.toString();
	if(prefix != null) s = prefix + "\n" + s;
	// The full text, prefix included, is looked up as one key, so a message is translated only on
	// an exact match. Unknown text is shown as it is and recorded by I18n.
	JOptionPane.showMessageDialog(source, I18n.s(s),
	    I18n.s("Error"), JOptionPane.ERROR_MESSAGE);
    }

    public static void showException(Component source, Throwable e) {
	showException(source,e, null);
    }

    public static  void setNativeLookAndFeel() {
	try {
	    // The decoration flags take effect only for frames and dialogs created after this call.
	    JFrame.setDefaultLookAndFeelDecorated(true);
	    JDialog.setDefaultLookAndFeelDecorated(true);
	    UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
	} catch(Exception e) {
	    // this exception can be shown only in the console
	    log.throwing(null, null, e);
	}      
    }
}
