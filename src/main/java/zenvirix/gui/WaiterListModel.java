/*
 * Backs the waiter table with the list loaded once from WaiterFactory.selectAll, plus one trailing
 * blank row for adding waiters. Unticking the check-box column asks for confirmation and only
 * marks the waiter for deletion in waiterDels. Ticking it again unmarks it. saveList later applies
 * the whole list to the store.
 */
package zenvirix.gui;

import zenvirix.dao.WaiterBean;
import zenvirix.dao.WaiterFactory;
import zenvirix.util.I18n;

import java.util.ArrayList;
import java.util.logging.Logger;

import javax.swing.JOptionPane;
import javax.swing.table.AbstractTableModel;

public final class WaiterListModel extends AbstractTableModel {
	private static Logger log = Logger.getLogger(WaiterListModel.class.getName());
	Class[] columnClasses;
	String[] columnNames = new String[2];
	int[] preferredWidth = new int[2];
	ArrayList waiterList;
	ArrayList waiterDels;
	
	public WaiterListModel() throws Exception {
		columnClasses = new Class[2];
		int ii=0;
		columnNames[ii] = I18n.s("Ok"); columnClasses[ii] = Boolean.class; preferredWidth[ii] = 50;
		++ii;
		columnNames[ii] = I18n.s("Description"); columnClasses[ii] = String.class;	preferredWidth[ii] = 250;

		this.waiterList = WaiterFactory.selectAll();
		this.waiterDels = new ArrayList();
	}
	public String getColumnName(int column) {
        return columnNames[column];
    }
	public int getColumnWidth(int column) {
		return preferredWidth[column];
	}
	public int getColumnCount () {
		return columnNames.length;
	}
    public Class getColumnClass(int columnIndex) {
        return(columnClasses[columnIndex]);
    }
	public int getRowCount() {
		// The extra row is the blank entry row. With 3 waiters the table has 4 rows, and
		// getValueAt returns null for row 3.
		return waiterList.size()+1;
	}
	public Object getValueAt(int rowIndex, int columnIndex) {
		if (rowIndex >= waiterList.size())
			return null;
		WaiterBean waiter = (WaiterBean)waiterList.get(rowIndex);
		switch(columnIndex){
		// Ticked means the waiter is kept, and unticked means it is marked for deletion.
		case 0: return waiterDels.contains(waiter)?Boolean.FALSE:Boolean.TRUE;
		case 1: return waiter.getWaiterDesc();
		default: return null;
		}
	}
	public boolean isCellEditable(int rowIndex, int columnIndex) {
		return true;
	}
	public void setValueAt(Object value, int rowIndex, int columnIndex) {
		WaiterBean waiter = null;
		// increase list if needed
		if (rowIndex >= waiterList.size()) {
			waiter = new WaiterBean();
			waiterList.add(waiter);
			fireTableRowsInserted(waiterList.size(), waiterList.size());
		} else {
			waiter = (WaiterBean)waiterList.get(rowIndex);
		}

		switch (columnIndex) {
		case 0:
			if (!((Boolean)value).booleanValue()) {
				// The waiter is only marked when the user confirms. Any other answer leaves the
				// tick as it was.
				if (JOptionPane.showConfirmDialog(null, I18n.s("Are you sure to delete this item?")) == JOptionPane.OK_OPTION)
					if (!waiterDels.contains(waiter)) // if not already in
						waiterDels.add(waiter);
			} else {
				if (waiterDels.contains(waiter)) // if marked for deletion
					waiterDels.remove(waiter);
			}
			break;
		case 1:
			waiter.setWaiterDesc((String)value);
			break;
		}
	}
	/**
	 * Deletions run only for waiters with a key, because a marked bean that was never stored has
	 * nothing to remove. Every unmarked waiter is written, whether or not it changed. Neither list
	 * is cleared afterwards.
	 */
	public void saveList() throws Exception {
		WaiterBean waiter;
		for (int ii=0; ii<waiterList.size(); ++ii) {
			waiter = (WaiterBean)waiterList.get(ii);
			if (waiterDels.contains(waiter)) {
				if (waiter.getWaiterKey() != null) // only previously saved
					WaiterFactory.removeWaiter(waiter);
			}
			else
				WaiterFactory.writeWaiter(waiter);
		}
	}
}
