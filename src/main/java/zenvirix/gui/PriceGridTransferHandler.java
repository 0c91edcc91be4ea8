/*
 * Moves a single price-list row by drag and drop inside its own table, carrying the dragged row
 * index as a JVM-local Integer. On a drop, importData turns the insertion gap into a persistence
 * call. ArticleFactory moves an article before or after a neighbouring article and into that
 * neighbour's area, and AreaFactory moves an area before or after another. The model arrays are
 * not edited here, and the rows change only when PriceGridModel.updateList runs again. The table
 * cursor shows whether the current drop spot is accepted.
 */
package zenvirix.gui;

import zenvirix.dao.AreaFactory;
import zenvirix.dao.ArticleCache;
import zenvirix.dao.ArticleFactory;

import java.awt.Cursor;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DragSource;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.activation.ActivationDataFlavor;
import javax.activation.DataHandler;
import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.TransferHandler;

/*
 * If the user-selected component does not provide what the user
 * wants to be dragged (e.g. for a file list or tree), and if you
 * wish to implement drag-and-drop behavior, you might define
 * your own TransferHandler that extends another handler such as the
 * default javax.swing.TransferHandler.
 */

public class PriceGridTransferHandler extends TransferHandler {
	private static Logger log = Logger.getLogger(PriceGridTransferHandler.class.getName());
	
  private final DataFlavor localObjectFlavor;
  
  private JTable table	= null;
  
  public PriceGridTransferHandler(JTable table) {
  	localObjectFlavor = new ActivationDataFlavor(Integer.class, 
  			DataFlavor.javaJVMLocalObjectMimeType, "Integer Row Index");
  	this.table  = table;
  }
  
  /**
   * Only the first selected row index is carried, even when several rows are selected; -1 means
   * nothing was selected.
   */
  @Override 
  protected Transferable createTransferable(JComponent c) {
  	// create a DataHandler with selected Integer
  	//save the model index of selected row 
  	return new DataHandler(new Integer(table.getSelectedRow()),
  			localObjectFlavor.getMimeType()); 
  }
  
  @Override
  public boolean canImport(TransferHandler.TransferSupport support) {
      // Drops from other components and non-drop pastes are refused, and the cursor is switched to
      // match the answer.
      if(support.getComponent() != table
              || !support.isDrop()
              || !support.isDataFlavorSupported(localObjectFlavor)) {
  			table.setCursor(DragSource.DefaultMoveNoDrop);
          return false; //reject import
      } else { //accept import
      	table.setCursor(DragSource.DefaultMoveDrop);
      	return true;
      }// end if
  }
  
  @Override 
  public int getSourceActions(JComponent c) {
  	// NONE is zero, so this offers COPY_OR_MOVE; the motion listener in PriceGridPanel always
  	// exports as MOVE.
  	return NONE | COPY_OR_MOVE;
  }
		  
  @Override
  public boolean importData(TransferHandler.TransferSupport support) {
		JTable dropTable = (JTable)support.getComponent();
		int index = ((JTable.DropLocation)support.getDropLocation()).getRow();
		
		// An out-of-range drop row is treated as the end of the list, equal to the row count.
		int max = table.getModel().getRowCount();
		if (index < 0 || index > max) {
			index = max;
		}
		dropTable.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
		try {
			Integer i = (Integer)support.getTransferable().getTransferData(
					localObjectFlavor);
			if (i.intValue() == -1) /* no row was selected */
				return (false);
			
			// Dropping a row on its own index returns false without any move.
			if (i.intValue() == index) {
				/* same place? */
			} else {
				move((PriceGridModel)table.getModel(), i.intValue(), index);

				return (true);
			}
			return (false);
		} catch (Exception e) {
			log.log(Level.SEVERE, e.getMessage());
			return false;
		}
  }
  
  @Override
  protected void exportDone(JComponent c, Transferable t, int act) {
      if (act == TransferHandler.MOVE || act == TransferHandler.NONE) {
      	table.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
      }
  }
  
  /**
   * Il cuore del drag and drop !!
   * 
   * @param model
   * @param from
   * @param to
   * @throws Exception
   */
  private void move(PriceGridModel model, int from, int to) throws Exception {
  	if (model.isArticle(from)) {
  		moveArticle(model, from, to);
  	}
  	if (model.isRep(from)) {
  		moveArea(model, from, to);
  	}
  }
  
  private void moveArticle(PriceGridModel model, int from, int to) 
  	throws Exception {
		boolean afterOne = false;
	
		// Example: with 10 rows, to=10 becomes 9 with afterOne set, so the article goes after the
		// item in row 9 instead of before it.
		if (to == model.getRowCount()) {
			--to;
			afterOne = true;
		}
  	
  	if (model.isRep(to) == false) {
	  	Integer keyFrom = model.getArtKeyFromIndex(from);
	  	Integer keyTo = model.getArtKeyFromIndex(to);
			Integer areaTo = getArea(model, to);
	  	if (afterOne == false) {
		  	new ArticleFactory().move(keyFrom, keyTo, areaTo);
	  	} else {
		  	new ArticleFactory().moveAfter(keyFrom, keyTo, areaTo);
	  	}
  	} else if (model.isRep(to)) {
	  	Integer keyFrom = model.getArtKeyFromIndex(from);
	  	
	  	/*
	  	 * cerca l'articolo che precede il reparto
	  	 */
  		Integer keyTo = findFirstKey(model, (afterOne ? to : to - 1));
  		Integer areaTo = getArea(model, (afterOne ? to : to - 1));
	  	new ArticleFactory().moveAfter(keyFrom, keyTo, areaTo);
  	}
  }
  
  
  private void moveArea(PriceGridModel model, int from, int to) throws Exception {
		boolean afterOne = false;
	
		// A drop at the top moves the area before the area of row 0; any other drop puts it after
		// the area of the row just above the gap.
		if (to == 0) {
			afterOne = true;
		} else {
			--to;
		}

		int areaFrom = getArea(model, from);
  	int areaTo = getArea(model, to);
    if (afterOne == true) {
	    new AreaFactory().move(areaFrom, areaTo);
		} else {
		  new AreaFactory().moveAfter(areaFrom, areaTo);
		}
  }

  /**
   * Walks up past header rows to the nearest article row at or above pos.
   */
  private Integer findFirstKey(PriceGridModel model, int pos) {
  	while (model.isRep(pos)) {
  		--pos;
  	}
  	
  	return (model.getArtKeyFromIndex(pos));
  }
  
	/**
	 * An article row's area comes from its cached bean; for a header row, the row key is the area.
	 */
	private Integer getArea(PriceGridModel model, int idx) throws Exception {
	  Integer area;
	  
	  if (model.isRep(idx) == false) {
	  	Integer key = model.getArtKeyFromIndex(idx);
			area = ArticleCache.singleton().articleData(key).getArtArea();
	  } else {
	  	area = model.getAreaKeyFromIndex(idx);
	  }
		return (area);
	}
}
