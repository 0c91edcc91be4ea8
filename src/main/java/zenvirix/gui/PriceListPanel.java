/*
 * Builds a toolbar above the given price grid and wires each control to an action. The area and
 * article buttons (new area, new article, edit) appear only when AuthAndAcl grants the current
 * user "AP". The on/off and quantity buttons always appear. Every button hands off to
 * MainFrame.the(), which acts on whatever is selected there. Each edit of the search field re-runs
 * the grid's description filter with the field's full text.
 */
package zenvirix.gui;

import zenvirix.biz.AuthAndAcl;
import zenvirix.dao.ArticleBean;
import zenvirix.util.GuiUtils;
import zenvirix.util.Helper;
import zenvirix.util.I18n;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.logging.Logger;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.anon.JRoundButton;
import org.anon.WrapLayout;

public class PriceListPanel extends JPanel {
	private static Logger  log  = Logger.getLogger(PriceListPanel.class.getName());
	PriceGridPanel    priceGridPanel;

	JTextField            jTextSearch;

	/**
	 * buildButtons runs before priceGridPanel is set. The search listener reads that field only
	 * when the text changes, so this order holds as long as nothing edits the field during
	 * construction.
	 */
	public PriceListPanel(PriceGridPanel pricePanel) {
		setLayout(new BorderLayout());
		add(buildButtons(), BorderLayout.NORTH);
		add(pricePanel, BorderLayout.CENTER);
		priceGridPanel = pricePanel;
		setAutoscrolls(true);
	}

	private JPanel buildButtons() {
		JPanel panel = new JPanel();
		panel.setLayout(new WrapLayout(0, 4, 5));

		// The permission is checked once, when the panel is built, so a later change of user
		// neither adds nor removes these three buttons.
		if (AuthAndAcl.isGuiPermitted(Helper.singleton().getCurrentUserBean(), "AP")) {
			JRoundButton jButtonNewArea = new JRoundButton(I18n.s("nuovo rep"), null, 2);
			jButtonNewArea.setButColor(ColorHelper.BGTOOL);
			jButtonNewArea.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					MainFrame.the().newArea();
				}
			});
			panel.add(jButtonNewArea);

			JRoundButton jButtonNewArticle = new JRoundButton(I18n.s("nuovo art"), "INS", 2);
			jButtonNewArticle.setButColor(ColorHelper.BGTOOL);
			jButtonNewArticle.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					MainFrame.the().newArticle(ArticleBean.ART_TYPE_NORMAL);
				}
			});
			panel.add(jButtonNewArticle);

			JRoundButton jEditArea = new JRoundButton(I18n.s("modifica"), "F2", 2);
			jEditArea.setButColor(ColorHelper.BGTOOL);
			jEditArea.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					MainFrame.the().propertyAreaOrArticleSelected();
				}
			});
			panel.add(jEditArea);
		}

		JRoundButton jButtonAbil = new JRoundButton(I18n.s("on/off"), "c F2", 2);
		jButtonAbil.setButColor(ColorHelper.BGTOOL);
		jButtonAbil.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				MainFrame.the().toggleArticleEnabledSelected();
			}
		});
		panel.add(jButtonAbil);

		JRoundButton jButtonQt = new JRoundButton(I18n.s("qt"), "s F2", 2);
		jButtonQt.setButColor(ColorHelper.BGTOOL);
		jButtonQt.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				MainFrame.the().setQtSelected();
			}
		});
		panel.add(jButtonQt);

		// Insertions and removals both refilter with the whole current text, so clearing the field
		// passes an empty string to filterDescriptions.
		DocumentListener documentListener = new DocumentListener() {
			public void changedUpdate(DocumentEvent e) {
				eval_filter();
			}
			public void insertUpdate(DocumentEvent e) {
				eval_filter();
			}
			public void removeUpdate(DocumentEvent e) {
				eval_filter();
			}
		};

		panel.add(new JLabel(" "));

		jTextSearch = new JTextField(8);
		jTextSearch.getDocument().addDocumentListener(documentListener);
		panel.add(jTextSearch);
		panel.add(new JLabel(" " + ">"));
		return panel;
	}

	/**
	 * An exception from the grid's filter is shown in a dialog over this panel rather than
	 * escaping from the document listener that called this.
	 */
	public void eval_filter() {
		try {
			priceGridPanel.filterDescriptions(jTextSearch.getText());
		} catch (Exception ex) {
			GuiUtils.showException(this, ex);
		}
	}
}
