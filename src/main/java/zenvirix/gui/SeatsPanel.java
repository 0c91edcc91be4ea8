/*
 * Panel with one round button per seat from GenCache, coloured by the state of that seat's
 * tickets. A toolbar opens the seats dialog, rebuilds the panel and toggles the display of
 * recently paid seats. The constructor builds the UI and registers for three message types, and
 * manageMessage queues either a rebuild or a recolour on the Swing thread. ricolora_bottoni_tavoli
 * maps seat descriptions to an item area that picks the colour; only seats with open tickets stay
 * enabled. Clicking a seat opens a single, reused SeatSummaryDialog for it, and butseatMap links
 * each button to its seat.
 */
package zenvirix.gui;

import zenvirix.dao.DbSelect;
import zenvirix.dao.GenCache;
import zenvirix.dao.RegistryBean;
import zenvirix.dao.RegistryFactory;
import zenvirix.dao.SeatBean;
import zenvirix.msg.MessageListener;
import zenvirix.msg.Sender;
import zenvirix.util.GuiUtils;
import zenvirix.util.Helper;
import zenvirix.util.I18n;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JViewport;
import javax.swing.SwingUtilities;

import org.anon.JRoundButton;
import org.anon.WrapLayout;

/** Gestione call-center
 *
 */
public class SeatsPanel extends JPanel implements ActionListener, MessageListener {
	private static Logger log = Logger.getLogger(SeatsPanel.class.getName());

	/**
	 * Read from a per-host registry key in buildTools, flipped by the checkbox, and used when
	 * recolouring.
	 */
	public boolean show_stus_paid=false;  // mantengo su db la scelta dell'utente

	/**
	 * Minute window used both in the paid-seat query and in the checkbox label.
	 */
	private static int SHOW_LAST_PAID_MIN=15;

	private JPanel      jPanel_seats=null;
	private JScrollPane jScrollPane=null;

	/**
	 * Rebuilt on every buildSeats call and read when recolouring and on clicks.
	 */
	HashMap<JRoundButton,SeatBean> butseatMap=new HashMap<JRoundButton,SeatBean>();

	SeatSummaryDialog seatSummaryDialog=null;



	public SeatsPanel() throws Exception {
		build();
		// Ticket insertions, ticket updates and seat changes all arrive at manageMessage.
		Helper.singleton().receiver.addListener(Sender.TYPE_DBTICKET_NEW,this);
		Helper.singleton().receiver.addListener(Sender.TYPE_DBTICKET_UPD,this);
		Helper.singleton().receiver.addListener(Sender.TYPE_DBSEAT,this);
	}

	/**
	 * Called again by refreshPanel after removeAll, so it must work on an already built panel.
	 */
	private void build() throws Exception {

		setLayout(new BorderLayout());
		add(buildTools(),BorderLayout.NORTH);
		add(buildSeats(),BorderLayout.CENTER);
	}

	/** refresh intero pannello
	 */
	public void refreshPanel() {
		try {
			log.info("SeatsPanel.refreshPanel");
			// The seat panel and scroll pane survive this, because buildSeats only empties them
			// once they exist.
			removeAll();
			build();
			revalidate();
		} catch (Exception e) {
            log.log(Level.SEVERE,"failure",e);
		}
	}

	/** comandi
	 */
	public JComponent buildTools() throws Exception {
		JPanel toolpan=new JPanel();
		WrapLayout wrl=new WrapLayout(0,4,5);
		toolpan.setLayout(wrl);

		JRoundButton jButton=new JRoundButton(I18n.s("tavoli"),null,2);
		jButton.setButColor(ColorHelper.BGTOOL);
		jButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				MainFrame.the().showSeatsDialog();
			}
		});
		toolpan.add(jButton);

		jButton=new JRoundButton(I18n.s("refresh"),null,2);
		jButton.setButColor(ColorHelper.BGTOOL);
		jButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				refreshPanel();
			}
		});
		toolpan.add(jButton);

		// mostra tavoli pagati recenti
		String regkey="seats.showpaid."+Helper.singleton().zenvirixCfg.getHostName()+".onoff";
		// The key includes the host name, so each workstation keeps its own choice.
		this.show_stus_paid=Helper.singleton().zenvirixCfg.isRegProperty(regkey);
		JCheckBox jcb2=new JCheckBox("mostra anche i pagati (ultimi "+SHOW_LAST_PAID_MIN+" minuti)",this.show_stus_paid);
		jcb2.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The field is flipped rather than read from the box, and then saved as "on" or
				// "off". The buttons are recoloured even if the registry write fails, since that
				// failure is only logged.
				show_stus_paid=!show_stus_paid;
				try {
					String regkey="seats.showpaid."+Helper.singleton().zenvirixCfg.getHostName()+".onoff";
					RegistryBean regb=Helper.singleton().zenvirixCfg.getRegBeanXorNew(regkey);
					if ( show_stus_paid ) {
						regb.setRegValue("on");
					} else {
						regb.setRegValue("off");
					}
					RegistryFactory.writeRegistry(regb);
				} catch ( Exception ee ) {
					log.log(Level.SEVERE,"failure",ee);
				}
				ricolora_bottoni_tavoli();
			}
		});
		toolpan.add(jcb2);

		return toolpan;

	}

	/** lista tavoli
	 */
	public JComponent buildSeats() throws Exception {
		// The first call creates the panel and scroll pane; later calls reuse them and only remove
		// the old buttons.
		if ( jPanel_seats == null ) {
			jPanel_seats=new JPanel();
			jPanel_seats.setLayout(new WrapLayout());
			jScrollPane=new JScrollPane(jPanel_seats);
			// Sizing the view to the viewport makes WrapLayout wrap the buttons at the visible
			// width.
			jScrollPane.addComponentListener(new ComponentAdapter() {
				public void componentResized(ComponentEvent evt) {
					JViewport viewPort = ((JScrollPane)evt.getComponent()).getViewport();
					Dimension size = viewPort.getSize();
					viewPort.getView().setSize(size);
				}
			});
		} else {
			jPanel_seats.removeAll();
		}

		Integer s[]=GenCache.singleton().seatKeys();
		// Cleared so that buttons from an earlier build no longer map to seats.
		butseatMap.clear();
		for ( int i=0; i<s.length; i++ ) {
			SeatBean sb=GenCache.singleton().seatData(s[i]);

			JRoundButton jb=new JRoundButton(sb.getSeatDesc(),null,1);
			jb.addActionListener(this);
			jPanel_seats.add(jb);
			butseatMap.put(jb,sb);
		}

		ricolora_bottoni_tavoli();

		return jScrollPane;
	}

	private void ricolora_bottoni_tavoli() {
		try {
			log.info("ricolora_bottoni_tavoli show_stus_paid="+show_stus_paid);
			HashMap<String,Integer> tavole_da_pagare=tavole_da_pagare();
			HashMap<String,Integer> tavpag_areaid;
			tavpag_areaid=(show_stus_paid ? tavole_ultime_pagate() : new HashMap<String,Integer>());

			// Buttons whose seat key is missing from the current key list keep their old colour
			// and state.
			Integer s[]=GenCache.singleton().seatKeys();  //  tavoli abilitati
			for ( JRoundButton jb : butseatMap.keySet() ) {
				SeatBean sb=butseatMap.get(jb);
				if ( in_seat_array(s,sb.getSeatKey()) == null ) continue;

				// A seat with an open ticket takes its area colour and is enabled. Otherwise it
				// takes the paid-area colour, or light grey if it has none, and is disabled.
				Integer da_pagare=tavole_da_pagare.get(sb.getSeatDesc());
				if ( da_pagare == null ) {
					Integer area_pagato=tavpag_areaid.get(sb.getSeatDesc());
					if ( area_pagato == null ) {
						jb.setButColor(ColorHelper.BGLIGHTGRAY);
					} else {
						jb.setButColor(ColorHelper.getBgColor(area_pagato.intValue()));
					}
					jb.setEnabled(false);
				} else {
					jb.setButColor(ColorHelper.getBgColor(da_pagare.intValue()));
					jb.setEnabled(true);
				}
			}
		} catch ( Exception ee ) {
            log.log(Level.SEVERE,"failure",ee);
		}
	}

	/** è nella lista? ritorna chiave se sì
	 */
	private Integer in_seat_array(Integer s[],Integer key) {
		// Linear search by equals, returning the array's own element or null.
		for ( int i=0; i<s.length; i++ ) {
			if ( s[i].equals(key) ) return s[i];
		}
		return null;
	}


	/** aprire riepilogo, con pagamento e stampa ricevuta
	*/
	public void actionPerformed(ActionEvent e) {
		try {
			SeatBean sb=butseatMap.get(e.getSource());
			if ( butseatMap != null ) {
				// Created once and reused for every seat click.
				if ( seatSummaryDialog == null )
					seatSummaryDialog=new SeatSummaryDialog(MainFrame.the());
				seatSummaryDialog.dialog_seat_da_pagare(sb);
			}
		} catch ( Exception ee ) {
			GuiUtils.showException(this,ee);
		}
	}

	public void manageMessage(byte msgtype, String title, String text) {
		// Each queued task reads its own message type on the Swing thread. Type 5 rebuilds the
		// whole panel, and any other type only recolours the buttons.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				if ( msgtype == Sender.TYPE_DBSEAT ) {
						refreshPanel();
				} else
					ricolora_bottoni_tavoli();
			}
		});
	}

	// ---------------------------------------------------
	// database
	// ---------------------------------------------------


	/** recupera mappa "tavolo"->"area" da pagare (automaticamente prende area minore)
	 */
	private HashMap<String,Integer> tavole_da_pagare() throws Exception {
		// Joins each open ticket (status 10) to its items, skipping tickets with an empty or null
		// seat.
		String query="select * from ticket,ticketitem where ticket_key=item_ticket and ticket_stus=10";
		query+=" and t_seat is not null and t_seat<>''";
		query+=" order by creation_date desc,item_area";
		DbSelect dbselect=new DbSelect(query);
		HashMap<String,Integer> ta=new HashMap<String,Integer>();
		while ( dbselect.rs.next() ) {
			String ts=dbselect.rs.getString("t_seat");
			int   area=dbselect.rs.getInt("item_area");
			// Only the first row per seat is kept. The rows are ordered newest ticket first, then
			// by item_area, so a seat gets the lowest area of its most recent open ticket. For
			// example, a newer ticket with areas 3 and 1 plus an older one with area 0 gives 1.
			if ( ta.get(ts) == null ) ta.put(ts,area);
		}
		dbselect.close();
		return ta;
	}

	/** recupera mappa "tavolo"->"area" pagati di recente (attualmente ultimi X minuti)
	 */
	private HashMap<String,Integer> tavole_ultime_pagate() throws Exception {
		// Same mapping as tavole_da_pagare, but for tickets with status 20.
		String query="select * from ticket,ticketitem where ticket_key=item_ticket and ticket_stus=20";
		query+=" and t_seat is not null and t_seat<>''";
		query+=" and creation_date > '2000-01-01 00:00:00' ";
		// The window is measured in minutes from the ticket's creation_date up to now.
		query+=" and datediff('mi',creation_date,now())<"+SHOW_LAST_PAID_MIN;
		query+=" order by creation_date desc,item_area";
		DbSelect dbselect=new DbSelect(query);
		HashMap<String,Integer> ta=new HashMap<String,Integer>();
		while ( dbselect.rs.next() ) {
			String ts=dbselect.rs.getString("t_seat");
			int   area=dbselect.rs.getInt("item_area");
			if ( ta.get(ts) == null ) ta.put(ts,area);
		}
		dbselect.close();
		return ta;
	}

}
