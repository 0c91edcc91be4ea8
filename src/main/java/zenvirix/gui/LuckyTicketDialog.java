/*
 * Shows a modal dialog that edits the lucky-ticket registry entries: how many receipts to count
 * between draws, the minimum receipt amount, and the article keys to give away. dialog() must be
 * used to open it. It calls load to fill the fields and preselect the matching articles, then
 * packs and shows the dialog, which blocks because the dialog is modal. Ok runs save, which writes
 * the three entries one after another, and then hides the dialog. Cancel, Escape and the close box
 * only hide it, so the same instance can be shown again.
 */
package zenvirix.gui;

import zenvirix.dao.ArticleBean;
import zenvirix.dao.ArticleCache;
import zenvirix.dao.RegistryBean;
import zenvirix.dao.RegistryFactory;
import zenvirix.util.CentInteger;
import zenvirix.util.CommaField;
import zenvirix.util.GuiUtils;
import zenvirix.util.Helper;
import zenvirix.util.I18n;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.AbstractListModel;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.border.TitledBorder;

/**
 * Dialog that updates the registry entries ticket.lucky.every,
 * ticket.lucky.minpay and ticket.lucky.artcsv (articles to give away).
 */
public final class LuckyTicketDialog extends JDialog implements ActionListener {
	private static Logger log = Logger.getLogger(LuckyTicketDialog.class
			.getName());

	JButton jButtonOk;

	JButton jButtonCancel;

	JTextField jTextEvery;

	JTextField jTextMinpay;

	JList jListArticles;

	JCheckBox jCheckOnoff;

	/**
	 * Replaced on every load. The list model reads it by index, so the indices selected in the
	 * JList map directly to entries of this list in save.
	 */
	ArrayList<ArticleBean> articleList = new ArrayList<ArticleBean>();

	/** Costruttore del dialog. */
	public LuckyTicketDialog(JFrame owner) {
		super(owner, true);

		build();
		setLocationRelativeTo(owner);
	}

	// costruisce il gui
	private void build() {
		setTitle(I18n.s("Lucky ticket"));
		// Closing only hides the dialog, so the next dialog() call reloads the values into the
		// same components.
		setDefaultCloseOperation(HIDE_ON_CLOSE);

		getContentPane().setLayout(new BorderLayout());

		JPanel jPanel1 = new JPanel();
		jPanel1.setLayout(new GridBagLayout());
		jPanel1.setBorder(new TitledBorder(I18n.s("Lucky ticket")));

		GridBagConstraints cL = new GridBagConstraints();
		cL.anchor = GridBagConstraints.LINE_START;
		cL.insets = new Insets(2, 2, 2, 2);

		GridBagConstraints cR = new GridBagConstraints();
		cR.anchor = GridBagConstraints.LINE_START;
		cR.gridwidth = GridBagConstraints.REMAINDER;
		cR.insets = new Insets(2, 2, 2, 2);

		jPanel1.add(new JLabel(I18n.s("Lucky ticket")), cL);
		jCheckOnoff = new JCheckBox(I18n.s("enabled"), false);
		jCheckOnoff.addActionListener(this);
		jPanel1.add(jCheckOnoff, cR);

		jPanel1.add(new JLabel(I18n.s("Numero scontrini")), cL);
		jTextEvery = new JTextField(10);
		jTextEvery.addFocusListener(FocusSelectAllAdapter.singleton);
		jPanel1.add(jTextEvery, cR);
		jPanel1.add(new JLabel(""), cL);
		jPanel1.add(new JLabel(
				I18n
						.s("ogni quanti scontrini ripetere l'estrazione")),
				cR);

		jPanel1.add(new JLabel(I18n
				.s("Importo scontrino" /* "minimum payment" */)),
				cL);
		jTextMinpay = new JTextField(10);
		jTextMinpay.addFocusListener(FocusSelectAllAdapter.singleton);
		jPanel1.add(jTextMinpay, cR);
		jPanel1.add(new JLabel(""), cL);
		jPanel1
				.add(
						new JLabel(
								I18n
										.s("importo minimo dello scontrino sotto il quale evitare l'omaggio")),
						cR);

		jPanel1.add(new JLabel(I18n.s("Regala" /* "to give away" */)), cL);

		jListArticles = new JList();
		jListArticles.setModel(new AbstractListModel() {
			public int getSize() {
				return articleList.size();
			}

			// index -1 notifies the list that the contents changed
			public Object getElementAt(int index) {
				// Calling with -1 fires contentsChanged so the JList re-reads the list after load
				// has replaced articleList. It returns no element.
				if (index == -1) {
					fireContentsChanged(this, 0, getSize());
					return null;
				} else {
					ArticleBean bean = articleList.get(index);
					return bean.getShortDesc();
				}
			}
		});
		jListArticles.setVisibleRowCount(10);
		jListArticles.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		jPanel1.add(new JScrollPane(jListArticles), cR);
		jPanel1.add(new JLabel(""), cL);
		jPanel1
				.add(
						new JLabel(
								I18n
										.s("usa ctrl e shift per selezionare (ad esempio) la birra e il buono omaggio")),
						cR);

		getContentPane().add(jPanel1, BorderLayout.CENTER);

		JPanel jPanel2 = new JPanel();
		jPanel2.setLayout(new BoxLayout(jPanel2, BoxLayout.PAGE_AXIS));
		jPanel2.add(new JLabel(" "));

		jButtonOk = new JButton(I18n.s("Ok"));
		jButtonOk.setDefaultCapable(true);
		jButtonOk.addActionListener(this);
		jPanel2.add(jButtonOk);

		jButtonCancel = new JButton(I18n.s("Cancel"));
		jButtonCancel.addActionListener(this);
		jPanel2.add(jButtonCancel);

		getContentPane().add(jPanel2, BorderLayout.LINE_END);

		getRootPane().setDefaultButton(jButtonOk);

		getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
				"escape");
		getRootPane().getActionMap().put("escape", new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				jButtonCancel.doClick();
			}
		});

	}

	public void actionPerformed(ActionEvent ae) {
		try {
			if (ae.getSource().equals(jButtonCancel)) {
				setVisible(false);
			} else if (ae.getSource().equals(jButtonOk)) {
				save();
				setVisible(false);
			} else if (ae.getSource().equals(jCheckOnoff)) {
				// Turning the lottery on proposes 50 receipts. Turning it off disables the field
				// and sets it to 0, which save then stores as the every value.
				if (jCheckOnoff.isSelected()) {
					jTextEvery.setEnabled(true);
					jTextEvery.setText("50");
				} else {
					jTextEvery.setEnabled(false);
					jTextEvery.setText("0");
				}
			}
		} catch (Exception ex) {
			GuiUtils.showException(this, ex);
		}
	}

	/**
	 * load runs before pack, so the dialog is sized to the article list that was just read.
	 */
	public void dialog() throws Exception {
		load();
		pack();
		setVisible(true);
	}

	private void load() throws Exception {
		int every = Helper.singleton().zenvirixCfg.intRegProperty("ticket.lucky.every");
		CommaField cf = new CommaField(Helper.singleton().zenvirixCfg.getRegProperty(
				"ticket.lucky.artcsv", ""));
		int minpay = Helper.singleton().zenvirixCfg.intRegProperty("ticket.lucky.minpay");

		// A stored every greater than 0 means enabled. Zero or a negative value shows the checkbox
		// cleared and the field disabled with 0.
		jCheckOnoff.setSelected(every > 0);

		if (jCheckOnoff.isSelected()) {
			jTextEvery.setEnabled(true);
			jTextEvery.setText("" + every);
		} else {
			jTextEvery.setEnabled(false);
			jTextEvery.setText("0");
		}

		jTextMinpay.setText(CentInteger.toString(minpay, false));
		ArticleCache.singleton();

		articleList = ArticleCache.selectArticlesNormal(true);

		jListArticles.clearSelection();

		for (int i = 0; i < articleList.size(); i++) {
			ArticleBean bean = articleList.get(i);

			// Each row whose article key is in the stored CSV is added to the selection. For
			// example, if the keys of rows 2 and 5 are listed, exactly those two rows start
			// selected.
			if (cf.contains(bean.getArtKey())) {
				jListArticles.addSelectionInterval(i, i);
			}
		}

		// Refreshes the JList against the newly loaded articleList.
		jListArticles.getModel().getElementAt(-1);
	}

	private void save() throws Exception {
		// Text that is not an integer throws here, before any write. actionPerformed shows the
		// error, and the dialog stays open.
		int every = Integer.parseInt(jTextEvery.getText());
		log.info("every=" + every);
		int ix[] = jListArticles.getSelectedIndices();
		// At least one article must be selected even when the lottery is turned off. When none is,
		// nothing is written.
		if (ix.length <= 0) {
			throw new Exception("selezionare almeno un articolo");
		}

		RegistryBean regBean = Helper.singleton().zenvirixCfg.getRegBeanXorNew("ticket.lucky.every");
		regBean.setRegValue("" + every);
		RegistryFactory.writeRegistry(regBean);

		// A parse failure here comes after the every entry has already been written.
		int minpay = CentInteger.parseInt(jTextMinpay.getText());
		log.info("minpay=" + minpay);

		regBean = Helper.singleton().zenvirixCfg.getRegBeanXorNew("ticket.lucky.minpay");
		regBean.setRegValue("" + minpay);
		RegistryFactory.writeRegistry(regBean);

		CommaField cf = new CommaField();
		// getSelectedIndices returns ascending indices, so keys are added in list order.
		for (int i : ix) {
			ArticleBean article = articleList.get(i);
			cf.add(article.getArtKey(), true);
		}

		regBean = Helper.singleton().zenvirixCfg.getRegBeanXorNew("ticket.lucky.artcsv");
		regBean.setRegValue(cf.getCsv());
		log.info("artcsv=" + cf.getCsv());
		RegistryFactory.writeRegistry(regBean);
	}

}
