package zenvirix.gui;

import zenvirix.util.CentInteger;

import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * formatta un Integer che rappresenta parte o tutti i centesimi d' euro 
 * 
 */
public final class CentIntegerTableCellRenderer 
	extends DefaultTableCellRenderer 
{

	/**
	 * default 
	 */
	public CentIntegerTableCellRenderer()
	{
        // Right alignment lines amounts up by their last digit.
        setHorizontalAlignment(SwingConstants.RIGHT);
	}

	/**
	 * 
	 * @param value Integer da formattare
	 */
	public void
	setValue(Object value)
	{
        // The value must be an Integer; any other type throws ClassCastException.
        setText(CentInteger.toString((Integer)value,true));
	}


}
