/*
 * Table model for the SMS wall that lists smswall rows as id, two checkbox columns derived from
 * the row state, and the message text. Ticking or clearing a checkbox, or editing the text,
 * changes the bean and writes it to the database at once; if the write fails, the bean gets its
 * old values back. The onlyToBeValidated flag, set by the owning panel, picks which states
 * updateList loads. Any database-wall message from the shared receiver triggers a full reload on
 * the event thread.
 */
package zenvirix.gui;

import zenvirix.dao.SmsBean;
import zenvirix.dao.SmsFactory;
import zenvirix.msg.MessageListener;
import zenvirix.msg.Sender;
import zenvirix.util.Helper;
import zenvirix.util.I18n;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;

public final class SmswallListModel extends AbstractTableModel implements MessageListener {

	private static Logger log = Logger.getLogger(SmswallListModel.class.getName());

	// -----------------------------------------------------

	Class[] columnClasses;
	/**
	 * columnNames, preferredWidth and columnClasses are parallel arrays indexed by column, four
	 * entries each.
	 */
	String[] columnNames;
	int[] preferredWidth;

	/**
	 * List of SmsBean rows that updateList replaces whole; getRowCount depends on it being set
	 * before the table asks.
	 */
	ArrayList smsList;
	
	/**
	 * true loads only STATE_TOBEVALIDATED rows; false also loads censored and shown rows.
	 */
	boolean onlyToBeValidated = true; 

	// -----------------------------------------------------

	/**
	 * ctor
	 * @throws Exception 
	 */
	public SmswallListModel() throws Exception {
		columnNames = new String[4];
		preferredWidth = new int[4];
		columnClasses = new Class[4];

		columnNames[0]=I18n.s("Id"); columnClasses[0]=Integer.class; preferredWidth[0]=30;
		columnNames[1]=I18n.s("Wall"); columnClasses[1]=Boolean.class; preferredWidth[1]=30;
		columnNames[2]=I18n.s("Censored"); columnClasses[2]=Boolean.class; preferredWidth[2]=30;
		columnNames[3]=I18n.s("Message"); columnClasses[3]=String.class; preferredWidth[3]=250;		

		// The list is loaded before listener registration, so the model already has rows when the
		// first reload message arrives.
		updateList();
		
		// listen SMS arrivals
		Helper.singleton().receiver.addListener(Sender.TYPE_DBSMSWALL, this);
	}

	public String getColumnName(int col) {
		return columnNames[col];
	}
	public int getColumnWidth(int col) {
		return preferredWidth[col];
	}	
	public int getColumnCount() {
		return columnNames.length;
	}

	public Class getColumnClass(int col) {
		return columnClasses[col];
	}

	public int getRowCount() {
		return smsList.size();
	}

	public Object getValueAt(int row, int col) {
		SmsBean sms = (SmsBean)smsList.get(row);
		switch (col) {
			case 0 : 
				return sms.getSmsKey();
			case 1 :
				// Wall and Censored both come from the single state value, so at most one of them
				// is true, and a row still to be validated shows both false.
				return SmsBean.STATE_TOSHOW.equals(sms.getSmsState())?Boolean.TRUE:Boolean.FALSE;
			case 2 :
				return SmsBean.STATE_CENSORED.equals(sms.getSmsState())?Boolean.TRUE:Boolean.FALSE;
			case 3 : 
				return sms.getSmsOutbox();
		}
		return null;		
	}

	public boolean isCellEditable(int row, int col) {
		// Every column except the id can be edited.
		return col>0;
	}

	public void setValueAt(Object value, int row, int col) {
		SmsBean sms = (SmsBean)smsList.get(row);
		Integer oldState = sms.getSmsState();
		String oldOutbox = sms.getSmsOutbox();
		// All three old values are kept so the catch below can restore the bean as it was.
		Timestamp oldToshow = sms.getToshowDate();

		// decide the new state
		switch (col)
		{
		// Clearing either box returns the row to STATE_TOBEVALIDATED; ticking Wall on a censored
		// row sets TOSHOW, so its Censored box reads false afterwards.
		case 1:
			if ((Boolean)value)
				sms.setSmsState(SmsBean.STATE_TOSHOW);
			else
				sms.setSmsState(SmsBean.STATE_TOBEVALIDATED);
			break;
		case 2:
			if ((Boolean)value)
				sms.setSmsState(SmsBean.STATE_CENSORED);
			else
				sms.setSmsState(SmsBean.STATE_TOBEVALIDATED);
			break;
		case 3:
			sms.setSmsOutbox((String)value);
			break;
		}
				
		// The bean is changed before the write; on failure the error is only logged and the bean
		// gets its old values back, so the table keeps showing what the database holds.
		try {
			SmsFactory.writeSms(sms);
		} catch (Exception e) {
			log.log(Level.SEVERE, "failure", e);
			sms.setSmsState(oldState);
			sms.setSmsOutbox(oldOutbox);
			sms.setToshowDate(oldToshow);
		}
	}

	// -----------------------------------------------------

	void updateList() throws Exception {
		// When onlyToBeValidated is true, the query is "select * from smswall where sms_state in
		// (<TOBEVALIDATED>) order by sms_key"; otherwise the list holds three states.
		String queryStr = "select * from smswall where sms_state in (";
		if (onlyToBeValidated)
			queryStr += (""+SmsBean.STATE_TOBEVALIDATED);
		else
			queryStr += ""+SmsBean.STATE_CENSORED+","+SmsBean.STATE_TOSHOW+","+SmsBean.STATE_TOBEVALIDATED;
		queryStr += ") order by sms_key";
		// reload the rows
		smsList = SmsFactory.selectSms(queryStr);
		fireTableDataChanged();
	}

	// -----------------------------------------------------
	
	public void manageMessage(final byte tag, final String key, final String val) {
		log.fine("SmswallListModel.manageMessage");
        // The tag, key and value are ignored; any message posts a full reload to the event thread,
        // so smsList is replaced and the table notified there.
        SwingUtilities.invokeLater( new Runnable() {
			public void run() {
				try {
					updateList();
				} catch (Exception e) {
					log.log(Level.SEVERE, "failure", e);
				}
			}
		});
	}

	// -----------------------------------------------------

}
