/*
 * Modal dialog for editing the customer list held by a CustomerListModel. The layout has a title
 * banner at the top, the editable table in the centre and an OK/Cancel column on the right. OK
 * asks the model to write its changes through saveList and then hides the dialog. Cancel, Escape
 * and the window close button only hide it, so unsaved edits stay in this instance's model and are
 * never written. An exception from saving is shown with GuiUtils.showException and leaves the
 * dialog open.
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
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.table.TableColumnModel;

/**
 * Gestione della lista clienti.
 *
 */
public final class CustomerListDialog extends JDialog implements ActionListener
{
	private static Logger log = Logger.getLogger(CustomerListDialog.class.getName());
    // Controlli del dialog
    JTable jTableCustomer;
    /**
     * Registered as the root pane's default button, so Enter triggers it, except where the focused
     * component binds Enter itself, as a JTable does.
     */
    JButton jButtonOk;
    /**
     * Escape reaches this button too, through the root pane's "escape" action, so both paths go
     * through the same actionPerformed branch.
     */
    JButton jButtonCancel;
    //==========================================================================
    public CustomerListDialog(JFrame frame) throws Exception
    {
        // The true flag makes the dialog modal, so a caller's setVisible(true) blocks until OK or
        // Cancel hides it.
        super(frame, true);
        // build must run before pack, because pack sizes the window from the components build
        // adds.
        build();
        pack();
        // Centring runs after pack so that it uses the final window size.
        setLocationRelativeTo(frame);
    }
    //==========================================================================
    private void build() throws Exception
    {
        super.setTitle(I18n.s("Customers"));
        // Hiding keeps the dialog and its loaded model, so the same instance can be shown again.
        super.setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);

        getContentPane().setLayout(new BorderLayout());

        JPanel jPanelTitle = new JPanel();
        jPanelTitle.setBackground(ZenvirixCfg.JABA_BLUE);
        JLabel jLabelTitle = new JLabel(I18n.s("Customers"), 
                new ImageIcon(getClass().getClassLoader().
                getResource("img/zenvirix16.png")), JLabel.LEFT);
        Font font = jLabelTitle.getFont();
        // Doubles the label's current point size, so a 12-point default becomes 24 points.
        jLabelTitle.setFont(font.deriveFont(2.0f * font.getSize()));
        jLabelTitle.setForeground(Color.WHITE);
        jPanelTitle.add(jLabelTitle);
        jPanelTitle.setBorder(BorderFactory.createLoweredBevelBorder());
        getContentPane().add( jPanelTitle, BorderLayout.NORTH);

        // componenti principali centrale
        CustomerListModel model = new CustomerListModel();
        // The model reads every customer in its constructor, so a loading failure propagates out
        // of this dialog's constructor.
        jTableCustomer = new JTable( model );
        jTableCustomer.setPreferredScrollableViewportSize(
            new Dimension(300, 360));
        // Mapping Escape to "none" in the table's own input map keeps the table from consuming it.
        // Escape typed inside the table then reaches the root pane binding and closes the dialog.
        jTableCustomer.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).
            put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "none");
        TableColumnModel cm = jTableCustomer.getColumnModel();
        for (int col = 0; col < model.getColumnCount(); col++) {
            // Applies the model's widths, 50 for the flag column and 250 for the description.
            cm.getColumn(col).setPreferredWidth(model.getColumnWidth(col));
        }
        // The scroll pane shows the column header and honours the 300x360 viewport size set above.
        getContentPane().add(new JScrollPane(jTableCustomer), BorderLayout.CENTER);

        // componenti del bottone
        JPanel jPanelButton = new JPanel();
        jPanelButton.setLayout(new BoxLayout(jPanelButton, BoxLayout.PAGE_AXIS));
        // An empty label sits above the stacked buttons as a spacer.
        jPanelButton.add(new JLabel(" ")); // espandibile
        jButtonOk = new JButton(I18n.s("Ok"));
        jButtonOk.setDefaultCapable(true);
        jPanelButton.add(jButtonOk);
        jButtonCancel = new JButton(I18n.s("Cancel"));
        jButtonCancel.setToolTipText(I18n.s("escape"));
        jPanelButton.add(jButtonCancel);
        getContentPane().add(jPanelButton, BorderLayout.LINE_END);

        // Listeners
        jButtonOk.addActionListener(this);
        jButtonCancel.addActionListener(this);

        //
        // ESCAPE in CANCEL
        //
        getRootPane().setDefaultButton(jButtonOk);
        // WHEN_IN_FOCUSED_WINDOW makes Escape work whichever child has focus.
        getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).
            put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "escape");
        getRootPane().getActionMap().put("escape", 
            new AbstractAction()
        {
            public void actionPerformed(ActionEvent event) {
                // doClick sends actionPerformed an event whose source is jButtonCancel, so Escape
                // behaves exactly like pressing Cancel.
                jButtonCancel.doClick();
            }
        });
    }
    //==========================================================================
    public void actionPerformed(ActionEvent event)
    {
        try {
            // The branch is chosen by the event source, and events from any other source are
            // ignored.
            if (event.getSource().equals( jButtonCancel)) {
                setVisible(false);
            } else if (event.getSource().equals( jButtonOk)) {
                // Saving comes first, so if it throws, setVisible(false) is skipped and the edits
                // remain available to retry.
                save();
                setVisible(false);
            }
        } catch (Exception e) {
            GuiUtils.showException(this, e);
        }
    }
    //==========================================================================
    private void save() throws Exception
    {
        ((CustomerListModel)jTableCustomer.getModel()).saveList();
    }
}
