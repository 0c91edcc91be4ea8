/*
 * Presents the area cache as a Swing list model: position i in the list is position i of the
 * cache's key array, and each element shows that area's description. Nothing is stored locally, so
 * every call reads the cache again, and refresh tells attached lists to repaint after the cache
 * changes.
 */
package zenvirix.gui;

import zenvirix.dao.AreaCache;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractListModel;

/**
 * ListModel for Area.  Lists the area descriptions from the area cache.
 *
 */
@SuppressWarnings("serial")
public final class AreaListModel extends AbstractListModel {


    /** log for class */
    private static Logger log = Logger.getLogger(AreaListModel.class.getName());


    /** Constructor */
    public AreaListModel() {
    }

    /**
     * Gets size.
     */
    public int getSize() {
        try {
            return AreaCache.singleton().areaKeys().length;
        }
        catch (Exception ex) {
            log.log(Level.SEVERE, "exception", ex);
            // Failures are logged and reported as an empty list rather than thrown into Swing.
            return 0;
        }
    }

    /**
     * Gets element.
     */
    public Object getElementAt(int index) {
        try {
            log.fine("getElementAt index=" + index);
            return AreaCache.singleton().areaData(getAreaKeyFromIndex(index)).getAreaDesc();
        }
        catch (Exception ex) {
            log.log(Level.SEVERE, "failure", ex);
            return null;
        }
    }
    
    /**
     * Gets areaKey associated with index.
     */
    public Integer getAreaKeyFromIndex(int index) throws Exception {
        // With keys {3, 7, 9}, index 1 gives key 7; an index outside the array throws.
        return AreaCache.singleton().areaKeys()[index];
    }

    /**
     * Gets index associated with areaKey.
     */
    public int getIndexFromAreaKey(Integer areaKey) throws Exception {
        Integer[] ai = AreaCache.singleton().areaKeys();
        for (int i = 0;i < ai.length; i++) {
            if (ai[i].equals(areaKey))
                return i;
        }
        // A linear scan that returns -1 when the key is not cached, for example 5 in {3, 7, 9}.
        return -1;
    }
    
    /**
     * Refreshes list.
     */
    public void refresh() {
        fireContentsChanged(this, 0, getSize());
    }


}
