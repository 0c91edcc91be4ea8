/*
 * Displays an HTML page served by the application's own HTTP server in a read-only editor pane.
 * The pane shows a placeholder until reload() fetches the page. Clicking a link opens it in the
 * system browser instead of inside the pane.
 */
package zenvirix.gui;

import zenvirix.util.GuiUtils;
import zenvirix.util.Helper;

import java.awt.BorderLayout;
import java.awt.Desktop;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.logging.Logger;

import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.text.Document;

public final class WcPanel extends JPanel implements ActionListener, HyperlinkListener {
	private static final Logger log = Logger.getLogger(WcPanel.class.getName());

	JEditorPane htmlPane = null;

	public WcPanel() throws Exception{
		build();
	}
	private void build() throws Exception {
		this.setLayout(new BorderLayout());
		htmlPane = new JEditorPane("text/html", "(Loading...)");
		htmlPane.setEditable(false);
		htmlPane.addHyperlinkListener(this);
		this.add(new JScrollPane(htmlPane), BorderLayout.CENTER);
	}
	@Override
	public void actionPerformed(ActionEvent e) {

	}
	@Override
	public void hyperlinkUpdate(HyperlinkEvent e) {
		try {
			// Only clicks are handled, so hovering over a link does nothing.
			if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
				Desktop.getDesktop().browse(e.getURL().toURI());
			}
		}catch (Exception ie) {
			// A browse failure, for example when no desktop browser is supported, is reported in a
			// dialog.
			GuiUtils.showException(this, ie);
		}
	}
	public void reload() throws Exception {
		log.info("WcPanel.reload()");
		// clear the stream property so that setPage reloads the same URL
		htmlPane.getDocument().putProperty(Document.StreamDescriptionProperty, null);
		// The page path is fixed and is appended to the base URL that Helper provides.
		String url =Helper.singleton().getBasicHttpdUrl() + "/wcpanel.jssp";
		htmlPane.setPage(url);
	}
}
