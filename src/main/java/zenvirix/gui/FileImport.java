/*
 * Modal dialog that imports a data file, with one radio group per data set choosing how it is
 * loaded. The list and the seat archive can be skipped, replaced or updated, tickets skipped or
 * merged, and registration skipped or applied. Import opens an AWT load dialog and runs
 * FileImpExp.importFile on a SwingWorker, so the dialog stays responsive. The dialog listens to
 * the worker's state changes to disable Import and update the status label while it runs. When the
 * worker is done it shows either the error or the file name and update count, which the worker
 * leaves in two outer fields.
 */
package zenvirix.gui;

import zenvirix.biz.FileImpExp;
import zenvirix.util.GuiUtils;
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
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.KeyStroke;
import javax.swing.SwingWorker;
import javax.swing.border.TitledBorder;

/**
 * GUI x l'import entit\u00e0 ZENVIRIX dal .xml
 *
 */
public final class FileImport extends JDialog implements ActionListener, PropertyChangeListener
{
	private static Logger log = Logger.getLogger(FileImport.class.getName());
	// Controlli del dialog
	JButton jButtonImport;
	JButton jButtonCancel;
	/**
	 * The list group maps to importMode: none 0, replace 1, update 2, with replace selected at
	 * start.
	 */
	JRadioButton jRadioNone;
	JRadioButton jRadioReplace;
	JRadioButton jRadioUpdate;
	/**
	 * The tickets group maps merge to mergeMode 3 and skip to 0, with merge selected at start.
	 */
	JRadioButton jRadioMerge;
	JRadioButton jRadioNotic;
	JRadioButton jRadioRegNo;
	/**
	 * When selected, it is passed to importFile as true, so registration is applied.
	 */
	JRadioButton jRadioRegYes;
	/**
	 * The seat group uses the same 0/1/2 codes as the list group, with skip selected at start.
	 */
	JRadioButton jRadioSeatNone;
	JRadioButton jRadioSeatReplace;
	JRadioButton jRadioSeatUpdate;
	/**
	 * Created with a run of spaces so that pack reserves width for the status texts set later.
	 */
	JLabel jLabel_status;
	FileDialog fileDialog;
	//==========================================================================
	public FileImport( JFrame frame )
	{
		// Modal, so dialog() blocks while the window is open.
		super( frame, true );
		build();
		pack();
		setLocationRelativeTo( frame );
	}
	//==========================================================================
	private void build()
	{
		super.setTitle(I18n.s("Importa/carica"));
		super.setDefaultCloseOperation( JDialog.HIDE_ON_CLOSE );

		getContentPane().setLayout( new BorderLayout() );

		// pannello sopra per il filtro
		JPanel jPanelTitle = new JPanel();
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
		jPanelTitle.add(new JLabel(I18n.s("<html>Importa i dati da un <b>file.zenvirix.xml</b> nel database")), gbcField);

		jPanelTitle.add(new JLabel(I18n.s("List")), gbcLabel);
		JPanel jPanelC = new JPanel();
		jPanelC.add(jRadioNone = new JRadioButton(I18n.s("salta"), false));
		jPanelC.add(jRadioReplace = new JRadioButton(I18n.s("ricarica [replace]"), true)); //replace
		jPanelC.add(jRadioUpdate = new JRadioButton(I18n.s("aggiorna [update]"), false)); //update
		jPanelTitle.add(jPanelC, gbcField);
		// Since one button per group starts selected, the ButtonGroup keeps exactly one choice per
		// data set.
		ButtonGroup groupC = new ButtonGroup();
		groupC.add(jRadioNone);
		groupC.add(jRadioReplace);
		groupC.add(jRadioUpdate);

		jPanelTitle.add(new JLabel(I18n.s("Tickets")), gbcLabel);
		JPanel jPanelT = new JPanel();
		jPanelT.add(jRadioNotic = new JRadioButton(I18n.s("salta"), false));
		jPanelT.add(jRadioMerge = new JRadioButton(I18n.s("unisce gli archivi [merge]"), true)); //merge
		jPanelTitle.add(jPanelT, gbcField);
		ButtonGroup groupT = new ButtonGroup();
		groupT.add(jRadioNotic);
		groupT.add(jRadioMerge);

		jPanelTitle.add(new JLabel(I18n.s("Archivio tavoli")), gbcLabel);
		JPanel jPanelSeat = new JPanel();
		jPanelSeat.add(jRadioSeatNone = new JRadioButton(I18n.s("salta"), true));
		jPanelSeat.add(jRadioSeatReplace = new JRadioButton(I18n.s("ricarica [replace]"), false)); //replace
		jPanelSeat.add(jRadioSeatUpdate = new JRadioButton(I18n.s("aggiorna [update]"), false)); //update
		jPanelTitle.add(jPanelSeat, gbcField);
		ButtonGroup groupSeat = new ButtonGroup();
		groupSeat.add(jRadioSeatNone);
		groupSeat.add(jRadioSeatReplace);
		groupSeat.add(jRadioSeatUpdate);

		jPanelTitle.add(new JLabel(I18n.s("Registrazione Zenvirix")), gbcLabel);
		JPanel jPanelR = new JPanel();
		jPanelR.add(jRadioRegNo = new JRadioButton(I18n.s("salta"), false));
		jPanelR.add(jRadioRegYes = new JRadioButton(I18n.s("registra se specificato"), true));
		jPanelTitle.add(jPanelR, gbcField);
		ButtonGroup groupR = new ButtonGroup();
		groupR.add(jRadioRegNo);
		groupR.add(jRadioRegYes);

		// FileDialog needs a Frame owner; this unshown Frame is disposed by dialog() after the
		// window closes.
		fileDialog = new FileDialog(new Frame(), I18n.s("Load"), FileDialog.LOAD);
		jPanelTitle.add(new JLabel(""), gbcLabel);
		jLabel_status = new JLabel("                            ");
		jPanelTitle.add(jLabel_status, gbcField);
		getContentPane().add( jPanelTitle, BorderLayout.CENTER);

		// componenti del bottone
		JPanel jPanelButton = new JPanel();
		jPanelButton.setLayout(new BoxLayout(jPanelButton, BoxLayout.PAGE_AXIS));
		jPanelButton.add(new JLabel(" ")); // espandibile
		jButtonImport = new JButton(I18n.s("Carica"));
		jButtonImport.setDefaultCapable(true);
		jButtonImport.addActionListener(this);
		jPanelButton.add(jButtonImport);
		jButtonCancel = new JButton(I18n.s("Chiudi"));
		jButtonCancel.addActionListener(this);
		jPanelButton.add(jButtonCancel);
		getContentPane().add(jPanelButton, BorderLayout.LINE_END);

		//
		// ESCAPE in CANCEL
		//
		getRootPane().setDefaultButton(jButtonImport);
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
				// Only hides the dialog, and nothing stops a worker that is still running.
				setVisible(false);
			} else {
				// Events from any source other than the two buttons are ignored.
				if ( ! event.getSource().equals( jButtonImport )) {
					return;
				}
				// Blocks until a file is picked or the user cancels, in which case getFile returns
				// null.
				fileDialog.setVisible(true);
				String filePath = fileDialog.getFile();
				String dirPath = fileDialog.getDirectory();
				if(filePath != null) {
					//
					// lancia il processo di parsing.xml in background
					//
					FileImportWorker fiWorker = new FileImportWorker(dirPath + filePath);
					//quando lo stato cambier\u00e0 verr\u00e0 chiamato da s\u00e8 il metodo propertyChange(PropertyChangeEvent event)
					fiWorker.addPropertyChangeListener(this);
					// Returns at once. doInBackground runs on a worker thread, and the state
					// changes come back through propertyChange.
					fiWorker.execute();
					log.info("running fiWorker.execute in background");
				}
			}
		} catch (Exception e) {
			GuiUtils.showException(this, e);
		}
	}
	public void propertyChange(PropertyChangeEvent event) {
		// SwingWorker notifies its listeners on the event dispatch thread, and the new value of
		// "state" is a StateValue whose string form is its name.
		if ("state".equals(event.getPropertyName())) {
			if("STARTED".equals(""+event.getNewValue())) {
				jButtonImport.setEnabled(false);
				jLabel_status.setText("Importazione in corso...");
			}else if("DONE".equals(""+event.getNewValue())){
				// Import is re-enabled whether the worker succeeded or failed.
				jButtonImport.setEnabled(true);
				jLabel_status.setText("Fine");
				// get() hands on an exception thrown in the background, which is shown instead of
				// the result read from the outer fields the worker sets.
				try {
					((FileImportWorker) event.getSource()).get();
				} catch (Exception e) {
					// get wraps a background failure in an ExecutionException, and the cause is
					// shown instead when present.
					GuiUtils.showException(this, e.getCause() != null ? e.getCause() : e);
					return;
				}
				// For example, "file: /tmp/a.zenvirix.xml" and "aggiornamenti: 12", taken from the
				// fields the worker set.
				JOptionPane.showMessageDialog(this, 
						String.format("%s\nfile: %s\naggiornamenti: %d", I18n.s("Operation done"),worker_pfname,worker_cnt),
						"Import", 
						JOptionPane.INFORMATION_MESSAGE);
			}
		}
	}
	/**
	 * The lines after setVisible run only once the modal dialog is hidden. They reset the status
	 * label and dispose the file dialog's owner frame.
	 */
	public void dialog() {    
		setVisible(true);
		jLabel_status.setText("                        ");
		fileDialog.getOwner().dispose();
	}
	public void close() {
		fileDialog.setVisible(false);
		fileDialog=null;
		setVisible(false);
	}

	/**
	 * Written by the worker in doInBackground and read by propertyChange when the state becomes
	 * DONE.
	 */
	String worker_pfname=null;
	int worker_cnt=0;
	/**
	 * The Integer result is the update count returned by importFile.
	 */
	public class FileImportWorker extends SwingWorker<Integer, Integer> {
		String pfname;

		public FileImportWorker(String pfname){
			this.pfname = pfname;
		}
		@Override
		protected Integer doInBackground() throws Exception {
			// 0 = salta, 1 = replace, 2 = update
			int importMode = 0;
			// The list buttons share one group, so at most one of these two tests is true. With
			// "salta" selected, importMode stays 0.
			if(jRadioReplace.isSelected()) {
				importMode = 1;
			}
			if(jRadioUpdate.isSelected()) {
				importMode = 2;
			}

			// 0 = salta, 3 = merge
			int mergeMode = 0;
			if(jRadioMerge.isSelected()) {
				mergeMode = 3;
			}
			
			// Seat codes: 0 = skip, 1 = replace, 2 = update, chosen from the seat group the same
			// way.
			int seatMode = 0;
			if(jRadioSeatReplace.isSelected()) {
				seatMode = 1;
			}
			if(jRadioSeatUpdate.isSelected()) {
				seatMode = 2;
			}

			// An exception from importFile leaves the worker, reaches get() in propertyChange and
			// is shown there.
			int cnt = FileImpExp.importFile(pfname, importMode, mergeMode, jRadioRegYes.isSelected(), seatMode);
			// Set before returning, so they hold this run's values when the state turns DONE.
			worker_cnt = cnt;
			worker_pfname=pfname;
			return cnt;
		}
	}
}
