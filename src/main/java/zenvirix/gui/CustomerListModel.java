/*
 * Swing table model over the customers returned by CustomerFactory.selectAll. The first column is
 * a Boolean "keep" flag, the second the description, and one extra empty row at the bottom lets
 * the user add a customer by editing it. Unchecking a row only marks its bean in customerDels
 * after a confirmation prompt. Nothing reaches storage until saveList, which removes the marked
 * stored customers and writes all the others.
 */
package zenvirix.gui;

import zenvirix.dao.CustomerBean;
import zenvirix.dao.CustomerFactory;
import zenvirix.util.I18n;

import java.util.ArrayList;
import java.util.logging.Logger;

import javax.swing.JOptionPane;
import javax.swing.table.AbstractTableModel;

/**
 * Modello custom per la Lista Clienti
 *
 */
public final class CustomerListModel extends AbstractTableModel
{
	private static Logger log = Logger.getLogger(CustomerListModel.class.getName());
    /**
     * The Boolean class makes JTable render and edit column 0 as a checkbox, and String gives a
     * plain text cell for column 1.
     */
    Class[] columnClasses;
    String[] columnNames = new String[2];
    int[] preferredWidth = new int[2];
    /**
     * Holds CustomerBean objects, and row index equals list index.
     */
    ArrayList customerList;
    /**
     * Beans marked for deletion, matched with contains and remove, which compare with equals.
     */
    ArrayList customerDels;
//==============================================================================
    public CustomerListModel() throws Exception
    {
        columnClasses = new Class[2];
        columnNames[0] = I18n.s("Ok");
        columnClasses[0] = Boolean.class;
        preferredWidth[0] = 50;
        columnNames[1] = I18n.s("Description");
        columnClasses[1] = String.class;
        preferredWidth[1] = 250;
        // carica i dati
        customerList = CustomerFactory.selectAll();
        customerDels = new ArrayList();
    }
    //==========================================================================
    public String getColumnName(int column) {
        return columnNames[column];
    }
    public int getColumnWidth(int column) {
        return preferredWidth[column];
    }
    public int getColumnCount() {
        return columnNames.length;
    }
    public Class getColumnClass(int column) {
        return columnClasses[column];
    }

    public int getRowCount() {
        // The extra row is the blank entry row, so 3 customers give 4 rows, with row 3 empty.
        return customerList.size() + 1;
    }

    public Object getValueAt(int row, int column)
    {
        if (row >= customerList.size()) {
            return null;
        } else {
            CustomerBean item = (CustomerBean)customerList.get(row);
            switch (column) {
            // A checked box means "keep", and an unchecked one means deletion is pending.
            case 0: return customerDels.contains(item) ? Boolean.FALSE : Boolean.TRUE;
            case 1: return item.getCustomerDesc();
            }
        }
        return null;
    }
    public boolean isCellEditable(int row, int column)
    {
        return true;
    }
    public void setValueAt(Object newValue, int row, int column)
    {
        CustomerBean item;
        // Editing the blank row creates a bean first. With 3 customers, editing row 3 adds a
        // fourth bean at index 3.
        if (row >= customerList.size()) {
            item = new CustomerBean();
            customerList.add(item);
            // After the add the size is 4, so row 4 is reported as inserted. That is the new blank
            // row, because the edited row 3 was already counted.
            fireTableRowsInserted(customerList.size(), customerList.size());
        } else {
            item = (CustomerBean)customerList.get(row);
        }
        switch (column) {
        case 0:
            if ( ! (Boolean)newValue) {
                // JOptionPane.OK_OPTION has the same value as YES_OPTION, so answering Yes marks
                // the bean. No or Cancel leaves it unmarked, and the cell reads back as checked.
                if (JOptionPane.showConfirmDialog(null, I18n.s("Are you sure to delete this item?")) == JOptionPane.OK_OPTION) {
                    // The guard keeps a bean from appearing twice in the deletion list.
                    if ( ! customerDels.contains(item)) {
                        customerDels.add(item);
                    }
                }
            } else {
                // Re-checking the box withdraws a pending deletion.
                if ( customerDels.contains(item)) {
                    customerDels.remove(item);
                }
            }
            break;
        case 1: item.setCustomerDesc((String)newValue);
            break;
        }
    }
    public void saveList() throws Exception
    {
        for (int row = 0; row < customerList.size(); row++) {
            CustomerBean item = (CustomerBean)customerList.get(row);
            if ( customerDels.contains(item)) {
                if (item.getCustomerKey() != null) // only rows already stored
                    CustomerFactory.removeCustomer(item);
            } else {
                // Every unmarked bean is written, whether or not it was edited, including beans
                // added through the blank row. Neither list is cleared afterwards.
                CustomerFactory.writeCustomer(item);
            }
        }
    }
}
