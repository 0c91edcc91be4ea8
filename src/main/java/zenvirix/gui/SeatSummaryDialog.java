/*
 * Modal dialog that lists the open tickets of one seat (ticket_stus 10) and shows the total of the
 * checked ones. Each ticket appears as a pre-checked box followed by an HTML table of its items.
 * load fills seat_ticket_list and ckboxList together, so entry i of one matches entry i of the
 * other. The total, pay, remove and divide actions all walk both lists by that shared index. Pay
 * prints a summary and then pays through SeatSummaryBiz, Remove deletes after a confirmation, and
 * Divide hands the selection to a SeatDivideDialog.
 */
package zenvirix.gui;

import zenvirix.biz.SeatSummaryBiz;
import zenvirix.dao.DbUtils;
import zenvirix.dao.SeatBean;
import zenvirix.dao.TicketBean;
import zenvirix.dao.TicketFactory;
import zenvirix.dao.TicketItemBean;
import zenvirix.util.CentInteger;
import zenvirix.util.GuiUtils;
import zenvirix.util.Helper;
import zenvirix.util.I18n;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;

import org.anon.JRoundButton;

/** Gestione call-center - finestra paga tavolo
 *
 */
public final class SeatSummaryDialog extends JDialog implements ActionListener {
	private static Logger log = Logger.getLogger(SeatSummaryDialog.class.getName());

	JRoundButton jButtonOk, jButtonRemove, jButtonCancel;
	JScrollPane  jScrollPane;
	JLabel       jLabelTop=new JLabel(), jLabelSum=new JLabel();
	JRoundButton jButtonDivide;

	/**
	 * Filled by load, one entry per open ticket, in ticket_key order.
	 */
	ArrayList<TicketBean>  seat_ticket_list=null;  // lista ticket di tavolo, ognuno col proprio checkbox
	/**
	 * Entry i is the checkbox of seat_ticket_list entry i, so the two lists must keep the same
	 * length and order.
	 */
	ArrayList<JCheckBox>   ckboxList=null;
	/**
	 * Seat description from the last load, passed to the printed summary.
	 */
	String tavdesc=null;

	/**
	 * Only hours and minutes go into each checkbox title.
	 */
	private static SimpleDateFormat sdfTimestamp=new SimpleDateFormat("HH:mm");


	/**
	 * Created on the first Divide click and then reused.
	 */
	SeatDivideDialog seatDivideDialog=null;

	/** costruzione
	*/
	public SeatSummaryDialog(JFrame mf) throws Exception {
		// Modal, so setVisible(true) in dialog_seat_da_pagare blocks until the dialog is hidden.
		super(mf,true);
		build();
		setLocationRelativeTo(mf);
	}

	/** costruzione G.U.I.
	 */
	private void build() throws Exception {
		setTitle(I18n.s("Riepilogo tavolo"));

		// Hiding keeps the instance alive, so SeatsPanel can reuse one dialog and reload it for
		// each seat.
		setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE); // DISPOSE_ON_CLOSE, HIDE_ON_CLOSE, JDialog.DO_NOTHING_ON_CLOSE

		getContentPane().setLayout(new BorderLayout());
		add(buildTop(),BorderLayout.NORTH);
		add(buildList(),BorderLayout.CENTER);
		add(buildSum(),BorderLayout.SOUTH);
		add(buildTools(),BorderLayout.EAST);

		// Enter triggers Pay.
		getRootPane().setDefaultButton(jButtonOk);
		// Escape is routed through jButtonCancel.doClick, so it takes the same actionPerformed
		// path as clicking Cancel.
		getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
			KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "escape");
		getRootPane().getActionMap().put("escape", new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				jButtonCancel.doClick();
			}
		});
	}

	/** comandi
	 */
	public JComponent buildTools() throws Exception {
		JPanel toolpan=new JPanel();
		toolpan.setLayout(new BoxLayout(toolpan,BoxLayout.PAGE_AXIS));

		jButtonOk=new JRoundButton(I18n.s("Paga"),null,1);
		jButtonOk.setButColor(ColorHelper.BGDEFAULT);
		jButtonOk.setDefaultCapable(true);
		jButtonOk.addActionListener(this);
		toolpan.add(jButtonOk);
		toolpan.add(new JLabel(" "));

		jButtonDivide=new JRoundButton(I18n.s("Conti divisi"),null,1);
		jButtonDivide.setButColor(ColorHelper.BGGRAY);
		jButtonDivide.addActionListener(this);
		toolpan.add(jButtonDivide);
		toolpan.add(new JLabel(" "));

		jButtonRemove=new JRoundButton(I18n.s("Remove"),null,1);
		jButtonRemove.setButColor(ColorHelper.BGRED);
		jButtonRemove.addActionListener(this);
		toolpan.add(jButtonRemove);
		toolpan.add(new JLabel(" "));

		jButtonCancel=new JRoundButton(I18n.s("Cancel"),null,1);
		jButtonCancel.setButColor(ColorHelper.BGTOOL);
		jButtonCancel.addActionListener(this);
		toolpan.add(jButtonCancel);
		return toolpan;
	}

	/** lista comande
	*/
	public JComponent buildList() throws Exception {
		// Left empty here, because load replaces the viewport view each time a seat is opened.
		jScrollPane=new JScrollPane(); // vedi load
		return jScrollPane;
	}

	/** intestazione generale
	*/
	public JComponent buildTop() throws Exception {
		JPanel toppan=new JPanel();
		toppan.add(jLabelTop);
		return toppan;
	}

	/** totali
	*/
	public JComponent buildSum() throws Exception {
		JPanel sumpan=new JPanel();
		sumpan.add(jLabelSum);
		return sumpan;
	}

	/**
	 * Besides the four buttons, only the ticket checkboxes use this listener, so the final branch
	 * recomputes the total after a box is toggled. If a business call throws, the dialog stays
	 * open and the exception is shown.
	 */
	public void actionPerformed(ActionEvent e) {
		try {
			if ( e.getSource().equals(jButtonCancel) ) {
				setVisible(false);
			} else if ( e.getSource().equals(jButtonOk) ) {
				print_summary_action();
				setVisible(false);
			} else if ( e.getSource().equals(jButtonRemove) ) {
				// YES_OPTION and OK_OPTION are both 0 in Swing, so Yes confirms and No or Cancel
				// leaves everything unchanged.
				if ( JOptionPane.showConfirmDialog(null,I18n.s("Are you sure to delete this item?")) == JOptionPane.OK_OPTION ) {
					remove_summary_action();
					setVisible(false);
			    }
			} else if ( e.getSource().equals(jButtonDivide) ) {
				// Without that registration, Divide only shows an information message.
				if ( Helper.singleton().zenvirixCfg.hasRegistrationFor(2) ) {
					dlg_dei_conti_suddivisi();
				} else {
					JOptionPane.showMessageDialog(null,"Modulo ECAM: funzione limitata o non disponibile","Zenvirix",JOptionPane.INFORMATION_MESSAGE);
				}
			} else {
				somma_ticket_selezionati();
			}
		} catch ( Exception ee ) {
			GuiUtils.showException(this,ee);
		}
	}

	// --------------------------------------------
	// conteggio da pagare, su tavolo
	// --------------------------------------------

	/** visualizza comande da pagare
	*/
	public void dialog_seat_da_pagare(SeatBean sb) throws Exception {
		// If the seat has no open tickets, the method returns without showing anything.
		if ( ! load(sb) ) return;

		pack();
		// After pack the dialog is centred on the screen, overriding the frame-relative placement
		// from the constructor.
		setLocationRelativeTo(null);
		setVisible(true);
	}

	/** carica comande di tavolo, come checkbox
	 *  @return true se ok, false altrimenti
	 */
	private boolean load(SeatBean sb) throws Exception {
		tavdesc=sb.getSeatDesc();

		jLabelTop.setText("<html><b>Pagamento tavolo "+sb.getSeatDesc()+"</b>");

		// The seat description is quoted through DbUtils before it goes into the SQL text.
		seat_ticket_list=TicketFactory.selectTicketList("select * from ticket where ticket_stus=10"+
				" and t_seat="+DbUtils.quoteSql(sb.getSeatDesc())+
				" order by ticket_key");
		if ( seat_ticket_list.size() <= 0 ) {
			return false;
		}

		// A new list is built on each load; the old checkboxes go away when the viewport view is
		// replaced below.
		ckboxList=new ArrayList<JCheckBox>();

		final JPanel listpan=new JPanel();
		listpan.setLayout(new BoxLayout(listpan,BoxLayout.PAGE_AXIS));

		int itk=0;
		for ( TicketBean lpo : seat_ticket_list ) {

			JPanel lpop=new JPanel();  // lista ticket+item
			lpop.setLayout(new BoxLayout(lpop,BoxLayout.PAGE_AXIS));
			listpan.add(lpop);

			// The spacer goes above every ticket after the first.
			if ( itk > 0 ) {
				// separatore tra ticket (non tra item!)
				lpop.add(new JLabel("<html><br/>"));
			}

			// checkbox con titolo (orario e numero comanda)
			String checkhtml="<html><h2>"+sdfTimestamp.format(lpo.getCreationDate())+" (#"+lpo.getTicketKey()+")</h2>";
			// Every ticket starts checked, so the first total covers the whole seat.
			JCheckBox cb=new JCheckBox(checkhtml,true);
			cb.addActionListener(this);
			ckboxList.add(cb);
			lpop.add(cb);

			// ITEM
			StringBuffer html=new StringBuffer("<html><table>");
			for ( TicketItemBean itemb : TicketFactory.selectTicketItem_by_key(lpo.getTicketKey()) ) {

				html.append("<tr>");
				html.append("<td>");
				html.append(itemb.getItemQt()+"");
				html.append("</td>");

				html.append("<td>");
				html.append(itemb.getItemArtDesc()+"");
				if ( itemb.getModifierDesc() != null ) {
					html.append(", "+itemb.getModifierDesc());
				}
				html.append("</td>");

				// prezzo unitario al netto dello sconto
				int prz=(itemb.getItemQt()*itemb.getsold_price()-itemb.getItemDiscount())/itemb.getItemQt();

				// Shows the net unit price, in integer cents. For example, qty 3, price 250 and
				// discount 60 give (750-60)/3 = 230; a discount of 50 gives 700/3 = 233,
				// truncated.
				html.append("<td>");
				html.append("x "+Helper.singleton().zenvirixCfg.getRegProperty("party.currency")+" "+ CentInteger.toString(prz,true));
				html.append("</td>");

				html.append("</tr>");
			}
			html.append("</table>");
			lpop.add(new JLabel(html.toString()));

			itk++;
		}
		// The preferred size is fixed at 340x540, whatever the number of tickets.
		jScrollPane.setViewportView(listpan);
		jScrollPane.setPreferredSize(new Dimension(340,540));

		// Sets the sum label for the freshly checked list.
		somma_ticket_selezionati(); // somma delle comande marcate

		return true;
	}

	/** conta somma delle comande marcate
	*/
	private void somma_ticket_selezionati() throws Exception {
		// Adds amount minus discount for each checked ticket. For example, 1500 plus 800 with a
		// 100 discount gives 2200 cents.
		int centesimi=0;
		// Before the first load ckboxList is null, so the label shows a total of zero.
		if ( ckboxList != null ) {
			for ( int i=0; i<seat_ticket_list.size(); i++ ) {
				JCheckBox cb=ckboxList.get(i);
				if ( cb.isSelected() ) {
					TicketBean ti=seat_ticket_list.get(i);
					centesimi+=ti.getTicketAmount()-ti.getTicketDiscount();
				}
			}
		}
		jLabelSum.setText("<html><h2>Totale "+Helper.singleton().zenvirixCfg.getRegProperty("party.currency")+" "+CentInteger.toString(centesimi,true)+"</h2>");

	}

	/** dlg conti suddivisi
	*/
	private void dlg_dei_conti_suddivisi() throws Exception {
		// Nothing happens until a seat has been loaded.
		if ( ckboxList == null ) return;

		ArrayList<TicketBean> selpen=new ArrayList<TicketBean>();
		for ( int i=0; i<seat_ticket_list.size(); i++ ) {
			JCheckBox cb=ckboxList.get(i);
			if ( cb.isSelected() ) {
				selpen.add(seat_ticket_list.get(i));
			}
		}
		if ( selpen.size() <= 0 ) {
			JOptionPane.showMessageDialog(this,I18n.s("Seleziona almeno una comanda (aperta)"),I18n.s("Paga"),JOptionPane.INFORMATION_MESSAGE);
			return;
		}

		// One divide dialog is kept and refilled with each new selection.
		if ( seatDivideDialog == null ) {
			seatDivideDialog=new SeatDivideDialog(this);
		}
		seatDivideDialog.dialog_divide(selpen);
	}

	/** in actionPerformed di jButtonOk
	 *  stampa riepilogo e pagamento delle comande selezionate
	*/
	private void print_summary_action() throws Exception {
		// The summary is printed before payment, so a failing print throws before pay_tickets
		// runs.
		ArrayList<TicketBean> selpen=new ArrayList<TicketBean>();
		for ( int i=0; i<seat_ticket_list.size(); i++ ) {
			JCheckBox cb=ckboxList.get(i);
			if ( cb.isSelected() ) {
				selpen.add(seat_ticket_list.get(i));
			}
		}
		SeatSummaryBiz.print_summary(tavdesc,selpen);
		SeatSummaryBiz.pay_tickets(selpen);
	}

	/** in actionPerformed di jButtonRemove
	 *  cancellazione delle comande selezionate
	 */
	private void remove_summary_action() throws Exception {
		// Only the checked tickets are passed to delete_tickets; unchecked ones stay open.
		ArrayList<TicketBean> selpen=new ArrayList<TicketBean>();
		for ( int i=0; i<seat_ticket_list.size(); i++ ) {
			JCheckBox cb=ckboxList.get(i);
			if ( cb.isSelected() ) {
				selpen.add(seat_ticket_list.get(i));
			}
		}
		SeatSummaryBiz.delete_tickets(selpen);
	}

}
