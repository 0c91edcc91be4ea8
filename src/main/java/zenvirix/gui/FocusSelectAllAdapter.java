package zenvirix.gui;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

import javax.swing.text.JTextComponent;

/**
 * Adapter per la textField, fa la select all quando si seleziona
 *
 */
public final class FocusSelectAllAdapter extends FocusAdapter
{
	/**
	 * Keeps no state, so one shared instance can be added to many fields.
	 */
	public static FocusSelectAllAdapter singleton = new FocusSelectAllAdapter();

	/**
	 * Assumes the listener is added only to text components; any other component causes a
	 * ClassCastException.
	 */
	public void focusGained(FocusEvent e) {
		((JTextComponent)e.getComponent()).selectAll();
	}
}
