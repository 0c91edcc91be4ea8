/*
 * Table model that edits seats in memory. All seats are read once at construction, one extra blank
 * row at the end lets the user add a seat, and unchecking a seat's box marks it for deletion.
 * Nothing is stored until saveList, which removes the marked seats and writes all the others.
 */
package zenvirix.gui;

import zenvirix.dao.SeatBean;
import zenvirix.dao.SeatFactory;
import zenvirix.util.I18n;

import java.util.ArrayList;
import java.util.logging.Logger;

import javax.swing.JOptionPane;
import javax.swing.table.AbstractTableModel;

public final class SeatListModel extends AbstractTableModel
{
	private static Logger log = Logger.getLogger(SeatListModel.class.getName());

	Class columnClasses[];
	String columnNames[];
	int preferredWidth[];

	/**
	 * Holds the loaded seats plus any seats added through the blank row, and table rows map to it
	 * by index.
	 */
	ArrayList seatList;
	ArrayList seatDels; // tabella delle cancellazioni

	public SeatListModel() throws Exception
	{
		super();

		columnNames = new String[2];
		columnClasses = new Class[2];
		preferredWidth = new int[2];

		columnNames[0] = I18n.s("Ok");
		columnClasses[0] = Boolean.class;
		preferredWidth[0] = 50;
		columnNames[1] = I18n.s("Description");
		columnClasses[1] = String.class;
		preferredWidth[1] = 250;

		seatList = SeatFactory.selectAll();
		seatDels = new ArrayList();
	}

	@Override
	public String getColumnName(int col) {
		return columnNames[col];
	}

	public int getColumnWidth(int col) {
		return preferredWidth[col];
	}

	public int getColumnCount() {
		return columnNames.length;
	}

	@Override
	public Class getColumnClass(int c) {
		return columnClasses[c];
	}

	/**
	 * There is one more row than there are seats, because the last row is the blank entry row.
	 */
	public int getRowCount() {
		return seatList.size()+1;
	}

	public Object getValueAt(int row, int col)
	{
		if(row>=seatList.size()) // ultima riga, per aggiungere nuovo posto
		{
			return null;
		}

		SeatBean seatBean = (SeatBean )seatList.get(row);

		// column
		switch(col)
		{
			case 0: // Ok
				// A checked box means the seat is kept, so a seat marked for deletion shows
				// unchecked.
				if(seatDels.contains(seatBean))
					return Boolean.FALSE;
				return Boolean.TRUE;
			case 1: // nome
				return seatBean.getSeatDesc();
			default:
				return null;
		}
	}

	@Override
	public boolean isCellEditable(int row, int col) {
		// Every cell is editable, including both cells of the blank row.
		return true;
	}

	public void setValueAt(Object value, int row, int col)
	{
		SeatBean seatBean;
		if(row>=seatList.size()) // nuovo
		{
			seatBean = new SeatBean();
			seatList.add(seatBean);
			// Editing the blank row first appends a new seat. With 3 seats, an edit in row 3
			// creates the fourth seat, and a new blank row appears as row 4.
			fireTableRowsInserted(seatList.size(), seatList.size());
		}
		else
			seatBean = (SeatBean )seatList.get(row);

		// column
		switch(col)
		{
			case 0: // Elimina
				{
					if(!((Boolean )value).booleanValue())
					{
						// OK_OPTION equals YES_OPTION, so only Yes marks the seat, while No,
						// Cancel or closing the prompt keep it.
						if(javax.swing.JOptionPane.showConfirmDialog( null, I18n.s("Are you sure to delete this item?") ) == JOptionPane.OK_OPTION)
						{
							if(!seatDels.contains(seatBean)) // non gia' cancellato
								seatDels.add(seatBean);
						}
					}
					else
					{
						// Ticking the box again unmarks the seat without any prompt.
						if(seatDels.contains(seatBean)) // togliere dalla lista
							seatDels.remove(seatBean);
					}
				}
				break;
			case 1: // nome
				seatBean.setSeatDesc((String )value);
				break;
		}
	}

	public void saveList() throws Exception
	{
		for(int i=0; i<seatList.size(); i++)
		{
			SeatBean seatBean = (SeatBean )seatList.get(i);

			// Marked seats without a key were never stored and are skipped, and every unmarked
			// seat is written whether or not it changed.
			if(seatDels.contains(seatBean))  // da cancellare
			{
				if(seatBean.getSeatKey()!=null)
					SeatFactory.removeSeat(seatBean);
			}
			else
				SeatFactory.writeSeat(seatBean);
		}
	}

}
