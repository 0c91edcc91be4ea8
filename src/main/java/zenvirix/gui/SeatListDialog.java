/*
 * Modal dialog for editing the list of seats in a two-column table backed by SeatListModel. Ok and
 * the Enter key save every row through the model and then hide the dialog, while Cancel and Escape
 * only hide it. The model is created once in build, so edits left unsaved by Cancel are still in
 * the table when the same dialog is shown again.
 */
package zenvirix.gui;

import zenvirix.util.GuiUtils;
import zenvirix.util.I18n;
import zenvirix.util.ZenvirixCfg;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

public final class SeatListDialog extends JDialog implements ActionListener
{
	private static Logger log = Logger.getLogger(SeatListDialog.class.getName());

	JTable jTableSeat;
	JButton jButtonOk;
	JButton jButtonCancel;

	public SeatListDialog(JFrame parent) throws Exception
	{
		super(parent, true);

		build();
		
		pack();
		setLocationRelativeTo(parent);
	}

	private void build() throws Exception
	{
		setTitle(I18n.s("Seats"));

		setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);

		getContentPane().setLayout(new java.awt.BorderLayout());

		// faccio il titolo
		JPanel headerPanel = new JPanel();
		// Header band showing the title in white at double font size on the configured blue, with
		// an icon loaded from the classpath.
		headerPanel.setBackground(ZenvirixCfg.JABA_BLUE);
		JLabel headerLabel = new JLabel(I18n.s("Seats"), new javax.swing.ImageIcon(getClass().getClassLoader().getResource("img/zenvirix16.png")), JLabel.LEFT);
		Font fh = headerLabel.getFont();
		headerLabel.setFont(fh.deriveFont(2.0f*fh.getSize()));
		headerLabel.setForeground(Color.WHITE);
		headerPanel.add(headerLabel);
		headerPanel.setBorder(BorderFactory.createLoweredBevelBorder());
		getContentPane().add(headerPanel, BorderLayout.NORTH);

		// faccio la tabella dei posti
		SeatListModel slm = new SeatListModel();
		jTableSeat = new JTable(slm);
		jTableSeat.setPreferredScrollableViewportSize(new Dimension(300, 360));
		// This replaces the table's own Escape binding with an action name that has no action
		// behind it. As a result the table no longer consumes the key, and it reaches the
		// window-level binding that clicks Cancel.
		jTableSeat.getInputMap(JTable.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "none");


		TableColumnModel tcm = jTableSeat.getColumnModel();
        // Preferred widths come from the model: 50 for the check column and 250 for the
        // description.
        for(int i = 0 ; i < slm.getColumnCount() ; i++) 
		{
            TableColumn column = tcm.getColumn(i);
            column.setPreferredWidth(slm.getColumnWidth(i));
		}

		getContentPane().add(new JScrollPane(jTableSeat), BorderLayout.CENTER);


		// faccio il pannello con i pulsanti
		JPanel panelButtons = new JPanel();
		panelButtons.setLayout(new javax.swing.BoxLayout(panelButtons, javax.swing.BoxLayout.PAGE_AXIS));

		panelButtons.add(new javax.swing.JLabel(" "));

		jButtonOk = new JButton(I18n.s("Ok"));
		jButtonOk.setDefaultCapable(true);
		panelButtons.add(jButtonOk);

		jButtonCancel = new JButton(I18n.s("Cancel"));
		jButtonCancel.setToolTipText(I18n.s("escape"));
		panelButtons.add(jButtonCancel);

		getContentPane().add(panelButtons, BorderLayout.LINE_END);

		// pulsanti
		jButtonOk.addActionListener(this);
		jButtonCancel.addActionListener(this);
		// Enter anywhere in the dialog presses Ok, which saves.
		getRootPane().setDefaultButton(jButtonOk);

		// Escape is routed to a Cancel click, so it closes without saving.
		getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "escape");
		getRootPane().getActionMap().put("escape", new AbstractAction()
				{
					public void actionPerformed(ActionEvent ev)
					{
						jButtonCancel.doClick();
					}
				});
	}


	/**********************************************************************
	 ** Registra gli eventi dei componenti. **
	 **********************************************************************/
	public void actionPerformed(ActionEvent e)
	{
		try
		{
			if(e.getSource().equals(jButtonCancel))
			{
				setVisible(false);
			}
			else if(e.getSource().equals(jButtonOk))
			{
				// If saving throws, the next line is skipped, the dialog stays visible, and the
				// catch shows the exception.
				save();
				setVisible(false); // non faccio dispose: poi possibile riutilizzare!!!
			}
		}
		catch(Exception ex)
		{
			GuiUtils.showException(this, ex);
		}
	}
	
	private void save() throws Exception
	{
		SeatListModel slm = (SeatListModel)jTableSeat.getModel();
		slm.saveList();
	}
}
