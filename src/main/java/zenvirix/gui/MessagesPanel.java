package zenvirix.gui;

import zenvirix.msg.MessageListener;
import zenvirix.msg.Sender;
import zenvirix.util.Helper;

import java.awt.BorderLayout;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/**
 * Pannello messaggi in fondo a MainFrame: mostra sempre i messaggi di testo (tipo 1) e di piatto
 * pronto (tipo 13); gli altri (sistema e modifiche alle tabelle) solo dopo showAllMessages(true).
 */
public final class MessagesPanel extends JPanel implements MessageListener {
	private static Logger log = Logger.getLogger(MessagesPanel.class.getName());

	/** Used on the event thread only. */
	private SimpleDateFormat sdfTime = new SimpleDateFormat("HH:mm:ss");

	JTextArea jTextMessages;

	/** Read and written on the event thread only. */
	private boolean showAll = false;

	public MessagesPanel() {
		super(new BorderLayout());
		jTextMessages = new JTextArea(5, 40);
		jTextMessages.setEditable(false);
		add(new JScrollPane(jTextMessages), BorderLayout.CENTER);
		// Subscribes to every type; the filter is applied only when a message is shown.
		Helper.singleton().receiver.addListener(Sender.TYPE_ALL, this);
	}

	/**
	 * Appends the text as it is; the caller supplies any newline.
	 */
	public void append_simple_text(final String text) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				append(text);
			}
		});
	}

	public void showAllMessages(boolean bool) {
		// Affects only messages shown afterwards; messages already filtered out are not brought
		// back.
		showAll = bool;
	}

	/**
	 * Messages arrive on the multicast thread (or the sender's, with the local sender), so the
	 * text area is changed on the event thread.
	 */
	public void manageMessage(final byte type, final String host, final String message) {
		// The time is taken on arrival, not when the event thread gets to the message.
		final Date when = new Date();
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				if (type != Sender.TYPE_TEXT && type != Sender.TYPE_READY_DISH && !showAll)
					return;
				append(sdfTime.format(when) + " " + host + ": " + message + "\n");
			}
		});
	}

	private void append(String text) {
		try {
			jTextMessages.append(text);
			// Moving the caret to the end scrolls to the newest line.
			jTextMessages.setCaretPosition(jTextMessages.getDocument().getLength());
		} catch (Exception e) {
			log.log(Level.SEVERE, "failure", e);
		}
	}
}
