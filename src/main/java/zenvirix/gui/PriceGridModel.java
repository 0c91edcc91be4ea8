/*
 * Turns the article cache into a flat list of table rows in which area header rows sit ahead of
 * their articles, and answers JTable's cell, class and width queries from that list. updateList
 * walks the cache keys, applies the availability and description filters, and fills the parallel
 * arrays tblKeys and tblIsReps. Every row accessor indexes both arrays by the same row number.
 * Cell values are not stored: getValueAt and the availability helpers fetch the bean from
 * ArticleCache or AreaCache on each call. After the first build, area, article and user messages
 * each schedule a full rebuild on the Swing event thread.
 */
package zenvirix.gui;

import zenvirix.dao.AreaBean;
import zenvirix.dao.AreaCache;
import zenvirix.dao.ArticleBean;
import zenvirix.dao.ArticleCache;
import zenvirix.msg.MessageListener;
import zenvirix.msg.Sender;
import zenvirix.util.CentInteger;
import zenvirix.util.Helper;
import zenvirix.util.I18n;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.ImageIcon;
import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;

/**
 * Because the JTable is far more useful when bound to a business object, 
 * rather than a generic data store, you should subclass the AbstractTableModel. 
 * That way, you can create meaningful properties and methods on the model object.
 */
public final class PriceGridModel extends AbstractTableModel implements MessageListener {
	/*====================================================================
	 * costants
	 *====================================================================*/

	private static Logger log = Logger.getLogger(PriceGridModel.class.getName());

	/*====================================================================
	 * members
	 *====================================================================*/

	/**
	 * Articles/Areas definition
	 */
	
	String[] columnNames;

	/*
	 * also this arr is set in the constructor!
	 */
	Class[] columnClasses = null;
	
	/*
	 * size in pixel of columns
	 */
	int[] preferredWidth;
	
	/*
	 * tabella di interi dove memorizzo le chiavi:
	 * * per gli articoli (non reparti) la chiave dell'articolo
	 * * per i reparti la chiave del reparto
	 */
	Integer tblKeys[];
	/*
	 * tabella degli articoli/reps caricati ([i] == true -> rep)
	 */
	boolean tblIsReps[];
	
	/*
	 * icone
	 */
	ImageIcon icoArticle;
	/**
	 * Also the fallback icon in getValueAt for any article type not matched there, not only for
	 * modifiers.
	 */
	ImageIcon icoModifier;
	ImageIcon icoConstPrice;
	ImageIcon icoComposite;
	ImageIcon icoReparto;
	ImageIcon icoDiscountperc;
	ImageIcon icoDiscountfix;
	ImageIcon icoTag;
	
	/*
	 * default: show all the article
	 */
	boolean onlyAvaiable = false;

	/**
	 * Free-text filter set by PriceGridPanel.filterDescriptions; null or empty keeps every
	 * article, otherwise every whitespace-separated word must occur in the article text (see
	 * updateList).
	 */
	String filter_desc = null;
	
	/*====================================================================
	 * code
	 *====================================================================*/

	public PriceGridModel() throws Exception {
		try {
			icoArticle = new ImageIcon(getClass().getClassLoader().getResource("img/article.png"));
			icoModifier = new ImageIcon(getClass().getClassLoader().getResource("img/modifier.png"));
			icoConstPrice = new ImageIcon(getClass().getClassLoader().getResource("img/constprice.png"));
			icoDiscountperc = new ImageIcon(getClass()
					.getClassLoader().getResource("img/discountperc.png"));
			icoDiscountfix = new ImageIcon(getClass()
					.getClassLoader().getResource("img/discountfix.png"));
			icoTag = new ImageIcon(getClass().getClassLoader().getResource("img/arttag.png"));
			icoReparto = new ImageIcon(getClass().getClassLoader().getResource("img/area.png"));
			icoComposite = new ImageIcon(getClass().getClassLoader().getResource(
					"img/artcomposite.png"));
			
			// The three arrays are indexed by column and must stay the same length; getColumnCount
			// reads only columnNames.
			columnNames = new String[5];
			preferredWidth = new int[5];
			columnClasses = new Class[5];

			columnNames[0] = I18n.s(" ");
			columnClasses[0] = ImageIcon.class;
			preferredWidth[0] = 16;

			columnNames[1] = I18n.s("Description");
			columnClasses[1] = String.class;
			preferredWidth[1] = 180;

			columnNames[2] = I18n.s("Acc.");
			columnClasses[2] = String.class;
			preferredWidth[2] = 8;

			columnNames[3] = I18n.s("Price");
			// Declaring CentInteger here lets PriceGridPanel attach its own renderer to the price
			// column by class.
			columnClasses[3] = CentInteger.class;
			preferredWidth[3] = 30;
			
			columnNames[4] = I18n.s("Qt");
			columnClasses[4] = Integer.class;
			preferredWidth[4] = 30;

			// Fills tblKeys and tblIsReps; until this has run, getRowCount and every row accessor
			// would fail on null arrays.
			updateList();
			
			// ricarica tutta la lista quando arriva uno di questi messaggi
			Helper.singleton().receiver
					.addListener(Sender.TYPE_DBAREA, this);
			Helper.singleton().receiver
					.addListener(Sender.TYPE_DBARTICLE, this);
			Helper.singleton().receiver
					.addListener(Sender.TYPE_DBUSER, this);
		} catch (Exception ex) {
			throw ex;
		}
	}

	/*
	 * overridden methods from AbstractTableModel
	 */
	
	@Override
	public String getColumnName(int col) {
		return columnNames[col];
	}
	
	public int getColumnWidth(int col) {
		return preferredWidth[col];
	}
		
	@Override
	public int getColumnCount() {
		return columnNames.length;
	}

	@Override
	public Class getColumnClass(int c) {
		return columnClasses[c];
	}

	/*
	 * return the number of rows 
	 */
	@Override
	public int getRowCount() {
		return (tblKeys.length);
	}

	/**
	 * get the value from a cell
	 * 
	 * @param row
	 *            # of the row
	 * @param col
	 *            # of the column
	 * @return the value (ImageIcon, String, ...)
	 */
	@Override
	public Object getValueAt(int row, int col) {
		Object retValue;
		try {
			// Area rows fill only the icon and description columns; the other columns stay blank.
			if (tblIsReps[row] == true) {
				AreaBean reparto = AreaCache.singleton().areaData(tblKeys[row]);

				switch (col) {
				case 0:
					retValue = icoReparto;
					break;

				case 1:
					retValue = reparto.getAreaDesc();
					break;

				default:
					retValue = null;
				}
			} else {
				ArticleBean article = ArticleCache.singleton().articleData(tblKeys[row]);
				
				// A key with no cached article yields an empty row rather than an exception.
				if (article == null) {
					log.info("null article at row=" + row + "/" + tblKeys.length);
					return null;
				}

				Integer availQt = article.getAvailQt();
				
				switch (col) {
				case 0:
					// Types are compared in this order; any type not listed here ends up with the
					// modifier icon.
					if (article.getArtType().intValue() == ArticleBean.ART_TYPE_NORMAL)
						retValue = icoArticle;
					else if (article.getArtType().intValue() == ArticleBean.ART_TYPE_CONSTPRICE)
						retValue = icoConstPrice;
					else if (article.getArtType().intValue() == ArticleBean.ART_TYPE_DISCOUNTPERC)
						retValue = icoDiscountperc;
					else if (article.getArtType().intValue() == ArticleBean.ART_TYPE_DISCOUNTFIX)
						retValue = icoDiscountfix;
					else if (article.getArtType().intValue() == ArticleBean.ART_TYPE_COMPOSITE)
						retValue = icoComposite;
					else if (article.getArtType().intValue() == ArticleBean.ART_TYPE_TAG)
						retValue = icoTag;
					else
						retValue = icoModifier;
					break;
				case 1:
					retValue = article.getShortDesc();
					break;
				case 2:
					retValue = article.getAccKey();
					break;
				case 3:
					retValue = article.getsell_price();
					break;
				case 4:
					// The NO_AVAIL_QT sentinel means no stock count is kept, so the cell is left
					// blank instead of showing the sentinel number.
					if (availQt.equals(ArticleBean.NO_AVAIL_QT))
						availQt = null;
					retValue = availQt;
					break;
				default:
					retValue = null;
				}

			}
			return retValue;
		} catch (Exception ex) {
			// Any lookup failure is logged and the cell is shown empty, so one bad row does not
			// stop the rest of the table from painting.
			log.log(Level.SEVERE, "failure", ex);
			return null;
		}
	}

	/*====================================================================
	 * generic methods
	 *====================================================================*/

	public boolean isRep(int row) {
		return tblIsReps[row];
	}

	public boolean isArticle(int row) {
		return (tblIsReps[row] == false);
	}

	/**
	 * Area rows and keys missing from the cache count as unavailable; PriceGridPanel uses this to
	 * refuse adding them to the ticket.
	 */
	public boolean isArtAvaiable(int row) {
		if (tblIsReps[row] == true) {
			return (false);
		}
		try {
			ArticleBean article = ArticleCache.singleton().articleData(tblKeys[row]);

			if (article == null) {
				log.info("null article at index=" + row + "/"
						+ tblKeys.length);
				return false;
			}
			
			return (article.isAvaiable());
		
		} catch (Exception e) {
			log.log(Level.SEVERE, "failure", e);
			return (false);
		}
	}

	/*
	 * Dato un indice (row) ritorna:
	 *  0 = fittizzio
	 *  1 = ok
	 *  -1 = NON dis
	 *  -2 = tegl
	 *  -3 = hidden
	 */
	public int isArtAvaiable2(int row) {
		if (tblIsReps[row] == true) {
			return (0);
		}
		try {
			ArticleBean art = ArticleCache.singleton().articleData(tblKeys[row]);

			if (art == null) {
				log.info("null article at index=" + row + "/"
						+ tblKeys.length);
				return 0;
			}

			/* controlli in ordine */
			if (art.isArt_Enabled() == false)
				return (-1);
			
			// Checks run in order, so a disabled article with zero quantity reports -1, not -2.
			// getAvailQt is unboxed here, so a null quantity throws and ends in the catch, giving
			// 0.
			if (art.getAvailQt() == 0)
				return (-2);
			
			/* finalmente, disponibile */
			if (art.isArt_Bitopt_Hidden() == true)
				return (-3);
			else
				return (1);
			
		} catch (Exception e) {
			log.log(Level.SEVERE, "failure", e);
			return (0);
		}
	}

	/**
	 * Returns null for area rows, which getAllSelectedArticle and the tooltip use to tell the two
	 * kinds of row apart.
	 */
	public Integer getArtKeyFromIndex(int i) {
		if (tblIsReps[i] == true)
			return (null);
		
		return (tblKeys[i]);
	}

	/**
	 * 0 stands for area rows, missing articles and lookup failures alike; PriceGridPanel treats 0
	 * as not addable.
	 */
	public int getArtTypeFromIndex(int i) {
		if (tblIsReps[i] == true)
			return (0);
		try {
			ArticleBean article = 
				ArticleCache.singleton().articleData(tblKeys[i]);
			
			if (article == null)
				return (0);
			return (article.getArtType());
		} catch (Exception e) {
			return (0);
		}
	}
	
	/**
	 * Counterpart of getArtKeyFromIndex: null for article rows.
	 */
	public Integer getAreaKeyFromIndex(int i) {
		if (tblIsReps[i] == false)
			return (null);
		
		return (tblKeys[i]);
	}

	/**
	 * Linear scan returning the first matching row. Area and article keys share tblKeys, so an
	 * area header with the same number as the article can be found first. Returns -1 when absent;
	 * a null key throws.
	 */
	public int getIndexFromKey(Integer key) throws Exception {
		for (int i = 0; i < tblKeys.length; i++) {
			if (key.equals(tblKeys[i])) {
				return (i);
			}
		}
		return (-1);
	}
	
	/**
	 * Rebuilds both row arrays from scratch. Articles follow the order ArticleCache.articleKeys
	 * returns, and a header is inserted whenever the area differs from that of the previously kept
	 * article. Headers therefore group articles only if the cache order keeps each area
	 * contiguous; otherwise an area gets one header per run.
	 */
	void updateList() throws Exception {
		log.fine(">>updateList");
		
		ArticleCache articles = ArticleCache.singleton();
		
		Integer[] keys = articles.articleKeys();
		
		ArrayList<Integer> asTblKeys = new ArrayList<Integer>();
		ArrayList<Boolean> asTblIsReps = new ArrayList<Boolean>();
		
		Integer lastArea = null;
		
		/*
		 * per ogni articolo, crea due valori per tblKeys e tblIsReps:
		 * -> articolo
		 * -> reparto se non corrisponde al precedente 
		 */
		for (int i = 0; i < keys.length; i++) {
			ArticleBean article = articles.articleData(keys[i]);
			
			// In available-only mode, unavailable articles and modifiers are dropped before any
			// header is emitted, so an area with nothing left gets no header.
			if (onlyAvaiable == true) {
				if (article.isAvaiable() == false || 
						article.getArtType().intValue() == ArticleBean.ART_TYPE_MODIFIER) {
					continue;
				}
			}
			
			if (filter_desc != null && !"".equals(filter_desc)) {
				String s = " " + article.getShortDesc() + " " +
					article.getLongDesc() + " " +
					article.getArtCtag();
				
				s = s.toUpperCase();
				
				// Example: filter "red wine" splits into RED and WINE; the article is kept only if
				// x reaches 2. Both words must occur in any order, possibly inside longer words,
				// and case is ignored.
				String key[] = filter_desc.toUpperCase().split("\\s+");
				
				int x = 0;
				
				for (int i1 = 0; i1 < key.length; i1++) {
					if (s.indexOf(key[i1]) != -1)
						x++;
				}
				
				if (x < key.length) {
					continue;
				}
			}
								
			Integer tagReparto = article.getArtArea();
			
			if (!tagReparto.equals(lastArea)) {
				asTblKeys.add(tagReparto);
				asTblIsReps.add(true);
				lastArea = tagReparto;
			}
			
			asTblKeys.add(article.getArtKey());
			asTblIsReps.add(false);
		}
		
		// With all articles shown, areas that got no header above are appended at the end, so
		// empty areas still appear and can take drops.
		if (onlyAvaiable == false) {
			/* aggiungi i repartori che mancano */
			Integer[] areaKeys = AreaCache.singleton().areaKeys();
			for (int i1 = 0; i1 < areaKeys.length; i1++) {
				// Article and area keys share one list, so a hit on an article row with no later
				// occurrence does not count. Example: area 7 has no articles but article 7 is
				// listed; indexOf and lastIndexOf both point at that article row, idx becomes -1
				// and area 7 is appended.
				int idx = asTblKeys.indexOf(areaKeys[i1]);
				
				if (idx >= 0 && asTblIsReps.get(idx) == false &&
						idx == asTblKeys.lastIndexOf(areaKeys[i1]))
					idx = -1;
				if (idx == -1) {
					asTblKeys.add(areaKeys[i1]);
					asTblIsReps.add(true);
				}
			}
		}
		/* converti in array */
		tblKeys = new Integer[asTblKeys.size()];
		tblIsReps = new boolean[asTblIsReps.size()];
		for (int i = 0; i < asTblKeys.size(); i++) {
			tblKeys[i] = asTblKeys.get(i);
			tblIsReps[i] = asTblIsReps.get(i);
		}

		// Fired only after both arrays are replaced, so the table re-reads the row count and cells
		// from consistent data.
		fireTableDataChanged();
	}
	
	/**
	 * ricarica la lista ad ogni messaggio ricevuto
	 */
	public void manageMessage(final byte msgType,
			final String addMsg, final String updMsg) {
		log.fine("PriceGridModel.manageMessage");
		
		// The rebuild and its table event are posted to the Swing event thread whichever thread
		// delivered the message; the message type and contents are ignored.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				try {
					updateList();
				} catch (Exception exi) {
					log.log(Level.SEVERE, "failure", exi);
				}
			}
		});
	}
}
