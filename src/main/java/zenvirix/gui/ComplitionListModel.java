package zenvirix.gui;

import zenvirix.dao.ArticleBean;
import zenvirix.dao.ArticleCache;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractListModel;

/**
 * implementazione della logica di CompliongListSwing
 * costruisce un modello lista delle chiavi di tutti gli articoli inseriti 
 * in tutti i listini
 */
public final class ComplitionListModel
	extends AbstractListModel
{
	private static Logger log = Logger.getLogger(ComplitionListModel.class.getName());

    ArrayList filteredKeys = null;
    private String prevFilter = null;
    
    @Override
    public int
    getSize()
    {
    	// A null list means no filter or no match and counts as empty.
    	return filteredKeys==null ? 0 : filteredKeys.size();
    }

    /**
     * descrizione articolo,chiave accelleratore, quantità nel magazzino
     * @return testo dell' elemento, null in caso di errore
     */
    public Object
    getElementAt(int index)
    {
    	try
    	{
    		// Builds "description {acc key} [qt]", e.g. "ABC {X} [4]"; the key part is dropped
    		// when empty, and the quantity when zero or less.
    		ArticleBean bean = ArticleCache.singleton().articleData( (Integer)filteredKeys.get(index) );
    		StringBuffer sb = new StringBuffer(bean.getShortDesc());
    		String accKey = bean.getAccKey();
    		if( accKey !=null && ! accKey.equals("") )
    			sb.append(" {"+accKey+"}");
    		int qt = bean.getAvailQt();
    		if( qt>0 )
    			sb.append(" ["+qt+"]");
    		return sb.toString();
    	}
    	catch(Exception e)
    	{
    		log.log(Level.SEVERE,"exception",e);
    		return null;
    	}
    }

    public void
    dofilter(String filter)
    	throws	Exception
    {
    	// The same filter, by reference or by equal text, returns without work or event.
    	if( filter == prevFilter || (filter!=null && filter.equals(prevFilter)) )
    		return;
    	
    	// Old list kept only to decide whether listeners must be told.
    	ArrayList oldFilteredKeys = filteredKeys;
    	
    	this.prevFilter = filter;
    	this.filteredKeys = null;
    	// A null filter empties the list; the event fires only if a list existed before.
    	if( filter == null )
    	{
    		if( filteredKeys != oldFilteredKeys )
    			fireContentsChanged(this, 0, getSize());
    		return;
    	}
    	
		ArticleCache cache = ArticleCache.singleton();
		Integer[] arr = cache.articleKeys();
		// Description match ignores case; the key is matched as its decimal digits.
		filter = filter.toUpperCase();

        for( int idx=0; idx < arr.length; idx++ )
        {
        	ArticleBean bean = cache.articleData( arr[idx]);
        	
        	// articoli disponibili che contengono il filtro nella descrizione o nella chiave, tipo 30 escluso
        	if( (bean.getShortDesc().toUpperCase().indexOf(filter)>=0 || (""+bean.getArtKey()).indexOf(filter)>=0)
        		&&
        		bean.isAvaiable()
			&&
			bean.getArtType().intValue() != ArticleBean.ART_TYPE_MODIFIER
        	)
        	{
        		// The list is created only on the first match, so no match leaves it null, not
        		// empty.
        		if( this.filteredKeys == null ) 
        			this.filteredKeys = new ArrayList();
				this.filteredKeys.add(bean.getArtKey());
        	}
        }
        if( filteredKeys != oldFilteredKeys )
        	fireContentsChanged(this, 0, getSize());
    }
    
    /**
     * restituisce la chiave dell' articolo associato all' indice 
     * @param index
     * @return
     */
    public Integer
    getArtKeyFromIndex(int index)
    {
    	// Index refers to the current filtered list; after a new filter the same index can name a
    	// different article.
    	return (Integer)filteredKeys.get(index);
    }
    
}
