/*
 * Modal dialog that sets up and prints tombola "cartelle", each made of a chosen number of
 * "schede", on a background SwingWorker so the window stays responsive. Print saves the session
 * name and width to the registry, checks the counts and the unregistered limit, then starts
 * PrintCartelleWorker. For each cartella the worker fetches its schede from TombolaLogic and
 * passes them to printCartella, which renders each scheda as an image and sends the set to every
 * eligible printer. The dialog listens to the worker's state to re-enable Print and report success
 * or the background exception. Cancel stops the loop between cartelle; dialog() must be used to
 * open it so load() prefills the fields.
 */
package zenvirix.gui;

import zenvirix.dao.DbUtils;
import zenvirix.dao.PrinterBean;
import zenvirix.dao.PrinterFactory;
import zenvirix.dao.RegistryBean;
import zenvirix.dao.RegistryFactory;
import zenvirix.dao.TombolaBean;
import zenvirix.dao.TombolaFactory;
import zenvirix.printer.PrinterExtra;
import zenvirix.printer.PrinterManager;
import zenvirix.tombola.IMAGECreator;
import zenvirix.tombola.TombolaLogic;
import zenvirix.util.GuiUtils;
import zenvirix.util.Helper;
import zenvirix.util.I18n;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingWorker;
import javax.swing.border.TitledBorder;

public final class TombolaPrintDialog extends JDialog implements ActionListener, PropertyChangeListener {
	private static Logger log= Logger.getLogger(TombolaPrintDialog.class.getName());
	JButton jButtonOk;
	JButton jButtonCancel;
	JTextField jTextNrCartelle;
	JTextField jTextNomeSessione;
	JTextField jTextSleepSec;
	JTextField jTextWidthPx;
	JComboBox jComboNrSchede;
	JProgressBar jProgressBarCartelle;
	JLabel jLabel_cdown;
	/**
	 * Holds the most recent worker so Cancel can stop it; it stays null until Print is pressed for
	 * the first time.
	 */
	PrintCartelleWorker pcWorker=null;
	/**
	 * @param parent
	 */
	public TombolaPrintDialog(JFrame parent) {
		// Modal, so dialog() blocks its caller until the window is hidden.
		super(parent, true);
		build();
		this.setLocationRelativeTo(parent);
	}
	private void build() {
	    this.setTitle(I18n.s("Tombola"));
	    // Hiding rather than disposing keeps this instance and its worker reference, so the dialog
	    // can be shown again.
	    this.setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
	    this.getContentPane().setLayout(new BorderLayout());
	
	    
	    /*
	     * panel prima tabella
	     */
	    JPanel jPanel1= new JPanel();
	    jPanel1.setLayout(new GridBagLayout());
	    jPanel1.setBorder(new TitledBorder(I18n.s("Stampa cartelle")));
	    
	    // gbc1 leaves the row open after a label, and gbc2 (REMAINDER) closes it, so each label
	    // and field pair forms one grid row.
	    GridBagConstraints gbc1= new GridBagConstraints();
	    gbc1.anchor=GridBagConstraints.LINE_START;
	    gbc1.insets= new Insets(2,2,2,2);
	    
	    GridBagConstraints gbc2= new GridBagConstraints();
	    gbc2.anchor=GridBagConstraints.LINE_START;
	    gbc2.gridwidth= GridBagConstraints.REMAINDER;
	    gbc2.insets= new Insets(2,2,2,2);
	    jPanel1.add(new JLabel(I18n.s("Nome della sessione di gioco")), gbc1);
	    
	    jTextNomeSessione = new JTextField(30);
	    jTextNomeSessione.addFocusListener(FocusSelectAllAdapter.singleton);
	    jPanel1.add(jTextNomeSessione, gbc2);
	    
	    jPanel1.add(new JLabel(I18n.s("Nr cartelle")), gbc1);
	    jTextNrCartelle = new JTextField(10);
	    jTextNrCartelle.setText("1");
	    jTextNrCartelle.addFocusListener(FocusSelectAllAdapter.singleton);
	    jPanel1.add(jTextNrCartelle, gbc2);
	    
	    jPanel1.add(new JLabel(I18n.s("Schede per cartella")), gbc1);
	    jComboNrSchede= new JComboBox(new String[] {"1","2","3","4","5","6"});
	    // The choices 1 to 6 match the range check in print_in_bg.
	    jComboNrSchede.setSelectedItem("3");
	    jPanel1.add(jComboNrSchede, gbc2);
	    
	    jPanel1.add(new JLabel(I18n.s("Larghezza (pixel)")), gbc1);
	    jTextWidthPx = new JTextField(10);
	    // Placeholder only: load() overwrites it with the stored width each time the dialog opens.
	    jTextWidthPx.setText("200");
	    jTextWidthPx.addFocusListener(FocusSelectAllAdapter.singleton);
	    jPanel1.add(jTextWidthPx, gbc2);
	    
	    jPanel1.add(new JLabel(I18n.s("Pausa su stampa (secondi)")), gbc1);
	    jTextSleepSec = new JTextField(10);
	    jTextSleepSec.setText("3");
	    jTextSleepSec.addFocusListener(FocusSelectAllAdapter.singleton);
	    jPanel1.add(jTextSleepSec, gbc2);

	    // Countdown of the remaining pause time, set by the worker's process().
	    jLabel_cdown = new JLabel("-:-");
	    jPanel1.add(jLabel_cdown,gbc1);
	    /*
	     * avanzamento stampa cartelle
	     */
	    jProgressBarCartelle= new JProgressBar();
	    jProgressBarCartelle.setValue(0);
	    jProgressBarCartelle.setStringPainted(true);
	    jPanel1.add(jProgressBarCartelle, gbc2);
	    
	    this.getContentPane().add(jPanel1,BorderLayout.CENTER);
	    /*
	     * panel bottoni
	     */
	    JPanel jPanel2= new JPanel();
	    jPanel2.setLayout(new BoxLayout(jPanel2,BoxLayout.PAGE_AXIS));
	    jPanel2.add(new JLabel(" "));
	    jButtonOk = new JButton(I18n.s("Print"));
	    jButtonOk.setDefaultCapable(true);
	    jButtonOk.addActionListener(this);
	    jPanel2.add(jButtonOk);
	    jButtonCancel= new JButton(I18n.s("Cancel"));
	    jButtonCancel.addActionListener(this);
	    jPanel2.add(jButtonCancel);
	    this.getContentPane().add(jPanel2, BorderLayout.LINE_END);
	
		// Enter triggers Print, and Escape clicks Cancel, so it also cancels a running worker.
		this.getRootPane().setDefaultButton(jButtonOk);
		KeyStroke stroke= KeyStroke.getKeyStroke("ESCAPE");
		this.getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(stroke, "escape");
		this.getRootPane().getActionMap().put("escape",
			new AbstractAction() {
				@Override
				public void actionPerformed(ActionEvent a) {
					jButtonCancel.doClick();
				}
			}
		);
	}
	/**
	 * implements ActionListener
	 */
	public void actionPerformed(ActionEvent e) {
		try {
			if(e.getSource().equals(jButtonCancel)) {
				// cancel(false) does not interrupt the thread: the loop checks isCancelled() only
				// before each cartella, so the one being printed finishes.
				if(pcWorker!=null)
					pcWorker.cancel(false);
				this.setVisible(false);
			} else if(e.getSource().equals(jButtonOk)) {
				// Disabled so a second worker cannot start. It is re-enabled in propertyChange
				// when the worker reaches DONE, or in the catch below if print_in_bg throws before
				// starting one.
				jButtonOk.setEnabled(false);
				print_in_bg();
			}
		} catch(Exception ex) {
			// For example, a non-numeric "Nr cartelle" throws NumberFormatException in print_in_bg
			// and ends up here.
			jButtonOk.setEnabled(true);
			GuiUtils.showException(this, ex);
		}
	}
	@Override
	public void propertyChange(PropertyChangeEvent e) {
		// SwingWorker reports its StateValue under "state", and listeners run on the event thread.
		// DONE arrives after a normal end, an exception or a cancellation.
		if("state".equals(e.getPropertyName()) && "DONE".equals(""+e.getNewValue())) {
			/*
			 * quando lavoro e' finito
			 */
			jButtonOk.setEnabled(true);
			// get() hands on an exception thrown in the background, which is shown instead
			try {
				PrintCartelleWorker worker= (PrintCartelleWorker) e.getSource();
				// get() on a cancelled worker would throw CancellationException, so it is skipped,
				// and a cancelled run still ends with the "Operation done" message.
				if(!worker.isCancelled())
					worker.get();
			} catch(Exception ex) {
				// get() wraps the background failure in an ExecutionException, so the cause is
				// shown when present.
				GuiUtils.showException(this, ex.getCause()!=null ? ex.getCause() : ex);
				return;
			}
			JOptionPane.showMessageDialog(this, I18n.s("Operation done"), "Stampa", JOptionPane.INFORMATION_MESSAGE);
		}
	}
	/**
	 * @throws Exception
	 */
	public void dialog() throws Exception {
	    // Runs on every opening, so the fields reflect the registry values saved by the last
	    // print.
	    load();
	    pack();
	    setVisible(true);
	}
	/**
	 * carica dati dal registro
	 * 
	 * @throws Exception
	 */
	private void load() throws Exception {
		// A missing session name falls back to "Tombola" through nvl.
		jTextNomeSessione.setText(""+DbUtils.nvl(Helper.singleton().zenvirixCfg.getRegProperty("tombola.session.name"),"Tombola"));
		// A missing width falls back to 200.
		jTextWidthPx.setText(""+Helper.singleton().zenvirixCfg.intRegProperty("tombola.scheda.width",200));
	}
	private void print_in_bg()throws Exception {
		RegistryBean regbean;
		
		// Both values are saved before any validation, so they persist even when a later check
		// throws.
		regbean= Helper.singleton().zenvirixCfg.getRegBeanXorNew("tombola.session.name");
		regbean.setRegValue(jTextNomeSessione.getText());
		RegistryFactory.writeRegistry(regbean);
		
		regbean= Helper.singleton().zenvirixCfg.getRegBeanXorNew("tombola.scheda.width");
		regbean.setRegValue(jTextWidthPx.getText());
		RegistryFactory.writeRegistry(regbean);
		
		// Throws NumberFormatException on empty or non-numeric text. Zero or a negative number
		// passes, and the worker loop then prints nothing.
		int nrcartelle=Integer.parseInt(jTextNrCartelle.getText());
		log.info("nrcartelle="+nrcartelle);
		int nrschede=Integer.parseInt(jComboNrSchede.getSelectedItem().toString());
		log.info("nrschede="+nrschede);
		if(nrschede<1 || nrschede>6)
			throw new IllegalArgumentException("nrschede="+nrschede);
		// When this check fails, the limit message is always shown. The request is then refused if
		// existing schede plus the new ones reach 18: with 0 existing, 5 cartelle × 3 schede = 15
		// passes, while 6 × 3 = 18 throws.
		if(!Helper.singleton().zenvirixCfg.hasRegistrationFor(4)) {
			JOptionPane.showMessageDialog(this, "<html>La versione dimostrativa permette la stampa di 18 cartelle.<br/><br/>Acquista il pacchetto SMS per sboccare questo limite.",   
					I18n.s("Tombola"), JOptionPane.INFORMATION_MESSAGE);
			if((TombolaFactory.countSchede() + (nrcartelle*nrschede)) >= 18)
				throw new Exception(I18n.ZENVIRIX_NOT_REGISTRED+"\nMax "+I18n.s("Schede tombola")+": "+18);
		}
		
		// The constructor runs here on the event thread: it parses the pause and width fields and
		// resets the progress bar before the background work starts.
		this.pcWorker= new PrintCartelleWorker(nrcartelle,nrschede);
		// Registered before execute() so the DONE state change cannot be missed.
		this.pcWorker.addPropertyChangeListener(this);
	
		this.pcWorker.execute();
		log.info("running pcWorker.execute in background");
	}
	/**
	 * STAMPA
	 * 
	 * @param sessionName
	 * @param beans
	 * @param width_pixel
	 * @throws Exception
	 */
	private void printCartella(String sessionName, TombolaBean[]beans, int width_pixel) throws Exception {
		// Each enabled printer of this host that is not ticket-only receives the whole cartella,
		// so with two such printers it prints twice.
		ArrayList<PrinterBean> al= PrinterFactory.selectByHostname(Helper.singleton().zenvirixCfg.getHostName());
		int count=0;
		for(PrinterBean bean: al) {
			if(!bean.isPrn_Enabled())
				continue;
			if(bean.isPrn_Onlyticket())
				continue;
			count++;
			Font font = PrinterExtra.deserialize_fontjson_to_Font(bean.getPrn_fontjson());
			int width_px=width_pixel;
			// The height is half the width, for example 200 px wide gives 100 px high.
			int height_px=width_pixel/2;
			String [] sessionArray = new String[beans.length];
			BufferedImage[] imgArray = new BufferedImage[beans.length];
			String [] keyArray = new String[beans.length];
			// One image and one key per scheda, with the session name repeated so the three arrays
			// stay aligned by index.
			for(int x=0; x<beans.length; x++) {
				sessionArray[x]=sessionName;
				imgArray[x]=IMAGECreator.convertToImage(width_px, height_px, font, beans[x].getTomb_Scheda64());
				keyArray[x]=""+beans[x].getTomb_Key();
			}
			// The estraz value is taken from beans[0] for the whole cartella, so beans must not be
			// empty.
			PrinterManager.printFlowTombola(bean, PrinterManager.loadEscDriver(bean), beans[0].getTomb_Estraz(), sessionArray, imgArray, keyArray);
		}
		// Thrown on the worker thread, so it reaches the user through get() in propertyChange.
		if(count==0) {
			throw new Exception(I18n.s("Per stampare le cartelle devi configurare una stampante grafica o termica"));
		}
	}
	/**
	 * stampa le cartelle in background
	 */
	public class PrintCartelleWorker extends SwingWorker<Void,Integer> {
		public PrintCartelleWorker(int nrcartelle, int nrschede) {
			this.nrcartelle= nrcartelle;
			this.nrschede= nrschede;
			// A non-numeric pause or width throws here, inside print_in_bg, so actionPerformed
			// shows the error and re-enables Print.
			this.sleepsec= Integer.parseInt(jTextSleepSec.getText());
			this.widthpx= Integer.parseInt(jTextWidthPx.getText());
			this.sessionName= jTextNomeSessione.getText();
			jProgressBarCartelle.setValue(0);
			jProgressBarCartelle.setMaximum(this.nrcartelle);
		}
		int nrcartelle;
		int nrschede;
		int sleepsec;
		int widthpx;
		String sessionName;
		@Override
		protected Void doInBackground() throws Exception {
			// Cancellation is checked once per cartella, before its pause.
			for(int x=0; !(isCancelled()) && (x<nrcartelle); x++) {
				// The pause happens only between cartelle: 3 cartelle with 3 s give two pauses, 6
				// s in total.
				if(x>0 && sleepsec>0) {
					log.info("printing "+(x+1)+"/"+nrcartelle+" (sleepsec="+sleepsec+")");
					// An interrupt is ignored and the loop goes on to print.
					try { Thread.sleep(sleepsec*1000); } catch(InterruptedException ex) {}
				}
				// Published before printing, so the bar shows the cartella currently being
				// printed.
				publish(new Integer[] { x });
				TombolaBean[] beans= TombolaLogic.get_next_cartella_seq(sessionName, nrschede);
				printCartella(sessionName,beans,widthpx);
			}
			return null;
		}
		@Override
		protected void process(List<Integer> chunks) {
			if(chunks.size()>0) {
				// publish calls may be merged into one chunk list, so only the last index matters.
				// It is 0-based, hence +1.
				int x= 1 + chunks.get(chunks.size()-1).intValue();
				jProgressBarCartelle.setValue(x);
				jProgressBarCartelle.setString(""+x+"/"+nrcartelle);
				// For example, 10 cartelle, x=4 and 3 s give (10−4)×3 = 18 s, shown as "- 0:18".
				int diff= (nrcartelle-x)*sleepsec;
				int cdown_minuti= diff/60;
				int cdown_resto_sec= diff%60;
				jLabel_cdown.setText(String.format("- %d:%02d", cdown_minuti,cdown_resto_sec));
			}
		}
	} // fine PrintCartelleWorker
} // fine
