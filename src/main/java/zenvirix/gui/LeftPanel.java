/*
 * Builds the main tabbed panel, with a tab set that depends on configuration: Buttons and List
 * always, Sala when ticket.payment.onoff is set, Sms Inbox when sms.menu.onoff is set, and
 * Applications in server mode. A change listener stores the selected tab index in a registry entry
 * keyed by host name. After the listener is attached, build restores that index. Because the index
 * is positional, changing the flags between runs can make the same stored index open a different
 * tab.
 */
package zenvirix.gui;

import zenvirix.dao.RegistryBean;
import zenvirix.dao.RegistryFactory;
import zenvirix.util.Helper;
import zenvirix.util.I18n;

import java.awt.Component;
import java.awt.Font;
import java.awt.GridLayout;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Main GUI elements, organised in tabs. The last selected tab is remembered
 * per host.
 *
 */

public final class LeftPanel extends JPanel {
	private static final Logger log = Logger.getLogger(LeftPanel.class.getName());

	// sotto pannello servizi
	ButtonsPanel buttonsPanel = null;

	// sotto pannello articoli e listino
	PriceGridPanel priceGridPanel = null;

	SmswallPanel smswallPanel = null;

	/** costruttore */
	public LeftPanel() throws Exception {
		build();
	}

	/** costruisce il gui */
	private void build() throws Exception {
		setLayout(new GridLayout());

		final JTabbedPane tab = new JTabbedPane(JTabbedPane.TOP);
		Font f1 = tab.getFont();
		// deriveFont(float) sets a new point size, so a 12pt default tab font becomes 20.4pt.
		Font f2 = f1.deriveFont(1.7f * f1.getSize());
		tab.setFont(f2);

		buttonsPanel = new ButtonsPanel();
		tab.addTab(I18n.s("Buttons"), buttonsPanel);

		priceGridPanel = new PriceGridPanel();
		tab.addTab(I18n.s("List"), new PriceListPanel(priceGridPanel));

		// se sono attivi i tavoli
		if (Helper.singleton().zenvirixCfg.isRegProperty("ticket.payment.onoff")) {
			tab.addTab(I18n.s("Sala"), new SeatsPanel());
		}

		if (Helper.singleton().zenvirixCfg.isRegProperty("sms.menu.onoff")) {
			smswallPanel = new SmswallPanel();
			tab.addTab(I18n.s("Sms Inbox"), smswallPanel);
		}

		// se siamo in modalita server
		if (Helper.singleton().zenvirixCfg.isServer()) {
			WcPanel wcPanel = new WcPanel();
			tab.addTab(I18n.s("Applications"), wcPanel);
		}

		add(tab);

		// On every selection change, an Applications tab being shown is reloaded, and then the new
		// index is written. Any exception from these steps is logged, and the tab switch still
		// takes effect.
		tab.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent event) {
				try {
					JTabbedPane srt = (JTabbedPane) event.getSource();
					Component c = srt.getSelectedComponent();

					if (c != null && c instanceof WcPanel) {
						((WcPanel) c).reload();
					}

					String k = "gui.leftpanel." + Helper.singleton().zenvirixCfg.getHostName() + ".tab.idx";
					RegistryBean regBean = Helper.singleton().zenvirixCfg.getRegBeanXorNew(k);
					regBean.setRegValue("" + srt.getSelectedIndex());
					RegistryFactory.writeRegistry(regBean);
				} catch (Exception ex) {
					log.log(Level.SEVERE, "exception", ex);
				}
			}
		});

		// ripristina ultimo o primo
		String key = "gui.leftpanel." + Helper.singleton().zenvirixCfg.getHostName() + ".tab.idx";
		int currValue = Helper.singleton().zenvirixCfg.intRegProperty(key, -1);

		// The default of -1 leaves the first tab selected, and a stored index beyond the current
		// tab count is ignored. Selecting a nonzero index here fires the listener above, which
		// writes the same value back.
		if (currValue >= 0 && currValue < tab.getTabCount()) {
			tab.setSelectedIndex(currValue);
		}

	}

}
