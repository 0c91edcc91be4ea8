/*
 * Modal dialog that exports the chosen data sets to a file. Four checkboxes, all checked at first,
 * select the list, tickets, seat archive and registration. Export opens an AWT save dialog preset
 * with a file name built from the configured party and host names. It then passes the path and the
 * four flags to FileImpExp.exportFile and confirms with a message, and closes after either a save
 * or a cancelled file choice. dialog() hides the registration option from users without the "A"
 * GUI permission before showing the window.
 */
package zenvirix.gui;

import zenvirix.biz.AuthAndAcl;
import zenvirix.biz.FileImpExp;
import zenvirix.util.GuiUtils;
import zenvirix.util.Helper;
import zenvirix.util.I18n;

import java.awt.BorderLayout;
import java.awt.FileDialog;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.border.TitledBorder;

/**
 * GUI per l'export entità ZENVIRIX in .xml.
 *
 */
public final class FileExport extends JDialog implements ActionListener
{
	private static Logger log = Logger.getLogger(FileExport.class.getName());
	// Controlli del dialog
	JButton jButtonExport;
	/**
	 * Escape clicks this button through the root pane action map, which leads to close().
	 */
	JButton jButtonCancel;
	JCheckBox jCheckList;
	JCheckBox jCheckTickets;
	JCheckBox jCheckRegistration;
	JCheckBox jCheckSeat;
	/**
	 * The native AWT save dialog, created once in build with its own hidden Frame as owner and
	 * released by close().
	 */
	FileDialog fileDialog;
	//==========================================================================
	public FileExport( JFrame frame ) throws Exception
	{
		// The true flag makes the dialog modal, so dialog() blocks until it is hidden.
		super( frame, true );
		build();
		pack();
		setLocationRelativeTo( frame );
	}
	//==========================================================================
	private void build() throws Exception
	{
		super.setTitle(I18n.s("Esporta/salva"));
		super.setDefaultCloseOperation( JDialog.HIDE_ON_CLOSE );

		getContentPane().setLayout( new BorderLayout() );

		// pannello sopra per il filtro
		JPanel jPanelTitle = new JPanel();
		// Two-column form: each label uses gbcLabel, and each field uses gbcField, whose REMAINDER
		// width ends the row.
		jPanelTitle.setLayout( new GridBagLayout());
		jPanelTitle.setBorder(new TitledBorder(I18n.s("Filtro dati")));
		// titoli a sinistra
		GridBagConstraints gbcLabel = new GridBagConstraints();
		gbcLabel.anchor = GridBagConstraints.LINE_START;
		gbcLabel.insets = new Insets(2, 2, 2, 2);
		// valori a destra
		GridBagConstraints gbcField = new GridBagConstraints();
		gbcField.anchor = GridBagConstraints.LINE_START;
		gbcField.gridwidth = GridBagConstraints.REMAINDER; // fino alla fine riga
		gbcField.insets = new Insets(2, 2, 2, 2);

		jPanelTitle.add(new JLabel(I18n.s("Operazione")), gbcLabel);
		jPanelTitle.add(new JLabel(I18n.s("<html>Esporta il database in un <b>file.zenvirix.xml</b> per l'archiviazione storica degli scontrini<br/>o per il trasferimento dei dati su un altro PC tramite chiavetta usb")), gbcField);

		jPanelTitle.add(new JLabel(I18n.s("List")), gbcLabel);
		jCheckList = new JCheckBox(I18n.s("enabled"), true);
		jPanelTitle.add(jCheckList, gbcField);

		jPanelTitle.add(new JLabel(I18n.s("Tickets")), gbcLabel);
		jCheckTickets = new JCheckBox(I18n.s("enabled"), true);
		jPanelTitle.add(jCheckTickets, gbcField);

		jPanelTitle.add(new JLabel(I18n.s("Archivio tavoli")), gbcLabel);
		jCheckSeat = new JCheckBox(I18n.s("enabled"), true);
		jPanelTitle.add(jCheckSeat, gbcField);

		jPanelTitle.add(new JLabel(I18n.s("Registrazione Zenvirix")), gbcLabel);
		jCheckRegistration = new JCheckBox(I18n.s("enabled"), true);
		jPanelTitle.add(jCheckRegistration, gbcField);

		// FileDialog needs a Frame owner, so an unshown Frame is created here and disposed in
		// close().
		fileDialog = new FileDialog(new Frame(), I18n.s("Save"), FileDialog.SAVE);
		// The default file name is the party name and host name with non-word characters stripped,
		// e.g. "My Party!" on "pc-1" gives "MyParty-pc1.zenvirix.xml".
		String fileName = Helper.singleton()
			.zenvirixCfg.getPartyName().replaceAll("\\W", "") 
			+ "-"
			+ Helper.singleton().zenvirixCfg.getHostName().replaceAll("\\W", "")
			+ ".zenvirix.xml"
			;
		// Only presets the name, which the user may change in the file dialog.
		fileDialog.setFile(fileName);
		getContentPane().add( jPanelTitle, BorderLayout.CENTER);

		// componenti del bottone
		JPanel jPanelButton = new JPanel();
		jPanelButton.setLayout(new BoxLayout(jPanelButton, BoxLayout.PAGE_AXIS));
		jPanelButton.add(new JLabel(" ")); // espandibile
		jButtonExport = new JButton(I18n.s("Salva"));
		jButtonExport.setDefaultCapable(true);
		jButtonExport.addActionListener(this);
		jPanelButton.add(jButtonExport);
		jButtonCancel = new JButton(I18n.s("Chiudi"));
		jButtonCancel.addActionListener(this);
		jPanelButton.add(jButtonCancel);
		getContentPane().add(jPanelButton, BorderLayout.LINE_END);

		//
		// ESCAPE in CANCEL
		//
		getRootPane().setDefaultButton(jButtonExport);
		// Bound for the whole window, so Escape works whichever child has focus.
		getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).
			put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "escape");
		getRootPane().getActionMap().put("escape", 
				new AbstractAction()
		{
			public void actionPerformed(ActionEvent event) {
				jButtonCancel.doClick();
			}
		});
	}
	//==========================================================================
	public void actionPerformed(ActionEvent event)
	{
		try {
			if ( event.getSource().equals( jButtonCancel )) {
				close();
			} else if ( event.getSource().equals( jButtonExport )) {
				// The FileDialog is modal, so this blocks until the user picks a file or cancels.
				// On cancel, getFile returns null.
				fileDialog.setVisible(true);
				String filePath = fileDialog.getFile();
				String dirPath = fileDialog.getDirectory();
				if(filePath != null) {
					// The chosen directory and file name are joined to form the full path passed
					// to the export.
					exportFile(dirPath + filePath);
				}
				// Runs whether or not a file was chosen. If exportFile throws, the catch shows the
				// error and close is skipped.
				close();
			}
		} catch ( Exception e ) {
			GuiUtils.showException( this, e );
		}        
	}
	public void dialog() {    
		// Users failing the "A" check get the registration box cleared as well as hidden, so
		// exportFile receives false for it.
		if(! AuthAndAcl.isGuiPermitted(Helper.singleton().getCurrentUserBean(), "A")){
			jCheckRegistration.setSelected(false);
			jCheckRegistration.setVisible(false);
		}
		// Blocks until actionPerformed or Escape hides the dialog.
		setVisible(true);
	}
	public void close() {
		fileDialog.setVisible(false);
		// Disposes the hidden Frame that owns the file dialog, then drops the reference.
		fileDialog.getOwner().dispose();
		fileDialog=null;
		setVisible(false);
	}
	private void exportFile(String filePath) throws Exception 
	{
		// The argument order is list, tickets, registration, seat, which differs from the order
		// the checkboxes appear on screen.
		FileImpExp.exportFile(filePath, jCheckList.isSelected(), jCheckTickets.isSelected(), jCheckRegistration.isSelected(), jCheckSeat.isSelected());
		// The confirmation appends the written path, for example
		// "(/home/u/MyParty-pc1.zenvirix.xml)".
		JOptionPane.showMessageDialog(this, 
				I18n.s("Operation done") + "\n(" + filePath + ")",
				"Export", 
				JOptionPane.INFORMATION_MESSAGE);
	}
}
