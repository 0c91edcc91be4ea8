// Stand-in for the outside font chooser org.mariottini.JFontChooser: a panel with family list,
// style and size and a preview, shown in a modal dialog by showDialog.
package org.mariottini;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.ListSelectionModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/**
 * A panel with a font family list, a style box, a size spinner and a preview label, where any
 * change to the three controls redraws the preview. showDialog places the panel in a modal dialog.
 * Only the OK button copies the shown font into the font that getSelectedFont returns, and the
 * method then returns 0. Cancel or closing the window keeps the old font and returns 1.
 */
public class JFontChooser extends JPanel {
	private static Logger log = Logger.getLogger(JFontChooser.class.getName());

	private static final String[] STYLES = { "Plain", "Bold", "Italic", "Bold Italic" };

	private final JList<String> familyList;
	private final JComboBox<String> styleBox = new JComboBox<String>(STYLES);
	private final JSpinner sizeSpinner = new JSpinner(new SpinnerNumberModel(12, 4, 200, 1));
	private final JLabel preview = new JLabel("AaBbYyZz 0123 \u20ac", SwingConstants.CENTER);

	private Font selectedFont = new Font(Font.MONOSPACED, Font.PLAIN, 12);

	public JFontChooser() {
		super(new BorderLayout(5, 5));
		familyList = new JList<String>(
				GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames());
		familyList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		familyList.addListSelectionListener(e -> updatePreview());
		styleBox.addActionListener(e -> updatePreview());
		sizeSpinner.addChangeListener(e -> updatePreview());

		JScrollPane familyScroll = new JScrollPane(familyList);
		familyScroll.setPreferredSize(new Dimension(220, 200));
		add(familyScroll, BorderLayout.CENTER);
		JPanel right = new JPanel(new FlowLayout(FlowLayout.LEFT));
		right.setPreferredSize(new Dimension(140, 200));
		right.add(styleBox);
		right.add(sizeSpinner);
		add(right, BorderLayout.EAST);
		preview.setPreferredSize(new Dimension(360, 70));
		preview.setBorder(BorderFactory.createEtchedBorder());
		add(preview, BorderLayout.SOUTH);
		setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
		setSelectedFont(selectedFont);
	}

	public void setSelectedFont(Font font) {
		selectedFont = font;
		familyList.setSelectedValue(font.getFamily(), true);
		styleBox.setSelectedIndex(font.getStyle() & (Font.BOLD | Font.ITALIC));
		sizeSpinner.setValue(font.getSize());
		updatePreview();
	}

	public Font getSelectedFont() {
		return selectedFont;
	}

	/** The font the controls show; the family of the selected font when none is picked. */
	private Font chosenFont() {
		String family = familyList.getSelectedValue();
		if (family == null)
			family = selectedFont.getFamily();
		return new Font(family, styleBox.getSelectedIndex(), (Integer) sizeSpinner.getValue());
	}

	private void updatePreview() {
		preview.setFont(chosenFont());
	}

	/**
	 * Shows the chooser in a modal dialog over parent.
	 * @return 0 when confirmed with OK (getSelectedFont then gives the choice), 1 when cancelled
	 */
	public int showDialog(Component parent) {
		Window owner = parent instanceof Window ? (Window) parent
				: parent == null ? null : SwingUtilities.getWindowAncestor(parent);
		final JDialog dialog = new JDialog(owner, "Font", Dialog.ModalityType.APPLICATION_MODAL);
		final int[] result = { 1 };
		JButton ok = new JButton(UIManager.getString("OptionPane.okButtonText"));
		ok.addActionListener(e -> {
			result[0] = 0;
			selectedFont = chosenFont();
			dialog.dispose();
		});
		JButton cancel = new JButton(UIManager.getString("OptionPane.cancelButtonText"));
		cancel.addActionListener(e -> dialog.dispose());
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(ok);
		buttons.add(cancel);

		dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		dialog.add(this, BorderLayout.CENTER);
		dialog.add(buttons, BorderLayout.SOUTH);
		dialog.getRootPane().setDefaultButton(ok);
		dialog.pack();
		familyList.ensureIndexIsVisible(familyList.getSelectedIndex());
		dialog.setLocationRelativeTo(parent);
		dialog.setVisible(true);
		log.fine("font chooser result " + result[0] + " font " + selectedFont);
		return result[0];
	}
}
