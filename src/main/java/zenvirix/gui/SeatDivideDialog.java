/*
 * Lets the user split what is owed by moving single units of ordered items between three lists:
 * still to pay, the current partial payment, and already paid. dialog_divide loads the items of
 * the given tickets into the first list and shows the modal dialog. A click on a list row moves
 * one unit to a neighbouring list, and the middle button moves the whole partial list to the paid
 * list. After every move ricalcola_importi recomputes the three totals and makes each JList redraw
 * through its model. The three ArrayLists are shared directly with their list models, so every
 * change goes through them.
 */
package zenvirix.gui;

import zenvirix.dao.TicketBean;
import zenvirix.dao.TicketFactory;
import zenvirix.dao.TicketItemBean;
import zenvirix.util.CentInteger;
import zenvirix.util.GuiUtils;
import zenvirix.util.Helper;
import zenvirix.util.I18n;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.AbstractListModel;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;

import org.anon.JRoundButton;

public final class SeatDivideDialog extends JDialog implements ActionListener
{
	private static Logger log = Logger.getLogger(SeatDivideDialog.class.getName());


	JRoundButton jButtonCancel;
	JList jList_dapagare;
	JList jList_subpagati;
	JList jList_pagati;

	JLabel jLabel_dapagare;
	JLabel jLabel_pagati;
	JButton jButton_subpagati;
	
	/**
	 * Stays true until the first dialog_divide shows the window, so packing and sizing happen only
	 * once and later calls keep the dialog's existing bounds.
	 */
	boolean first_show = true;
	
	/**
	 * These hold the rows still to be paid, the rows picked for the current partial payment, and
	 * the rows already paid. Each list is the backing store of one JList model, so it must be
	 * changed in place rather than replaced.
	 */
	ArrayList<DivideItem> dapagare_list = new ArrayList<DivideItem>();
	ArrayList<DivideItem> subpagati_list = new ArrayList<DivideItem>();
	ArrayList<DivideItem> pagati_list = new ArrayList<DivideItem>();
	

	public SeatDivideDialog(JDialog parent) throws Exception
	{
		super(parent, true);

		build();
		
	}

	private void build() throws Exception
	{
		setTitle(I18n.s("Conti divisi"));


		setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);

		getContentPane().setLayout(new java.awt.BorderLayout());
		
		add(buildList(), BorderLayout.CENTER);
		add(buildTools(), BorderLayout.EAST);

		// Escape is bound at window level to a click on Cancel, so it hides the dialog the same
		// way Cancel does.
		getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "escape");
		getRootPane().getActionMap().put("escape", new AbstractAction()
				{
					public void actionPerformed(ActionEvent ev)
					{
						jButtonCancel.doClick();
					}
				});
	}
	
	
	
	public JComponent buildTools() throws Exception
	{
		JPanel panel = new JPanel();
		panel.setLayout(new javax.swing.BoxLayout(panel, javax.swing.BoxLayout.PAGE_AXIS));
		
		panel.add(new javax.swing.JLabel(" "));
		
		jButtonCancel = new JRoundButton(I18n.s("Cancel"), null, 1);
		jButtonCancel.setButColor(ColorHelper.BGTOOL);
		jButtonCancel.addActionListener(this);
		panel.add(jButtonCancel);

		return panel;
	}
	
	public JComponent buildList() throws Exception
	{
		JPanel panel = new JPanel();
		panel.setLayout(new GridLayout());
		
		jList_dapagare = new JList();
		Font f = jList_dapagare.getFont();
		// The list font is doubled in size, and the same derived size is reused for the other two
		// lists.
		jList_dapagare.setFont(f.deriveFont(2.0f*f.getSize()));
		jList_dapagare.setModel(new Divide_AbstractListModel(dapagare_list));
		// A click moves one unit of the selected row into the partial list. With no selection the
		// index is -1, list.get throws, and the empty catch drops the click without recalculating.
		jList_dapagare.addMouseListener(new java.awt.event.MouseAdapter() 
		{
			public void mouseClicked(java.awt.event.MouseEvent event)
			{
				try
				{
					sposta_una_qt(jList_dapagare.getSelectedIndex(), dapagare_list, subpagati_list);
					ricalcola_importi();
				}
				catch(Exception e) {}
			}
		});
		panel.add(new JScrollPane(jList_dapagare));
		
		jList_subpagati = new JList();
		jList_subpagati.setFont(f.deriveFont(2.0f*f.getSize()));
		jList_subpagati.setModel(new Divide_AbstractListModel(subpagati_list));
		jList_subpagati.addMouseListener(new java.awt.event.MouseAdapter() 
		{
			public void mouseClicked(java.awt.event.MouseEvent event)
			{
				try
				{
					// Clicking a partial row returns one unit to the to-pay list, not to the paid
					// list.
					sposta_una_qt(jList_subpagati.getSelectedIndex(), subpagati_list, dapagare_list);
					ricalcola_importi();
				}
				catch(Exception e) {}
			}
		});
		panel.add(new JScrollPane(jList_subpagati));
		
		jList_pagati = new JList();
		jList_pagati.setFont(f.deriveFont(2.0f*f.getSize()));
		jList_pagati.setModel(new Divide_AbstractListModel(pagati_list));
		jList_pagati.addMouseListener(new java.awt.event.MouseAdapter() 
		{
			public void mouseClicked(java.awt.event.MouseEvent event)
			{
				try
				{
					// Paid rows go back to the partial list one unit at a time, so a payment can
					// be undone step by step.
					sposta_una_qt(jList_pagati.getSelectedIndex(), pagati_list, subpagati_list);
					ricalcola_importi();
				}
				catch(Exception e) {}
			}
		});
		panel.add(new JScrollPane(jList_pagati));

		JPanel buttons = new JPanel();
		buttons.setLayout(new GridLayout());

		jLabel_dapagare = new JLabel();
		buttons.add(jLabel_dapagare);
		
		// ricalcola_importi sets this button's text to the partial total, and pressing it moves
		// every partial row to the paid list.
		jButton_subpagati = new JButton();
		jButton_subpagati.setText("--");
		jButton_subpagati.addActionListener(this);
		buttons.add(jButton_subpagati);

		jLabel_pagati = new JLabel();
		buttons.add(jLabel_pagati);

		JPanel main_panel = new JPanel();
		main_panel.setLayout(new BorderLayout());
		main_panel.add(panel, BorderLayout.CENTER);
		main_panel.add(buttons, BorderLayout.SOUTH);

		return main_panel;
	}
	



	
	
	public void actionPerformed(ActionEvent event)
	{
		try
		{
			if(event.getSource().equals(jButtonCancel))
			{
				setVisible(false);
			}
			else if(event.getSource().equals(jButton_subpagati))
			{
				sposta_tutte_qt(subpagati_list, pagati_list);
				ricalcola_importi();
			}
		}
		catch(Exception e)
		{
			GuiUtils.showException(this, e);
		}
	}
	
	
	
	public void dialog_divide(ArrayList<TicketBean> ticketbean_list) throws Exception
	{
		// Without the registration, the registration flow is started instead, and nothing is
		// loaded or shown.
		if(!Helper.singleton().zenvirixCfg.hasRegistrationFor(1))
		{
			MainFrame.singleton().doRegistraZenvirix();
			return ;
		}
		
		// The lists are cleared so that a reused dialog starts from the given tickets only.
		dapagare_list.clear();
		subpagati_list.clear();
		pagati_list.clear();
	
		Iterator iter = ticketbean_list.iterator();
		while(iter.hasNext())
		{
			TicketBean ticketBean = (TicketBean) iter.next();
			
			// Each ticket's items are read by ticket key, and every item becomes one to-pay row
			// that keeps its full quantity.
			ArrayList<TicketItemBean> ticketitembean_list = TicketFactory.selectTicketItem_by_key(ticketBean.getTicketKey());
			
			for(TicketItemBean itemBean : ticketitembean_list)
			{
				int item_qt = itemBean.getItemQt();
				String item_desc = itemBean.getItemArtDesc();
				if(itemBean.getModifierDesc()!=null)
					item_desc = item_desc+", "+itemBean.getModifierDesc();
				// This is the per-unit price net of the item discount, using integer division that
				// truncates. For example, quantity 3, sold price 500 and discount 100 give (1500 -
				// 100) / 3 = 466, so the three units total 1398, not 1400.
				int unit_price = (item_qt*itemBean.getsold_price().intValue()-itemBean.getItemDiscount().intValue())/item_qt;
				
				DivideItem divide_item = new DivideItem(item_qt, item_desc, unit_price);
				dapagare_list.add(divide_item);
			}
		}
		
		ricalcola_importi();
		
		if(first_show)
		{
			this.pack();
			setLocationRelativeTo(null);
			// The maximum window bounds override the size from pack and the centring just done.
			setBounds(GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds());
			first_show = false;
		}
		
		// The dialog is modal, so this call blocks until Cancel or Escape hides it.
		setVisible(true);
	}
	
	/**
	 * Each total is quantity times unit price, summed over its list and formatted by CentInteger
	 * after the configured currency. The HTML h2 wrapper enlarges the text. Each list's selection
	 * is cleared after every change.
	 */
	private void ricalcola_importi() throws Exception
	{
		int tot_dapagare = 0;
		for(DivideItem divide_item : dapagare_list)
		{
			tot_dapagare += divide_item.qt * divide_item.price;
		}
		jLabel_dapagare.setText("<html><h2>Da pagare: "+Helper.singleton().zenvirixCfg.getRegProperty("party.currency")+" "+CentInteger.toString(tot_dapagare, true)+"</h2>");
		jList_dapagare.clearSelection();
		// Passing -1 to the model only fires a contents-changed event for the whole list, which
		// makes the JList redraw after its backing list was edited.
		jList_dapagare.getModel().getElementAt(-1);
		
		int tot_subpagati = 0;
		for(DivideItem divide_item : subpagati_list)
		{
			tot_subpagati += divide_item.qt * divide_item.price;
		}
		jButton_subpagati.setText("<html><h2>Parziale: "+Helper.singleton().zenvirixCfg.getRegProperty("party.currency")+" "+CentInteger.toString(tot_subpagati, true)+" &gt;&gt;</h2>");
		jList_subpagati.clearSelection();
		jList_subpagati.getModel().getElementAt(-1);
		
		int tot_pagati = 0;
		for(DivideItem divide_item : pagati_list)
		{
			tot_pagati += divide_item.qt * divide_item.price;
		}
		jLabel_pagati.setText("<html><h2>Pagato: "+Helper.singleton().zenvirixCfg.getRegProperty("party.currency")+" "+CentInteger.toString(tot_pagati, true)+"</h2>");
		jList_pagati.clearSelection();
		jList_pagati.getModel().getElementAt(-1);
	}
	
	/**
	 * Moves one unit from list_from at index to list_to. A row with quantity 1 or less is moved
	 * whole; otherwise its quantity drops by one and a new quantity 1 row with the same text and
	 * price is appended. Rows are never merged: moving two units of a quantity 3 row leaves 1 in
	 * the source and two separate quantity 1 rows in the target.
	 */
	private void sposta_una_qt(int index, ArrayList<DivideItem> list_from, ArrayList<DivideItem> list_to) throws Exception
	{
		DivideItem divide_item = list_from.get(index);
		if(divide_item.qt<=1)
		{
			list_from.remove(index);
			list_to.add(divide_item);
		}
		else
		{
			divide_item.qt -= 1;
			list_to.add(new DivideItem(1, divide_item.desc, divide_item.price));
		}
	}
	
	private void sposta_tutte_qt(ArrayList<DivideItem> list_from, ArrayList<DivideItem> list_to) throws Exception
	{
		// Items are appended in order and the source is emptied afterwards, because removing
		// during the for-each loop would break the iteration.
		for(DivideItem item : list_from)
			list_to.add(item);
		list_from.clear();
	}
	
	/**
	 * Read-only list model over a dialog list held by reference, so it always reflects that list's
	 * current content.
	 */
	public final class	Divide_AbstractListModel extends AbstractListModel
	{
		ArrayList<DivideItem> divide_item_list;
		public Divide_AbstractListModel(ArrayList<DivideItem> divide_item_list)
		{
			this.divide_item_list = divide_item_list;
		}
		
		public Object getElementAt(int index)
		{
			// index -1 only notifies the list that the whole content changed
			if(index==-1)
			{
				fireContentsChanged(this, 0, getSize());
				return null;
			}
			
			DivideItem item = divide_item_list.get(index);
			if(item==null)
				return null;
			// Each row renders as its quantity, description and unit price, with the price
			// formatted by CentInteger.
			return String.format("%d %s x %s", item.qt, item.desc, CentInteger.toString(item.price, true));
		}
		
		public int getSize()
		{
			return divide_item_list.size();
		}
	}
	
	/**
	 * One row: a quantity that moves change in place, and the per-unit price that the totals
	 * multiply by it.
	 */
	public class DivideItem
	{
		public DivideItem(int qt, String desc, int price)
		{
			this.qt = qt;
			this.desc = desc;
			this.price = price;
		}
		int qt;
		String desc;
		int price;
	}
}
