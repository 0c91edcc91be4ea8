/*
 * Shows the price list in a scrolling JTable backed by PriceGridModel, colouring rows by area and
 * article availability and giving each article's long description as a tooltip. A double click or
 * Enter on an addable article adds one unit of it to the ticket through TicketOne. Dragging rows
 * hands off to PriceGridTransferHandler, which reorders articles and areas. The public methods
 * report selected keys and pass availability and text filters to the model, each followed by a
 * full rebuild.
 */
package zenvirix.gui;

import zenvirix.biz.TicketOne;
import zenvirix.dao.ArticleBean;
import zenvirix.dao.ArticleCache;
import zenvirix.util.CentInteger;
import zenvirix.util.I18n;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.DropMode;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.TransferHandler;
import javax.swing.UIManager;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumnModel;

/**
 * La tabella che contiene la lista dei prezzi.<br>
 */
public class PriceGridPanel extends JPanel {
	/*====================================================================
	 * constants
	 *====================================================================*/

	private static Logger log = Logger.getLogger(PriceGridPanel.class.getName());

	/*
	 * colors
	 */
	public static final Color ART_RED = new Color(0xcc0000);

	public static final Color ART_ORANGE = new Color(0xff6600);

	public static final Color ART_DGRAY = new Color(0x999999);
	
	/**
	 * Background colour of area header rows.
	 */
	public static final Color AREA_GRAY = new Color(0xfffd94);

	/*====================================================================
	 * members
	 *====================================================================*/

	PriceGridModel priceGridModel;
	
	/*
	 * componenti
	 */
	JTable jTableList;

	/*====================================================================
	 * code
	 *====================================================================*/
	
	/**
	 * Costruttore.
	 */
	public PriceGridPanel() throws Exception {
		build();
	}

	/**
	 * Costruisce il GUI.
	 */
	private void build() throws Exception {
		/*
		 * frame setup
		 */
		setLayout(new GridBagLayout());
		GridBagConstraints gridBagConstraints;

		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.fill = GridBagConstraints.BOTH;
		gridBagConstraints.insets = new Insets(2, 2, 2, 2);
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.weighty = 1.0;
		gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;

		// The model loads the list in its constructor, so rows exist before the table and its
		// column widths are set up.
		priceGridModel = new PriceGridModel();
		
		jTableList = new JTable(priceGridModel) {
			/**
			 * Override to color the rows by type and availability.
			 */
			@Override
			public Component prepareRenderer(TableCellRenderer renderer, int row, int column) {
				Component comp = super.prepareRenderer(renderer, row, column);
				// Selected cells keep the look-and-feel selection colours; type and availability
				// colours apply only to unselected cells.
				if (!isCellSelected(row, column)) {
					if (priceGridModel.isRep(row)) {
						comp.setBackground(AREA_GRAY);
						comp.setForeground(UIManager.getColor("Table.foreground"));
					} else {
						comp.setBackground(UIManager.getColor("Table.background"));
						// Maps isArtAvaiable2: -2 (zero quantity) orange, -3 (hidden) dark gray, 0
						// or -1 (missing, failed or disabled) red, 1 the default colour. The order
						// matters, since -2 and -3 also satisfy i <= 0.
						int i = priceGridModel.isArtAvaiable2(row);
						if (i == -2)
							comp.setForeground(ART_ORANGE);
						else if (i == -3)
							comp.setForeground(ART_DGRAY);
						else if (i <= 0)
							comp.setForeground(ART_RED);
						else
							comp.setForeground(UIManager.getColor("Table.foreground"));
					}
				} else {
					comp.setBackground(UIManager.getColor("Table.selectionBackground"));
					comp.setForeground(UIManager.getColor("Table.selectionForeground"));
				}
				
				return comp;
			}

			/**
			 * Override to provide ToolTips.
			 */
			@Override
			public String getToolTipText(MouseEvent e) {
				try {
					Point p = e.getPoint();
					// rowAtPoint gives -1 outside any row; the model's array access then throws
					// and the catch returns no tooltip.
					int row = rowAtPoint(p);
					int col = columnAtPoint(p);
					
					// Area rows give a null key and therefore no tooltip.
					Integer key = priceGridModel.getArtKeyFromIndex(row);
					
					if (key == null)
						return (null);
					
					ArticleBean article = 
						ArticleCache.singleton().articleData(key);
					
					return (article.getLongDesc());
				} catch (Exception ex) {
					return (null);
				}
			} // getToolTipText()
		};
		jTableList.setShowGrid(false);
		jTableList.setIntercellSpacing(new Dimension(0, 0));

		//set the cell renderer for 'CentInteger' columns
		jTableList.setDefaultRenderer(CentInteger.class, new CentIntegerTableCellRenderer());
		
		// Widths come from the model's preferredWidth table, matched by column index.
		TableColumnModel columnModel = jTableList.getColumnModel();
		for (int i = 0; i < priceGridModel.getColumnCount(); i++) {
			columnModel.getColumn(i).setPreferredWidth(priceGridModel.getColumnWidth(i));
		}
		
		// The viewport starts at the table's full preferred size, so its initial height covers
		// every row loaded at construction.
		jTableList.setPreferredScrollableViewportSize(jTableList.getPreferredSize());

		// Binding these keys to an action name the table's ActionMap does not hold stops the table
		// from handling them, for example F2 starting an edit or Escape cancelling one, so they
		// stay free for bindings higher in the component tree.
		jTableList.getInputMap(JTable.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_F2, 0), "none");
		jTableList.getInputMap(JTable.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_F5, 0), "none");
		jTableList.getInputMap(JTable.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_F6, 0), "none");
		jTableList.getInputMap(JTable.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_F7, 0), "none");
		jTableList.getInputMap(JTable.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_F8, 0), "none");
		jTableList.getInputMap(JTable.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "none");

		add(new JScrollPane(jTableList), gridBagConstraints);

		/*
		 * drag&drop enabled on this object
		 */
		jTableList.setDragEnabled(true);
		// With INSERT_ROWS the drop location is a gap between rows; PriceGridTransferHandler reads
		// it as the index of the row the item goes before, or the row count for the end.
		jTableList.setDropMode(DropMode.INSERT_ROWS);
		jTableList.setTransferHandler(new PriceGridTransferHandler(jTableList));		
		jTableList.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);

		// Dragging is started by hand: every drag motion event is consumed and asks the transfer
		// handler to export as MOVE.
		jTableList.addMouseMotionListener(new MouseMotionListener() {
      public void mouseDragged(MouseEvent e) {
        e.consume();
        JComponent c = (JComponent)e.getSource();
        TransferHandler th = c.getTransferHandler();
        th.exportAsDrag(c, e, TransferHandler.MOVE);
      }
      
      public void mouseMoved(MouseEvent e) {}
		});

		/*
		 * mouse click provides the article
		 */
		jTableList.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent evt) {
				try {
					// Single clicks only select; the checks that follow match the Enter handler
					// below.
					if (evt.getClickCount() < 2)
						return;

					int idx = jTableList.getSelectedRow();
					
					if (idx < 0)
						return;
					
					// Area rows and unavailable articles stop here, so only an available article
					// reaches the type check.
					if (priceGridModel.isArtAvaiable(idx) == false)
						return;
					
					int artType = priceGridModel.getArtTypeFromIndex(idx);
					
					// Type 0 means there is no article at the row (see getArtTypeFromIndex);
					// modifiers are not added on their own.
					if (artType == 0 || artType == ArticleBean.ART_TYPE_MODIFIER)
						return;
					
					Integer artKey = priceGridModel.getArtKeyFromIndex(idx);
					
					TicketOne.singleton().addItem2(1, artKey, true, true);
				} catch (Exception exi) {
					log.log(Level.SEVERE, "exception", exi);
					// The exception message is passed through I18n and shown in a dialog, so a
					// failure while adding reaches the user as well as the log.
					JOptionPane.showMessageDialog(null, I18n.s(exi
							.getMessage()));
				}
			}
		});

		/*
		 * con 'return' provides the article
		 */
		jTableList.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				try {
					if (e.getKeyCode() == KeyEvent.VK_ENTER) {
						// Consuming Enter in the key listener prevents JTable's own Enter binding,
						// which moves the selection to the next row, from running.
						e.consume();
					} else {
						return;
					}
					
					int idx = jTableList.getSelectedRow();
					
					if (idx < 0)
						return;
					
					if (priceGridModel.isArtAvaiable(idx) == false)
						return;
					
					int artType = priceGridModel.getArtTypeFromIndex(idx);
					
					if (artType == 0 || artType == ArticleBean.ART_TYPE_MODIFIER)
						return;
					
					Integer artKey = priceGridModel.getArtKeyFromIndex(idx);
										
					TicketOne.singleton().addItem2(1, artKey, true, true);
					
					// Unlike a double click, Enter clears the selection after adding, so pressing
					// Enter again does nothing until a row is chosen.
					jTableList.clearSelection();
					
				} catch (Exception exi) {
					log.log(Level.SEVERE, "exception", exi);
					JOptionPane.showMessageDialog(null, I18n.s(exi
							.getMessage()));
				}
			}
		});
	}

	/*====================================================================
	 * public methods
	 *====================================================================*/
	
	/**
	 * @return The keys of the selected articles (null for area rows)
	 */
	public Integer[] getAllSelectedArticle() {
		// One entry per selected row in ascending row order.
		int[] idx = jTableList.getSelectedRows();
		
		Integer[] artKey = new Integer[idx.length]; 
		
		for (int i = 0; i < idx.length; i++) {
			artKey[i] = priceGridModel.getArtKeyFromIndex(idx[i]); 
		}
		
		return (artKey);
	}

	public void setSelectedArticle(Integer artKey) throws Exception {
		// getIndexFromKey returns the first row holding this number, which may be an area header
		// with the same key; -1 leaves the selection unchanged.
		int idx = priceGridModel.getIndexFromKey(artKey);
		
		log.info("key idx=" + idx);
		
		if (idx >= 0)
			jTableList.setRowSelectionInterval(idx, idx);
	}
	
	/**
	 * @return The keys of the selected areas (null for article rows)
	 */
	public Integer[] getAllSelectedArea() {
		int[] idx = jTableList.getSelectedRows();
		
		Integer[] artKey = new Integer[idx.length]; 
		
		for (int i = 0; i < idx.length; i++) {
			artKey[i] = priceGridModel.getAreaKeyFromIndex(idx[i]); 
		}
		
		return (artKey);
	}
	
	/*
	 * Setta o il filtro (true) o mostra tutti gli articoli (false)
	 */
	public void showOnlyAvaiable(boolean yn) throws Exception {
		// The flag is read only inside updateList, so the list is rebuilt at once for the change
		// to show.
		priceGridModel.onlyAvaiable = yn;
		priceGridModel.updateList();
	}
	
	/*
	 * Setta o il filtro delle descrizioni
	 */
	public void filterDescriptions(String key) throws Exception {
		// Null or empty clears the description filter.
		priceGridModel.filter_desc = key;
		priceGridModel.updateList();
	}
	
	
	public void clearSelection() {
		log.fine(">>clearSelection");
		jTableList.clearSelection();
	}
}
