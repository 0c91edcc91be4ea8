// Stand-in for the outside layout org.anon.WrapLayout: a FlowLayout whose rows wrap at the
// container width (inside a JScrollPane, the viewport width), with a marker that starts a new row.
package org.anon;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JViewport;

public class WrapLayout extends FlowLayout {

	/** zero-size component that makes the layout start a new row */
	private static class NewLine extends JComponent {
		NewLine() {
			setPreferredSize(new Dimension(0, 0));
		}
	}

	public WrapLayout() {
		super();
	}

	public WrapLayout(int align, int hgap, int vgap) {
		super(align, hgap, vgap);
	}

	/** A new marker each call: adding it to the container ends the current row. */
	public static Component getNewLineButton() {
		return new NewLine();
	}

	@Override
	public Dimension preferredLayoutSize(Container target) {
		return layout(target, false);
	}

	@Override
	public Dimension minimumLayoutSize(Container target) {
		// as high as the wrapped rows, as narrow as the widest component
		Dimension d = layout(target, false);
		Insets in = target.getInsets();
		int w = 0;
		for (Component c : target.getComponents())
			if (c.isVisible())
				w = Math.max(w, c.getPreferredSize().width);
		d.width = w + in.left + in.right + 2 * getHgap();
		return d;
	}

	@Override
	public void layoutContainer(Container target) {
		layout(target, true);
	}

	/** Lays the rows out (when place is true) and returns the size they take. */
	private Dimension layout(Container target, boolean place) {
		synchronized (target.getTreeLock()) {
			Insets in = target.getInsets();
			int hgap = getHgap();
			int vgap = getVgap();
			int width = target.getParent() instanceof JViewport ? target.getParent().getWidth() : target.getWidth();
			int maxWidth = width > 0 ? width - in.left - in.right - 2 * hgap : Integer.MAX_VALUE;

			List<Component> row = new ArrayList<Component>();
			int rowWidth = 0;
			int rowHeight = 0;
			int widest = 0;
			int y = in.top + vgap;
			for (Component c : target.getComponents()) {
				if (!c.isVisible())
					continue;
				boolean newLine = c instanceof NewLine;
				Dimension d = c.getPreferredSize();
				if (!row.isEmpty() && (newLine || rowWidth + hgap + d.width > maxWidth)) {
					if (place)
						placeRow(row, in.left + hgap, y, maxWidth == Integer.MAX_VALUE ? 0 : maxWidth - rowWidth, rowHeight);
					widest = Math.max(widest, rowWidth);
					y += rowHeight + vgap;
					row.clear();
					rowWidth = 0;
					rowHeight = 0;
				}
				if (newLine)
					continue;
				rowWidth += row.isEmpty() ? d.width : hgap + d.width;
				rowHeight = Math.max(rowHeight, d.height);
				row.add(c);
			}
			if (!row.isEmpty()) {
				if (place)
					placeRow(row, in.left + hgap, y, maxWidth == Integer.MAX_VALUE ? 0 : maxWidth - rowWidth, rowHeight);
				widest = Math.max(widest, rowWidth);
				y += rowHeight + vgap;
			}
			return new Dimension(widest + in.left + in.right + 2 * hgap, y + in.bottom);
		}
	}

	/** Places one row: aligned in the free width, each component centred in the row height. */
	private void placeRow(List<Component> row, int x, int y, int free, int rowHeight) {
		switch (getAlignment()) {
		case CENTER:   x += free / 2; break;
		case RIGHT:
		case TRAILING: x += free; break;
		default: break;
		}
		for (Component c : row) {
			Dimension d = c.getPreferredSize();
			c.setBounds(x, y + (rowHeight - d.height) / 2, d.width, d.height);
			x += d.width + getHgap();
		}
	}
}
