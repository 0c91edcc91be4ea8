/*
 * Presents the shared TicketOne line list as a five-column table of quantity, description, price
 * and two button-like boolean columns. Rows are read live from the TicketOne singleton on every
 * call, so update only has to fire a full data-changed event. Edits to the + and − cells are
 * turned into quantity increments and decrements on that singleton, and the cell values themselves
 * are never stored.
 */
package zenvirix.gui;

import zenvirix.biz.TicketOne;
import zenvirix.dao.TicketItemBean;
import zenvirix.util.CentInteger;
import zenvirix.util.I18n;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.table.AbstractTableModel;

public final class TicketListModel extends AbstractTableModel {

	private static Logger log = Logger.getLogger(TicketListModel.class.getName());

	/**
	 * Parallel arrays indexed by column; getColumnCount takes the count from columnNames, so all
	 * three must keep length 5.
	 */
	Class[] columnClasses ;
	String columnNames[]  = new String[5];

	int preferredWidth[] = new int[5];

	/**
	 * Fixed column positions set in the constructor; getValueAt and setValueAt compare against
	 * these fields.
	 */
	int colQt;
	int colDesc;
	int colPrice;
	int colPlus;
	int colMinus;

	public TicketListModel() throws Exception  {
		super();
		columnClasses = new Class[5];		
		columnNames[0] = I18n.s("Qt");
		columnClasses[0] = Integer.class;
		preferredWidth[0] = 30;
		colQt = 0;
		columnNames[1] = I18n.s("Description");
		columnClasses[1] = String.class;
		preferredWidth[1] = 180;
		colDesc = 1;
		columnNames[2] = I18n.s("Price");
		columnClasses[2] = String.class;
		preferredWidth[2] = 40;
		colPrice = 2;
		columnNames[3] = I18n.s("+");
		columnClasses[3] = Boolean.class;
		preferredWidth[3] = 20;
		colPlus = 3;
		columnNames[4] = I18n.s("-");
		columnClasses[4] = Boolean.class;
		preferredWidth[4] = 20;
		colMinus = 4;
	}

	public String  getColumnName(int column) {
		return columnNames[column];
	}
	public int  getColumnWidth(int column) {		
		return preferredWidth[column];
	}


	public int  getColumnCount(){
		return columnNames.length;
	}

	public Class  getColumnClass(int col) {
		return columnClasses[col];
	}

	/**
	 * A failure reading the ticket is logged and reported as 0 rows, so the table shows empty
	 * instead of throwing.
	 */
	public int  getRowCount() {
		try {
			return TicketOne.singleton().size();
        } catch (Exception aE) {
        	log.log(Level.SEVERE, "exception", aE);
           	return 0;
        }
	}

	/**
	 * The + and − columns always read false. Any other column not matched as quantity or price
	 * falls through to the description, where a non-empty modifier is added in braces, as in
	 * "Pizza {extra}". It returns null after a logged failure.
	 */
	public Object getValueAt(int row, int col) {

		if(col==colPlus || col==colMinus) {
			return Boolean.FALSE;
		}

		try {

			TicketItemBean itemBean =  TicketOne.singleton().ticketItem(row);

			if( col == colQt ) {
				return itemBean.getItemQt();
			}
			
			if( col == colPrice ) {
				return CentInteger.toString( itemBean.getsold_price(), false);
			}

			String item_desc = itemBean.getItemArtDesc();
			String modi_desc = itemBean.getModifierDesc();		
			if( modi_desc != null && !modi_desc.equals("") ) {
				item_desc = item_desc + " {"+modi_desc+"}";
			}
			return item_desc;
						
		} catch (Exception aE) {
			log.log(Level.SEVERE, "exception", aE);
		}
		return null;

	}



	public boolean isCellEditable(final int rowIndex,final int columnIndex) {
		if(columnIndex==colPlus || columnIndex==colMinus  ) {
			return true;
		}
		return false;
	}

	/**
	 * The value passed in is ignored; editing the + or − cell only triggers the matching TicketOne
	 * quantity change, and edits to other columns do nothing.
	 */
	public void setValueAt(Object value, int row, int col) {

		log.fine("setValueAt="+value);
		try {
		
			if(col == colPlus) {			
				TicketOne.singleton().incItemQt(row);
				return;
			}
			else if(col == colMinus) {
				TicketOne.singleton().decItemQt(row);
				return;
			}

		} catch (Exception aE) {
			log.log(Level.SEVERE, "exception", aE);
		}
	}

	/**
	 * Forces the table to re-read every row and its row count from TicketOne.
	 */
	public void update() {
		fireTableDataChanged();
	}

}
