package zenvirix.gui;

import java.awt.Color;
import java.util.HashMap;
import java.util.logging.Logger;

/**
 * colori di sfondo usati dall' interfaccia
 */
public class
ColorHelper
{
	private static Logger log = Logger.getLogger(ColorHelper.class.getName());


	public static final Color[] BGCOLORS =
	{
		new Color( 0x119911 ), // altro verde, aggressivo 
		new Color( 0xe47900 ), // curcuma	
		new Color( 0x991199 ),
		new Color( 0xb0ab0f ),
		new Color( 0x666666 ), // grigio 
		new Color( 0xe4003c ),
		new Color( 0x009ce4 ),
	};

	public static final Color BGDEFAULT = new Color( 0x0067e4 );
	public static final Color BGTOOL = new Color( 0x009ce4 );
	public static final Color BGRED = new Color( 0xe4003c ); // rosso
	public static final Color BGGRAY = new Color( 0x333333 ); 
	public static final Color BGLIGHTGRAY = new Color( 0xcccccc ); 


	/**
	 * Colors are handed out in order of first request, not by table number. Example: tables 5, 2,
	 * 9 get BGCOLORS[0], [1], [2]; the eighth distinct table wraps back to [0]. Entries are never
	 * removed.
	 */
	private static HashMap<Integer,Color> colorMap = new HashMap<Integer,Color>();

	private static int colorIdx=0;

	/** 
	 * restituisce il colore per il bg di un tavolo
	 * @param tablenumber
	 * @return colore assegnato al tavolo, ciclando su BGCOLORS
	 */
	public static Color getBgColor(Integer tablenumber)
	{
		Color rc = colorMap.get(tablenumber);
		if( rc == null )
		{
			rc = BGCOLORS[colorIdx++%BGCOLORS.length];
			colorMap.put(tablenumber,rc);
		}

		return rc;
	}


}
