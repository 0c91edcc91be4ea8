/*
 * Shows one ticket as a bordered panel, with a row of action buttons and a seat selector above a
 * table of its items, discount and total. The constructor loads the ticket by key first, because
 * the title, the button visibility and the table all read that loaded ticketBean. Each button
 * calls a TicketHelper operation on the ticket's key and then asks the owning CashingDialogSwing
 * to re-query and reload. Edit hides the dialog instead, and a seat change only updates the seat.
 * Any failure in an action is reported through GuiUtils.showException.
 */
package zenvirix.gui;

import zenvirix.biz.TicketHelper;
import zenvirix.dao.TicketBean;
import zenvirix.dao.TicketFactory;
import zenvirix.dao.TicketItemBean;
import zenvirix.util.CentInteger;
import zenvirix.util.GuiUtils;
import zenvirix.util.Helper;
import zenvirix.util.I18n;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.logging.Logger;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.border.LineBorder;
import javax.swing.border.TitledBorder;

/**
 * pannello rappresentante uno scontrino
 * CashingDialogSwing usa questo componente per visualizzare il risultato della ricerca
 * 
 */
public final class CashingResultPanel
	extends JPanel
	implements ActionListener
{
	private static Logger log = Logger.getLogger(CashingResultPanel.class.getName());

	/**
	 * Shared formatter for the title's time part: hour and minute, then day and full month name
	 * (for example "14:05 - 3 March", with the month name in the default locale).
	 */
	private static SimpleDateFormat sdfTimestamp = new SimpleDateFormat("HH:mm - dd MMMM");

	/**
	 * Loaded once in the constructor; button visibility and table rows reflect this snapshot, and
	 * every action uses only its key.
	 */
	TicketBean ticketBean;
	/**
	 * Owner dialog; it is told to re-query after delete, pay, pay later and reprint, and is hidden
	 * after Edit.
	 */
	CashingDialogSwing cashingDialog;
	JButton jButtonDelete;
	JButton jButtonPayNow;
	JButton jButtonPayLater;
	JButton jButtonReprint;
	JButton jButtonReload;
	JComboBox jComboSeat;


	public
	CashingResultPanel(int ticketKey, CashingDialogSwing cashingDialog)
		throws Exception
	{
		super(new BorderLayout());
		this.cashingDialog=cashingDialog;

		// Must run before buildNorth and buildCenter, since both read ticketBean.
		ticketBean = TicketFactory.selectTicket_by_key(ticketKey);

		StringBuffer text = null;
		
		String temp = null;

		text = new StringBuffer();
		text.append("#" + ticketBean.getTicketKey() + " > " + sdfTimestamp.format(ticketBean.getCreationDate()));
		
		// stato 10: scontrino ancora da incassare
		if( ticketBean.getTicketStus().equals(TicketBean.STUS_TOPAY) )
			text.append(" (da incassare)");

	
		// The separator is always appended, even when every optional field below is null, so a
		// title can end in " - ".
		text.append(" - ");

		// Each non-null field is appended with its own leading space, so seat "T4" and waiter "W1"
		// give "... -  T4 W1" (two spaces after the dash).
		temp = ticketBean.getTSeat(); if( temp != null ) text.append(" " + temp);
		temp = ticketBean.getTWaiter(); if( temp != null ) text.append(" " + temp);
		temp = ticketBean.getTCustomer(); if( temp != null ) text.append(" " + temp);
		temp = ticketBean.getTUser(); if( temp != null ) text.append(" " + temp);
		temp = ticketBean.getTHostName(); if( temp != null ) text.append(" " + temp);
		setBorder(new TitledBorder(new LineBorder(Color.BLACK),text.toString()));

		add(buildNorth(), BorderLayout.NORTH);
		add(buildCenter(), BorderLayout.CENTER);

	}


	private JPanel
	buildNorth()
		throws	Exception
	{
		JPanel rc = new JPanel();

		jButtonReprint = new JButton(I18n.s("Print"));
		jButtonReprint.addActionListener(this);
		rc.add(jButtonReprint);

		jButtonDelete = new JButton(I18n.s("Delete"));
		jButtonDelete.addActionListener(this);
		rc.add(jButtonDelete);

		jButtonPayNow = new JButton(I18n.s("Paga subito"));
		jButtonPayNow.addActionListener(this);
		rc.add(jButtonPayNow);
		// Pay now is shown only when the ticket.payment.now property is registered and the ticket
		// is still to be paid.
		jButtonPayNow.setVisible( 
			zenvirix.util.Helper.singleton().zenvirixCfg.isRegProperty("ticket.payment.now")
			&&
			ticketBean.getTicketStus().equals(TicketBean.STUS_TOPAY) 
		);

		jButtonPayLater = new JButton(I18n.s("Paga dopo"));
		jButtonPayLater.addActionListener(this);
		rc.add(jButtonPayLater);
		// Pay later is the mirror case: it is shown only when ticket.payment.later is registered
		// and the ticket is already paid.
		jButtonPayLater.setVisible( 
			zenvirix.util.Helper.singleton().zenvirixCfg.isRegProperty("ticket.payment.later")
			&&
			ticketBean.getTicketStus().equals(TicketBean.STUS_PAID) 
		);

		jButtonReload = new JButton(I18n.s("Edit"));
		jButtonReload.addActionListener(this);
		rc.add(jButtonReload);

		rc.add(new JLabel(I18n.s("Seat")));
		jComboSeat = new JComboBox(new CWSComboBoxListModel(CWSComboBoxListModel.TYPE_SEATS));
		// Preselects the ticket's current seat by matching its description in the seat model.
		jComboSeat.setSelectedIndex(((CWSComboBoxListModel)jComboSeat.getModel()).select_idx_by_desc(ticketBean.getTSeat()));
		// The listener is added after the initial selection, so preselecting the seat does not
		// trigger change_ticket_seat.
		jComboSeat.addActionListener(this);
		rc.add(jComboSeat);

		return rc;
	}

	private JScrollPane buildCenter()
		throws	Exception
	{
		ArrayList alTiBn = null;
		int idx = 0;
		Object[][] data = null;
		// Quantity, description and amount columns; the names never show because the header is
		// removed below.
		String[] columnNames = {"q","d","e"};
		int totIdx = 0;

		alTiBn = TicketFactory.selectTicketItem_by_key(ticketBean.getTicketKey());
		// Row count is the items plus an optional discount row plus the total row: 3 items with a
		// nonzero discount give 5 rows, and without a discount give 4.
		totIdx = alTiBn.size();
		if( ticketBean.getTicketDiscount().intValue() != 0 )
			totIdx++;
		totIdx++;

		data = new Object[totIdx][3];
		// idx advances once per item, so after the loop it points at the first free row for the
		// discount or total.
		for( Iterator it=alTiBn.iterator(); it.hasNext(); idx++ ) {
			TicketItemBean ti = (TicketItemBean)it.next();
			data[idx][0] = ti.getItemQt();
			data[idx][1] = ti.getItemArtDesc();
			data[idx][2] = CentInteger.toString(ti.getsold_price());
		}
		
		if( ticketBean.getTicketDiscount().intValue() != 0 ) {
			data[idx][0] = "--";
			data[idx][1] = I18n.s("Discount");
			data[idx][2] = CentInteger.toString(ticketBean.getTicketDiscount());
			idx++;
		}

		data[idx][0] = "**";
		data[idx][1] = I18n.s("Total");
		// The total is amount minus discount in cents: 1250 and 150 give 1100, formatted by
		// CentInteger.
		data[idx][2] = CentInteger.toString(ticketBean.getTicketAmount() -ticketBean.getTicketDiscount());

		JTable jTable = new JTable(data,columnNames);
		jTable.setTableHeader(null);

		return new JScrollPane(jTable);
	}

	public void
	actionPerformed(ActionEvent e)
	{
		try
		{
			if( e.getSource().equals(jButtonDelete) )
			{
				// Only YES deletes; NO, CANCEL or closing the confirmation leaves the ticket
				// untouched.
				int rc = JOptionPane.showConfirmDialog(this,I18n.s("Are you sure?"));
				if( rc == JOptionPane.YES_OPTION )
				{
					TicketHelper.delete_ticket(null,ticketBean.getTicketKey());
					cashingDialog.query_and_reload();
				}				
			}
			else
			if( e.getSource().equals(jButtonPayNow) )
			{
				{
					// Pays at once with no confirmation, then refreshes the result list.
					TicketHelper.pay_ticket(ticketBean.getTicketKey());
					cashingDialog.query_and_reload();
				}				
			}
			else
			if( e.getSource().equals(jButtonPayLater) )
			{
				{
					TicketHelper.paylater_ticket(ticketBean.getTicketKey());
					cashingDialog.query_and_reload();
				}				
			}
			else
			if( e.getSource().equals(jButtonReprint) )
			{
				TicketHelper.reprint_ticket(null,ticketBean.getTicketKey(),0);
				cashingDialog.query_and_reload();
			}
			else
			if( e.getSource().equals(jButtonReload) )
			{
				String s = I18n.s("Elimino lo scontrino originale e ne genero una copia (mantenendo data/ora)?");
				int rc = JOptionPane.showConfirmDialog(this,s);
				if( rc == JOptionPane.YES_OPTION )
				{
					// After confirmation, the ticket is reloaded into a copy and the original is
					// deleted, then the cashing dialog is hidden rather than refreshed.
					TicketHelper.ticket_reload_and_delete(ticketBean.getTicketKey());
					cashingDialog.setVisible(false);
				}				
			}
			else
			if( e.getSource().equals(jComboSeat) )
			{
				// JComboBox fires "comboBoxChanged" on a selection change; other commands are
				// ignored. The selected item is turned into text with +"" before it is stored as
				// the seat.
				if( "comboBoxChanged".equals(e.getActionCommand()) )
					TicketHelper.change_ticket_seat(ticketBean.getTicketKey(),jComboSeat.getSelectedItem()+"");
			}
		}
		catch(Throwable t)
		{
			// Catches any Throwable, errors included, so a failed action only shows a message and
			// leaves the panel as it was.
			GuiUtils.showException(this,t);
		}
	}


}
