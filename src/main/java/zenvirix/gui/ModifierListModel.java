package zenvirix.gui;

import zenvirix.dao.ArticleBean;
import zenvirix.dao.ArticleCache;

import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractListModel;

/**
 * modello lista degli articoli modificatori (tipo 30) dell' area dell' articolo
 * della riga scelta nello scontrino; TicketPanel2 la mostra sotto la riga di comando
 */
public final class ModifierListModel
	extends AbstractListModel
{
	private static Logger log = Logger.getLogger(ModifierListModel.class.getName());

	/**
	 * Never null: "no modifiers" is an empty array, so the Arrays.equals test below works.
	 */
	Integer[] modifierKeys = new Integer[0];

	@Override
	public int
	getSize()
	{
		return modifierKeys.length;
	}

	/**
	 * descrizione breve del modificatore
	 * @return testo dell' elemento, null in caso di errore
	 */
	public Object
	getElementAt(int index)
	{
		try
		{
			// An index out of range, or a key no longer in the cache, ends in the catch and shows
			// as null.
			return ArticleCache.singleton().articleData(modifierKeys[index]).getShortDesc();
		}
		catch(Exception e)
		{
			log.log(Level.SEVERE,"exception",e);
			return null;
		}
	}

	/**
	 * null, or an article not in the cache, empties the list; otherwise the list holds the
	 * modifiers of the article's area. Listeners are told only when the keys changed, since
	 * TicketPanel2 calls this on every return to the command line.
	 */
	public void
	dofilterByArtkey(Integer artKey)
		throws	Exception
	{
		Integer[] keys = new Integer[0];
		if( artKey != null )
		{
			ArticleBean bean = ArticleCache.singleton().articleData(artKey);
			if( bean != null )
				keys = ArticleCache.singleton().modifierKeys(bean.getArtArea());
		}
		// Element-by-element equals, so a new array with the same keys counts as unchanged.
		if( Arrays.equals(keys, modifierKeys) )
			return;
		modifierKeys = keys;
		fireContentsChanged(this, 0, getSize());
	}

	/**
	 * restituisce la chiave del modificatore associato all' indice
	 */
	public Integer
	getArtKeyFromIndex(int index)
	{
		// No range check: an index outside the list throws.
		return modifierKeys[index];
	}

}
