/*
 * Builds and runs the main window of the cash-register GUI as one lazily created instance. The
 * constructor assembles a menu bar and a vertical split pane, with the article grid and ticket
 * panel above a messages panel, then sizes the window from config and posts welcome messages. Each
 * menu item calls a handler method that wraps its work in try/catch and shows any failure through
 * GuiUtils.showException. Handlers share state through the current ticket in
 * TicketOne.singleton(), the selection in leftPanel.priceGridPanel and several dialogs created on
 * first use. Which menu items exist depends on the current user's permission letters and on
 * registry and registration flags read once at build time. Closing the window, or choosing Exit,
 * broadcasts goodbye messages, stops the SMS thread and the database, and ends the process.
 */
package zenvirix.gui;

import zenvirix.Run;
import zenvirix.biz.AuthAndAcl;
import zenvirix.biz.LuckyTicket;
import zenvirix.biz.TicketOne;
import zenvirix.dao.AreaBean;
import zenvirix.dao.AreaCache;
import zenvirix.dao.AreaFactory;
import zenvirix.dao.ArticleBean;
import zenvirix.dao.ArticleCache;
import zenvirix.dao.ArticleFactory;
import zenvirix.dao.DbUtils;
import zenvirix.dao.GiornaleFactory;
import zenvirix.dao.RegistryBean;
import zenvirix.dao.RegistryFactory;
import zenvirix.dao.ScodaFactory;
import zenvirix.dao.TicketFactory;
import zenvirix.msg.Sender;
import zenvirix.sms.SmsLoop;
import zenvirix.util.GuiUtils;
import zenvirix.util.Helper;
import zenvirix.util.I18n;
import zenvirix.util.ZenvirixCfg;

import java.awt.BorderLayout;
import java.awt.Desktop;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.net.InetAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.ImageIcon;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.KeyStroke;
import javax.swing.border.MatteBorder;

import org.anon.JRoundButton;
import org.hsqldb.util.DatabaseManagerSwing;

/**
 * Final with a private constructor, so the only instance comes from singleton(); many handlers
 * pass thesingleton as the owner of their dialogs.
 */
public final class MainFrame extends JFrame {
	static private Logger log = Logger.getLogger(MainFrame.class.getName());

	/**
	 * Stays null until the constructor has returned inside singleton(). Any error shown during
	 * build() or the welcome steps therefore gets a null owner.
	 */
	static private MainFrame thesingleton = null;
	/**
	 * Set by buildLeft. Handlers reach the article and area selection through its priceGridPanel.
	 * It stays null when the user lacks the GUI_MAINFRAME right, because build then skips the
	 * body.
	 */
	LeftPanel leftPanel = null;
	/**
	 * Read once in build from the registry flag ticket.seat.must. When true, printTicket will not
	 * print a non-empty ticket that has no seat description; it opens the print options dialog
	 * instead.
	 */
	private boolean w_seat_must = false;

	/**
	 * Created by buildRight2. It can be null for the same reason as leftPanel, which is why the
	 * constructor checks it before moving focus to the command line.
	 */
	protected TicketPanel2 ticketPanel2;
	/**
	 * Created by buildBottom. It holds the welcome banner and the chat and system messages, and
	 * its visibility is persisted per host by showMessages.
	 */
	MessagesPanel messagesPanel;

	/**
	 * Created on first use and then reused by newArticle, newArea and
	 * propertyAreaOrArticleSelected. Each caller runs load before setVisible, so the reused dialog
	 * always shows the requested record or a blank new one.
	 */
	private ArticlePropertyDialog2 articlePropertyDialog2 = null;
	private AreaPropertyDialog areaPropertyDialog = null;
	/**
	 * Toggles the filter in messagesPanel that shows or hides system messages. It starts
	 * unchecked, and only a user toggle reaches showSysMessages.
	 */
	private JCheckBoxMenuItem jShowSysMessages;
	/**
	 * Kept in step with the persisted per-host setting, because showMessages both saves the value
	 * and sets this check box.
	 */
	private JCheckBoxMenuItem jShowMessages;
	/**
	 * Starts checked, meaning hidden articles are shown. Its state is passed to showAllArticles,
	 * which inverts it to drive the grid's show-only-available filter.
	 */
	JCheckBoxMenuItem jShowAllArticles;

	/**
	 * Counts printTicket calls since the frame was built and is never reset; printTicket uses it
	 * for the every-tenth-print registration prompt.
	 */
	private int prncounter = 0;
	
	/**
	 * This dialog and the three below are created lazily and kept for reuse, so each keeps
	 * whatever state its instance holds between openings. Most other dialogs are rebuilt on every
	 * use.
	 */
	SmsSubscriberDialog smsSubscriberDialog = null;
	SmsPrivateDialog smsPrivateDialog = null;
	PrintOptionsDialog printOptionsDialog = null;
	CalculatorDialog calculatorDialog = null;

	/**
	 * Not synchronized. The first call builds the whole frame, so it should come from a single
	 * thread. If the constructor throws, thesingleton stays null and a later call tries again.
	 */
	public static MainFrame singleton() throws Exception {
		if (thesingleton == null) {
			thesingleton = new MainFrame();
		}
		return thesingleton;
	}

	/**
	 * Returns the instance without creating it. The result is null until singleton() has finished,
	 * including during the whole constructor run.
	 */
	public static MainFrame the() {
		return thesingleton;
	}

	/**
	 * Order matters here: build creates the panels and listeners, then the size is set, and only
	 * then do the focus move and welcome messages run against the laid-out components.
	 */
	private MainFrame() throws Exception {
		build();

		// In full-screen mode the frame is centred and then maximised. Otherwise it gets a fixed
		// 800x600 normal window. Either way this replaces the size that pack chose in build.
		if (Helper.singleton().zenvirixCfg.fullScreenMode) {
			setLocationRelativeTo(null);
			setExtendedState(JFrame.MAXIMIZED_BOTH);
		} else {
			setSize(800,600);
			setExtendedState(JFrame.NORMAL);
		}
		
		// Puts keyboard focus in the ticket command line, so typing can start at once.
		if (ticketPanel2 != null) ticketPanel2.gotoCommandLine();
		// Broadcasts the system message "welcome" through the shared Sender before the local
		// banner is written.
		Helper.singleton().sender.sendMessage(Sender.TYPE_SYS, "welcome");
		startup_welcome_msg();
	}

	/**
	 * Writes a one-line local banner with server or client role, host IP, date and time to the
	 * messages panel. A server also broadcasts the system message "srvstart".
	 */
	private void startup_welcome_msg() throws Exception {
		// Calendar.DAY_OF_WEEK runs from 1 (SUNDAY) to 7 (SATURDAY), so index 1 is the first day
		// used. For example, a Monday gives 2 and picks "lunedi", and entries 0, 7 and 8 are never
		// reached.
		String[] giorni = { "sabato", "domenica", "lunedi", "martedi",
							"mercoledi", "giovedi", "venerdi", "sabato",
							"domenica" };
		// Calendar.MONTH is zero-based for the twelve months, so March gives 2 and picks "marzo".
		// The entry at index 12 is outside the 0 to 11 range.
		String[] mesi = { "gennaio", "febbraio", "marzo", "aprile", "maggio",
						  "giugno", "luglio", "agosto", "settembre", "ottobre",
						  "novembre", "dicembre", "gennaio" };
		Calendar cal = Calendar.getInstance();
		String msg;
		msg = ">>> start Zenvirix "
				+ (Helper.singleton().zenvirixCfg.isServer() ? "server" : "client")
				+ " " + Helper.singleton().zenvirixCfg.getHostIPaddr() + " ::: ";
		// The hour is 24-hour and minutes are zero-padded. For example, 9:05 in the evening prints
		// as "ore 21:05", not "ore 21:5".
		msg += String
				.format("%s %d %s %d ::: ore %d:%02d",
						giorni[cal.get(Calendar.DAY_OF_WEEK)],
						cal.get(Calendar.DATE), mesi[cal.get(Calendar.MONTH)],
						cal.get(Calendar.YEAR), cal.get(Calendar.HOUR_OF_DAY),
						cal.get(Calendar.MINUTE));
		msg += " <<<\n";
		// Guarded because messagesPanel is null when build skipped the body for a user without the
		// main-frame right.
		if (messagesPanel != null) messagesPanel.append_simple_text(msg);
		if (Helper.singleton().zenvirixCfg.isServer()) {
			Helper.singleton().sender.sendMessage(Sender.TYPE_SYS, "srvstart");
		}
	}

	private void build() throws Exception {
		// The title shows the registry value party.name and the registration name, falling back to
		// the not-registered text when no name is configured.
		String registrationName = Helper.singleton().zenvirixCfg
				.getRegistrationName();
		if (registrationName == null) {
			registrationName = I18n.ZENVIRIX_NOT_REGISTRED;
		}
		setTitle("Zenvirix - "
				+ Helper.singleton().zenvirixCfg.getRegProperty("party.name")
				+ " - " + registrationName);
		setIconImage(new ImageIcon(getClass().getClassLoader().getResource(
				"img/zenvirix16.png")).getImage());
		// Closing runs quit_zenvirix from the window listener below, which ends the process with
		// System.exit; DISPOSE_ON_CLOSE only takes effect if that call fails.
		setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);

		// The seat rule is captured once here; changing the registry later has no effect until the
		// frame is rebuilt.
		w_seat_must = Helper.singleton().zenvirixCfg.isRegProperty("ticket.seat.must");

		JRoundButton.initOnce();
		// Only a user with the GUI_MAINFRAME right gets a menu bar and body. Otherwise the frame
		// is packed empty, but the window listener below is still attached, so closing still
		// quits.
		if (AuthAndAcl.isGuiAllowed(AuthAndAcl.GUI_MAINFRAME, Helper.singleton().getCurrentUserBean()))
		{
			// The menu must be built before buildBottom runs, because buildBottom calls
			// showMessages, which sets the jShowMessages check box that buildMenu creates.
			setJMenuBar(buildMenu());
	
			// Both arguments are built before the split pane exists, so when buildBottom calls
			// showMessages the messages panel has no parent yet and the split-pane reset there is
			// skipped.
			JSplitPane splitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT,
												  buildBody(), buildBottom());
			// A weight of 1.0 gives all extra height to the top body when the window grows or
			// shrinks, so the messages strip keeps its size.
			splitPane.setResizeWeight(1.0d);
			// F8 is reserved for the "Delete ticket" menu accelerator
			splitPane.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(
					KeyStroke.getKeyStroke(KeyEvent.VK_F8, 0), "none");
			getContentPane().add(splitPane);
		}
		// pack lays out the components at preferred size. The constructor then overrides the
		// window size with maximised or 800x600.
		pack();
		// windowOpened fires once, on the first showing, so the startup dialogs in onstart appear
		// exactly once. windowClosing routes both the close box and the Exit item to
		// quit_zenvirix.
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				quit_zenvirix();
			}

			public void windowOpened(WindowEvent e) {
				onstart();
			}
		});

	}

	private JPanel buildBody() throws Exception {
		JPanel bodyPanel = new JPanel();
		bodyPanel.setLayout(new BorderLayout());
		// The grid takes the centre and therefore all remaining width; the ticket panel sits east
		// at its preferred width.
		bodyPanel.add(buildLeft(), BorderLayout.CENTER);
		bodyPanel.add(buildRight2(), BorderLayout.EAST); // list of added
															// articles
		return bodyPanel;
	}

	private JPanel buildLeft() throws Exception {
		leftPanel = new LeftPanel();
		return leftPanel;
	}

	private JPanel buildRight2() throws Exception {
		ticketPanel2 = new TicketPanel2();
		return ticketPanel2;
	}

	private JPanel buildBottom() throws Exception {
		messagesPanel = new MessagesPanel();
		// The 10-pixel top matte border in the program's blue forms the visible strip between the
		// body and the messages.
		messagesPanel.setBorder(new MatteBorder(10, 0, 0, 0,
				ZenvirixCfg.JABA_BLUE));
		
		// The key is per host, such as "<hostname>.messages.show", so each machine sharing the
		// registry remembers its own choice. Only the exact value "off" hides the panel; a missing
		// key or any other value shows it.
		String shkey = Helper.singleton().zenvirixCfg.getHostName()+".messages.show";
		if ("off".equals(Helper.singleton().zenvirixCfg.getRegProperty(shkey))) {
			// showMessages also writes the value back to the registry, so a missing key is created
			// as "on" at the first start.
			showMessages(false);
		} else {
			showMessages(true);
		}
		
		return messagesPanel;
	}

	/**
	 * Builds six menus: Ticket, Articles, Archives, Games, Tools and "?". Items appear only when
	 * AuthAndAcl.isGuiPermitted accepts one of the given letters for the current user. Some
	 * listeners are attached at the end, after all items exist; where they are attached makes no
	 * difference to behaviour.
	 */
	private JMenuBar buildMenu() throws Exception {
		JMenuBar menubar = new JMenuBar();

		// Swing binds F10 on a menu bar to opening the menu. Unbinding it here lets F10 reach the
		// Print accelerator instead.
		menubar.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
				KeyStroke.getKeyStroke(KeyEvent.VK_F10, 0), "none");

		JMenu ticketmenu = new JMenu(I18n.s("Ticket"));
		ticketmenu.setMnemonic(I18n.m("Ticket"));
		menubar.add(ticketmenu);

		JMenuItem menutListe = new JMenuItem(I18n.s("New"));
		menutListe.setMnemonic(I18n.m("New"));
		ticketmenu.add(menutListe);

		// Ticket search, with F3, is offered only for the letters A, P or U.
		if (AuthAndAcl.isGuiPermitted(Helper.singleton().getCurrentUserBean(), "APU")) {
			JMenuItem menuSearchChashing = new JMenuItem(I18n.s("Search"));
			menuSearchChashing.setMnemonic(I18n.m("Search"));
			menuSearchChashing
					.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F3, 0));
			ticketmenu.add(menuSearchChashing);
			menuSearchChashing.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent evt) {
					doSearchTicket();
				}
			});
		}
		JMenuItem mutmpdelete = new JMenuItem(I18n.s("Delete ticket"));
		mutmpdelete.setMnemonic(I18n.m("Delete ticket"));
		// F8 either clears the current ticket or deletes a stored one, depending on whether the
		// ticket is empty; see deleteTicket.
		mutmpdelete.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F8, 0));
		mutmpdelete.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				deleteTicket();
			}
		});
		ticketmenu.add(mutmpdelete);
		ticketmenu.addSeparator();

		JMenuItem mPrint = new JMenuItem(I18n.s("Print"));
		mPrint.setMnemonic(I18n.m("Print"));
		// Print is F10, "Print one" is Ctrl+F9 with the fixed template ticket_unit.jssp, and
		// "Print with options" is F9. Their listeners are attached near the end of this method.
		mPrint.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F10, 0));
		ticketmenu.add(mPrint);

		JMenuItem mPrint1 = new JMenuItem(I18n.s("Print one"));
		mPrint1.setMnemonic(I18n.m("Print one"));
		mPrint1.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F9,
				KeyEvent.CTRL_MASK));
		ticketmenu.add(mPrint1);

		JMenuItem mPrintOpt = new JMenuItem(I18n.s("Print with options"));
		mPrintOpt.setMnemonic(I18n.m("Print with options"));
		mPrintOpt.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F9, 0));
		ticketmenu.add(mPrintOpt);

		JMenuItem drawerOpenMItem = new JMenuItem(I18n.s("Open drawer"));
		drawerOpenMItem.setMnemonic(I18n.m("Open drawer"));
		drawerOpenMItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F10,
				KeyEvent.CTRL_MASK));
		ticketmenu.add(drawerOpenMItem);

		ticketmenu.addSeparator();
		
		// stampa piccolo menu per comande
		JMenuItem pmenuItem = new JMenuItem(I18n.s("Menu per ordinazioni"));
		pmenuItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				printMiniMenu();
			}
		});
		ticketmenu.add(pmenuItem);
		
		// The else-if chain adds at most one subtotal item, chosen by the first match in the order
		// A, P, UC. An A user therefore gets only the "all" scope, never "day" or "my".
		if (AuthAndAcl.isGuiPermitted(Helper.singleton().getCurrentUserBean(), "A")) {
			JMenuItem cashSubMItem = new JMenuItem(I18n.s("Parziale di cassa (progr.)"));
			ticketmenu.add(cashSubMItem);
			cashSubMItem.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					cashSubtot("all");
				}
			});
		}
		else if (AuthAndAcl.isGuiPermitted(Helper.singleton().getCurrentUserBean(), "P")) {
			JMenuItem cashSubMItem = new JMenuItem(I18n.s("Parziale di cassa (oggi)"));
			ticketmenu.add(cashSubMItem);
			cashSubMItem.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					cashSubtot("day");
				}
			});
		}
		else if (AuthAndAcl.isGuiPermitted(Helper.singleton().getCurrentUserBean(), "UC")) {
			JMenuItem cashSubMItem = new JMenuItem(I18n.s("Parziale di cassa (my)"));
			ticketmenu.add(cashSubMItem);
			cashSubMItem.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					cashSubtot("my");
				}
			});
		}

		ticketmenu.addSeparator();
		
		JMenuItem printersMItem = new JMenuItem(I18n.s("Printer setup"));
		printersMItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				printerList();
			}
		});
		ticketmenu.add(printersMItem);

		ticketmenu.addSeparator();

		JMenuItem exitMItem = new JMenuItem(I18n.s("Exit"));
		exitMItem.setMnemonic(I18n.m("Exit"));
		// Ctrl+Q posts a WINDOW_CLOSING event, so Exit goes through the same quit_zenvirix path as
		// the close box.
		exitMItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Q,
				KeyEvent.CTRL_MASK));
		ticketmenu.add(exitMItem);

		JMenu articlesmenu = new JMenu(I18n.s("Articles"));
		articlesmenu.setMnemonic(I18n.m("Articles"));
		menubar.add(articlesmenu);

		// Creating, editing and reordering areas and articles requires the letters A or P.
		if (AuthAndAcl.isGuiPermitted(Helper.singleton().getCurrentUserBean(), "AP")) {
			JMenuItem newareamenuItem = new JMenuItem(I18n.s("New area"));
			newareamenuItem.setMnemonic(I18n.m("New area"));
			newareamenuItem.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent evt) {
					newArea();
				}
			});
			articlesmenu.add(newareamenuItem);

			JMenuItem newarticlemenuItem = new JMenuItem(I18n.s("New article"));
			newarticlemenuItem.setMnemonic(I18n.m("New article"));
			newarticlemenuItem
					.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_INSERT,
							0));
			newarticlemenuItem.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent evt) {
					newArticle(ArticleBean.ART_TYPE_NORMAL);
				}
			});
			articlesmenu.add(newarticlemenuItem);

			// Adds the "Nuovo..." submenu, one item per special article kind.
			articlesmenu.add(new_other_submenu());

			JMenuItem propartareamenuItem = new JMenuItem(I18n.s("Modify properties"));
			// F2 edits the first selected article, or failing that the first selected area; see
			// propertyAreaOrArticleSelected.
			propartareamenuItem.setMnemonic(I18n.m("Properties"));
			propartareamenuItem
					.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F2, 0));
			propartareamenuItem.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent evt) {
					propertyAreaOrArticleSelected();
				}
			});
			articlesmenu.add(propartareamenuItem);
			articlesmenu.addSeparator();
			JMenuItem updownmenuItem = new JMenuItem(I18n.s("Move up"));
			updownmenuItem.setMnemonic(I18n.m("Move up"));
			updownmenuItem.setAccelerator(KeyStroke.getKeyStroke(
					KeyEvent.VK_F7, 0));
			updownmenuItem.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent evt) {
					// Passes -1 to move the selection up and +1 to move it down; F7 moves up and
					// Shift+F7 moves down.
					moveUpDown(-1 /* sign */);
				}
			});
			articlesmenu.add(updownmenuItem);
			JMenuItem downupmenuItem = new JMenuItem(I18n.s("Move down"));
			downupmenuItem.setMnemonic(I18n.m("Move down"));
			downupmenuItem
					.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F7,
							KeyEvent.SHIFT_MASK));
			downupmenuItem.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent evt) {
					moveUpDown(+1);
				}
			});
			articlesmenu.add(downupmenuItem);
		}
		// Toggling availability (Ctrl+F2) and setting stock (Shift+F2) are open to every user who
		// sees this menu, unlike editing.
		JMenuItem enableMItem = new JMenuItem(I18n.s("On/off"));
		enableMItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F2,
				KeyEvent.CTRL_MASK));
		enableMItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				toggleArticleEnabledSelected();
			}
		});
		articlesmenu.add(enableMItem);
		JMenuItem setqtavailMItem = new JMenuItem(I18n.s("Set quantity"));
		setqtavailMItem.setMnemonic(I18n.m("Set quantity"));
		setqtavailMItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F2,
				KeyEvent.SHIFT_MASK));
		setqtavailMItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				setQtSelected();
			}
		});
		articlesmenu.add(setqtavailMItem);
		
		// Delete is offered only with the letters A or P and removes every selected article and
		// area after one confirmation.
		if (AuthAndAcl.isGuiPermitted(Helper.singleton().getCurrentUserBean(), "AP")) {
			JMenuItem delmenuItem = new JMenuItem(I18n.s("Delete"));
			delmenuItem.setMnemonic(I18n.m("Delete"));
			delmenuItem.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent evt) {
					deleteAreaOrArticleSelected();
				}
			});
			articlesmenu.add(delmenuItem);
			articlesmenu.addSeparator();
		}
		
		jShowAllArticles = new JCheckBoxMenuItem(I18n.s("Show hidden articles"),
				true);
		articlesmenu.add(jShowAllArticles);
		JMenuItem refreshmenuItem = new JMenuItem(I18n.s("Refresh"));
		// F5 asks the article factory to notify its listeners so that views reload.
		refreshmenuItem.setAccelerator(KeyStroke
				.getKeyStroke(KeyEvent.VK_F5, 0));
		articlesmenu.add(refreshmenuItem);
		refreshmenuItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				refreshArticleList();
			}
		});

		JMenu archivesmenu = new JMenu(I18n.s("Archives"));
		archivesmenu.setMnemonic(I18n.m("Archives"));
		menubar.add(archivesmenu);
		// The waiter, seat and customer archives need A or P. The nested check keeps Operators for
		// A only.
		if (AuthAndAcl.isGuiPermitted(Helper.singleton().getCurrentUserBean(), "AP")) {
			JMenuItem waitersmItem = new JMenuItem(I18n.s("Waiters"));
			waitersmItem.setMnemonic(I18n.m("Waiters"));
			waitersmItem.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent evt) {
					showWaitersDialog();
				}
			});
			archivesmenu.add(waitersmItem);
	
			JMenuItem seatsmItem = new JMenuItem(I18n.s("Seats"));
			seatsmItem.setMnemonic(I18n.m("Seats"));
			seatsmItem.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent evt) {
					showSeatsDialog();
				}
			});
			archivesmenu.add(seatsmItem);
	
			JMenuItem custmItem = new JMenuItem(I18n.s("Customers"));
			custmItem.setMnemonic(I18n.m("Customers"));
			custmItem.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent evt) {
					showCustomersDialog();
				}
			});
			archivesmenu.add(custmItem);
	
			if (AuthAndAcl.isGuiPermitted(Helper.singleton().getCurrentUserBean(), "A")) { 
				JMenuItem usmItem = new JMenuItem(I18n.s("Operators"));
				usmItem.setMnemonic(I18n.m("Operators"));
				usmItem.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent evt) {
						showUsersDialog();
					}
				});
				archivesmenu.add(usmItem);
			}
			archivesmenu.addSeparator();
		}
		// Every user can change their own password.
		JMenuItem changeusersmenuItem = new JMenuItem(I18n.s("Change user password"));
		changeusersmenuItem.setMnemonic(I18n.m("Change user password"));
		archivesmenu.add(changeusersmenuItem);
		changeusersmenuItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				changePassword();
			}
		});

		archivesmenu.addSeparator();
		// Export is always listed, but exportFile shows the demo notice unless registration 1 is
		// present.
		JMenuItem exportItem = new JMenuItem(I18n.s("Esporta/salva"));
		archivesmenu.add(exportItem);
		exportItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				exportFile();
			}
		});
		if (AuthAndAcl.isGuiPermitted(Helper.singleton().getCurrentUserBean(), "AP")) {
			JMenuItem importItem = new JMenuItem(I18n.s("Importa/carica"));
			archivesmenu.add(importItem);
			importItem.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					importFile();
				}
			});
		}
		// Opening the data directory and resetting all tickets are reserved for the letter A.
		if (AuthAndAcl.isGuiPermitted(Helper.singleton().getCurrentUserBean(), "A")) {
			JMenuItem openDirItem = new JMenuItem(I18n.s("Open data directory..."));
			archivesmenu.add(openDirItem);
			openDirItem.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					MainFrame.openDataDirectory();
				}
			});

			archivesmenu.addSeparator();

			JMenuItem resetallI = new JMenuItem(I18n.s("Reset all tickets"));
			archivesmenu.add(resetallI);
			resetallI.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					resetDb();
				}
			});
		}

		JMenu toolsmenu = new JMenu(I18n.s("Games"));
		toolsmenu.setMnemonic(I18n.m("Games"));
		menubar.add(toolsmenu);

		// The lucky ticket game needs A or P; the tombola print and its web page are open to all.
		if (AuthAndAcl.isGuiPermitted(Helper.singleton().getCurrentUserBean(), "AP")) {
			JMenuItem luckyItem = new JMenuItem(I18n.s("Lucky ticket"));
			luckyItem.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					doLuckyTicket();
				}
			});
			toolsmenu.add(luckyItem);
			toolsmenu.addSeparator();
		}
	
		JMenuItem tombolaItem = new JMenuItem(I18n.s("Stampa cartelle tombola"));
		tombolaItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				doTombolaPrint();
			}
		});
		toolsmenu.add(tombolaItem);
		
		
		JMenuItem tomboli1Item = new JMenuItem(I18n.s("Maxivideo (webconsole)"));
		tomboli1Item.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Opens the web console page /tombola/ of the built-in HTTP server in the default
				// browser.
				browseServerUrl("/tombola/");
			}
		});
		toolsmenu.add(tomboli1Item);
		
		// SMS items appear only when the registry flag sms.menu.onoff is set. Registration 4 adds
		// the F11 and F12 printing items and a second web entry.
		if (Helper.singleton().zenvirixCfg.isRegProperty("sms.menu.onoff")) {
			toolsmenu.addSeparator();
			if (AuthAndAcl.isGuiPermitted(Helper.singleton().getCurrentUserBean(), "AP")) {
				JMenuItem smsConfig = new JMenuItem(I18n.s("Configurazione SMS"));
				smsConfig.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						doSmsConfig();
					}
				});
				toolsmenu.add(smsConfig);
			}
			
			JMenuItem smsItem = new JMenuItem(I18n.s("Maxivideo (webconsole)"));
			smsItem.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					browseServerUrl("/sms/");
				}
			});
			toolsmenu.add(smsItem);
			
			if (Helper.singleton().zenvirixCfg.hasRegistrationFor(4)) {
				toolsmenu.addSeparator();
				JMenuItem subiscribeItem = new JMenuItem(I18n.s("New player"));
				subiscribeItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F11, 0));
				subiscribeItem.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						printSubscribeSMS();
					}
				});
				toolsmenu.add(subiscribeItem);
	
				JMenuItem printPrivateItem = new JMenuItem(
						I18n.s("Print private SMS"));
	
				printPrivateItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F12, 0));
				printPrivateItem.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						printPrivateSMS();
					}
				});
				toolsmenu.add(printPrivateItem);
	
				JMenuItem smsItem1 = new JMenuItem(I18n.s("Televoto (webconsole)"));
				smsItem1.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						browseServerUrl("/sms/");
					}
				});
				toolsmenu.add(smsItem1);
			}
		}
		
		JMenu optionmenu = new JMenu(I18n.s("Tools"));
		optionmenu.setMnemonic(I18n.m("Tools"));

		menubar.add(optionmenu);

		JMenuItem browse1mi = new JMenuItem(I18n.s("webconsole"));
		browse1mi.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Opens the root page of the built-in web console.
				browseServerUrl("/");
			}
		});
		optionmenu.add(browse1mi);
		
		optionmenu.addSeparator();
		
		JMenuItem trasmenuItem = new JMenuItem(I18n.s("Goto command line"));
		trasmenuItem.setMnemonic(I18n.m("Goto command line"));
		// Escape clears the grid selection and returns focus to the ticket command line; the
		// listener is attached further down.
		trasmenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE,
				0));
		optionmenu.add(trasmenuItem);
		JMenuItem calcMItem = new JMenuItem(I18n.s("Calcolatrice"));
		// Ctrl+F4 opens the calculator prefilled with the current ticket total.
		calcMItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F4,
				KeyEvent.CTRL_MASK));
		calcMItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				show_calculator_dialog();
			}
		});
		optionmenu.add(calcMItem);
		jShowMessages = new JCheckBoxMenuItem(I18n.s("Show messages"));
		optionmenu.add(jShowMessages);
		jShowSysMessages = new JCheckBoxMenuItem(I18n.s("Show system messages"),
				false);
		optionmenu.add(jShowSysMessages);
		JMenuItem pingi = new JMenuItem(I18n.s("Ping"));
		optionmenu.add(pingi);

		// Database tools need both registration 1 and the letter A. The superfesta flag adds the
		// two diagnostic items, and runHDBM checks registration again.
		if (Helper.singleton().zenvirixCfg.hasRegistrationFor(1) && AuthAndAcl.isGuiPermitted(Helper.singleton().getCurrentUserBean(), "A")) {
			optionmenu.addSeparator();
			if (Helper.singleton().zenvirixCfg.isSuperfesta()) {
			    JMenuItem dumpmi = new JMenuItem(I18n.s("Dump jabel"));
			    optionmenu.add(dumpmi);
			    dumpmi.addActionListener(new ActionListener() {
				    public void actionPerformed(ActionEvent evt) {
				    	// Calls I18n.save on the translation texts.
				    	I18n.save();
				    }
			    });
			    JMenuItem uiprop = new JMenuItem(I18n.s("UI properties"));
			    optionmenu.add(uiprop);
			    uiprop.addActionListener(new ActionListener() {
				    public void actionPerformed(ActionEvent evt) {
				    	GuiUtils.listUIProperties();
				    }
			    });
			}
		    JMenuItem hsqlgui = new JMenuItem(I18n.s("HSQL Database manager"));
			optionmenu.add(hsqlgui);
			hsqlgui.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent evt) {
					runHDBM();
				}
			});
		}
		
		if (AuthAndAcl.isGuiPermitted(Helper.singleton().getCurrentUserBean(), "A")) {
			optionmenu.addSeparator();
			JMenuItem setmenuItem = new JMenuItem(I18n.s("Options"));
			setmenuItem.setMnemonic(I18n.m("Options"));
			setmenuItem.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent evt) {
					settings();
				}
			});
			optionmenu.add(setmenuItem);
		}

		pingi.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				sendPing();
			}
		});
		// The Escape handler runs in a fixed order: it clears the grid selection, calls
		// mdg_off_ifn on the current ticket, then focuses the command line.
		trasmenuItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				try {
					leftPanel.priceGridPanel.clearSelection();
					TicketOne.singleton().mdg_off_ifn();
					ticketPanel2.gotoCommandLine();
				} catch (Exception e) {
					log.log(Level.SEVERE, "exception", e);
				}
			}
		});
		
		JMenu helpmenu = new JMenu(I18n.s("?"));
		helpmenu.setMnemonic(I18n.m("?"));
		menubar.add(helpmenu);
		JMenuItem mhowClient = new JMenuItem(I18n.s("Connect a client PC or PDA"));
		helpmenu.add(mhowClient);
		JMenuItem musageIt = new JMenuItem(I18n.s("Usage"));
		helpmenu.add(musageIt);
		JMenuItem mmarco = new JMenuItem(I18n.s("Check for update..."));
		helpmenu.add(mmarco);
		JMenuItem mlicense = new JMenuItem(I18n.s("License"));
		helpmenu.add(mlicense);
		helpmenu.addSeparator();
		
		// Only A users see the registration item; others can still be sent to registration by
		// onstart or printTicket.
		if (AuthAndAcl.isGuiPermitted(Helper.singleton().getCurrentUserBean(), "A")) {
			JMenuItem mregi = new JMenuItem(I18n.s("Register Zenvirix"));
			helpmenu.add(mregi);
			mregi.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent evt) {
					registerMe();
				}
			});
		}
		
		JMenuItem mab = new JMenuItem(I18n.s("About"));
		helpmenu.add(mab);
		mab.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				aboutIt();
			}
		});

		mhowClient.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				howClient();
			}
		});

		mlicense.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				showLicense();
			}
		});

		musageIt.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				usageIt();
			}
		});

		mmarco.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				marcomoserIt();
			}
		});

		// The listeners attached from here on belong to items created earlier in this method.
		menutListe.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				newTicket();
			}
		});
		mPrint.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				// One copy with a null template, the same arguments printOptionsTicket passes when
				// the dialog leaves the defaults unchanged.
				printTicket(1, null); // submit regular
			}
		});
		mPrint1.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				printTicket(1, "ticket_unit.jssp");
			}
		});
		mPrintOpt.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				printOptionsTicket();
			}
		});
		drawerOpenMItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				openDrawer();
			}
		});
		exitMItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				// Dispatches the closing event synchronously, so the window listener's
				// quit_zenvirix runs before this handler returns.
				MainFrame.the().processWindowEvent(new WindowEvent(
						MainFrame.the(), WindowEvent.WINDOW_CLOSING));
			}
		});

		jShowAllArticles.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The check box state is passed as is; showAllArticles inverts it for the grid
				// filter.
				showAllArticles(jShowAllArticles.getState());
			}
		});
		jShowMessages.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				showMessages(jShowMessages.getState());
			}
		});
		jShowSysMessages.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				showSysMessages(jShowSysMessages.getState());
			}
		});

		return menubar;
	}

	/**
	 * article_kinds and article_labels are parallel arrays: label qq names kind qq. Adding a kind
	 * needs a label at the same index, or the loop throws ArrayIndexOutOfBoundsException.
	 */
	private JMenu new_other_submenu() {
		Integer[] article_kinds = { ArticleBean.ART_TYPE_MODIFIER, ArticleBean.ART_TYPE_COMPOSITE,
				ArticleBean.ART_TYPE_TAG, ArticleBean.ART_TYPE_CONSTPRICE, ArticleBean.ART_TYPE_DISCOUNTFIX,
				ArticleBean.ART_TYPE_DISCOUNTPERC, };
		String[] article_labels = { "Variante articolo",
				"Menu prezzo fisso", 
				"Etichetta/marcatore",
				"Convezione a prezzo fisso/omaggio",
				"Buono sconto sullo scontrino",
				"Sconto sullo scontrino", };
		JMenu jmenu = new JMenu(I18n.s("Nuovo..."));
		for (int qq = 0; qq < article_kinds.length; qq++) {
			// Each iteration captures its own ati, so every item creates the kind it is labelled
			// with. The Integer is unboxed when passed to newArticle.
			Integer ati = article_kinds[qq];
			String alabel = article_labels[qq];
			JMenuItem ca1 = new JMenuItem(I18n.s(alabel));
			ca1.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent evt) {
					newArticle(ati);
				}
			});
			jmenu.add(ca1);
		}
		return jmenu;
	}

	// print a cash subtotal for me (my), for today (day), for all users (all)
	void cashSubtot(String s) {
		// Builds a fresh dialog for each request. The scope string is "all", "day" or "my", as
		// chosen in buildMenu.
		try {
			new CashSubtotDialog(this).dialog(s);
		} catch (Exception e) {
			GuiUtils.showException(thesingleton, e);
		}
	}

	
	void printMiniMenu() {
		try {
			// Opens the small menu for taking orders.
			new MiniMenu(this).dialog();
		} catch (Exception e) {
			GuiUtils.showException(thesingleton, e);
		}
	}
	
	void printSubscribeSMS() {
		try {
			// Built on first use and then reused.
			if (smsSubscriberDialog == null) smsSubscriberDialog = new SmsSubscriberDialog(this);
			smsSubscriberDialog.dialog();
		} catch (Exception e) {
			GuiUtils.showException(thesingleton, e);
		}
	}

	void printPrivateSMS() {
		try {
			if (smsPrivateDialog == null) smsPrivateDialog = new SmsPrivateDialog(this);
			smsPrivateDialog.dialog();
		} catch (Exception e) {
			GuiUtils.showException(thesingleton, e);
		}
	}

	/**
	 * dialog() returns true only when the user confirms; printTicket then runs with the chosen
	 * copy count and template. printTicket also calls back here when a required seat is missing,
	 * so the two repeat until a seat is given or the user cancels.
	 */
	public void printOptionsTicket() {
		try {
			if (printOptionsDialog == null) printOptionsDialog = new PrintOptionsDialog(this);
			if (printOptionsDialog.dialog()) {
				printTicket(printOptionsDialog.clones , printOptionsDialog.forceTemplate);
			}
		} catch (Exception e) {
			log.fine("" + e);
			GuiUtils.showException(thesingleton, e);
		}
	}
	void printerList() {
		try {
			new PrinterListDialog(this).dialog();
		} catch (Exception e) {
			GuiUtils.showException(thesingleton, e);
		}
	}

	public void doSearchTicket() {
		try {
			CashingDialogSwing ticketStoricoJDialog = null;
			// A new search dialog is built on every call.
			if (ticketStoricoJDialog == null) {
				ticketStoricoJDialog = new CashingDialogSwing(this);
			}
			ticketStoricoJDialog.dialog_search_cashing();
		} catch (Exception e) {
			GuiUtils.showException(thesingleton, e);
		}
	}

	void show_calculator_dialog() {
		try {
			if (calculatorDialog == null) {
				calculatorDialog = new CalculatorDialog(this);
			}
			// The calculator starts from the total of the current ticket.
			calculatorDialog.dialog_calc(TicketOne.singleton().getTotal());
		} catch (Exception e) {
			GuiUtils.showException(thesingleton, e);
		}
	}

	void openDrawer() {
		try {
			// A static call on TicketOne, so it works whether or not a ticket is open.
			TicketOne.openDrawer();
		} catch (Exception e) {
			log.fine("" + e);
			GuiUtils.showException(thesingleton, e);
		}
	}

	void newArea() {
		try {
			if (areaPropertyDialog == null) {
				areaPropertyDialog = new AreaPropertyDialog(thesingleton);
			}
			// A null key tells the dialog to start a blank new area.
			areaPropertyDialog.load(null /* new */);
			areaPropertyDialog.setVisible(true);
		} catch (Exception e) {
			log.log(Level.SEVERE, "exception", e);
			GuiUtils.showException(thesingleton, e);
		}
	}

	/**
	 * atype is one of the ArticleBean.ART_TYPE_ constants; a null key in load means a new article
	 * of that type.
	 */
	void newArticle(int atype) {
		try {
			if (articlePropertyDialog2 == null) {
				articlePropertyDialog2 = new ArticlePropertyDialog2(thesingleton);
			}
			articlePropertyDialog2.load(null /* new */, atype);
			articlePropertyDialog2.setVisible(true);
		} catch (Exception e) {
			log.log(Level.SEVERE, "exception", e);
			GuiUtils.showException(thesingleton, e);
		}
	}

	/**
	 * Articles take priority: when any article is selected, only the first is edited and selected
	 * areas are ignored. Otherwise the first selected area is edited; with nothing selected, a
	 * hint is shown.
	 */
	void propertyAreaOrArticleSelected() {
		try {
			Integer[] articles = leftPanel.priceGridPanel
					.getAllSelectedArticle();
			Integer[] areas = leftPanel.priceGridPanel.getAllSelectedArea();
			// Both the length and the first element are checked, because the selection arrays can
			// hold nulls.
			if (articles.length > 0 && articles[0] != null) {
				if (articlePropertyDialog2 == null) {
					articlePropertyDialog2 = new ArticlePropertyDialog2(thesingleton);
				}
				// -1 keeps the stored article type instead of forcing a new one.
				articlePropertyDialog2.load(articles[0] /* new=null */, -1 /* unmodify */);
				articlePropertyDialog2.setVisible(true);
			} else if (areas.length > 0 && areas[0] != null) {
				if (areaPropertyDialog == null) {
					areaPropertyDialog = new AreaPropertyDialog(thesingleton);
				}
				areaPropertyDialog.load(areas[0]);
				areaPropertyDialog.setVisible(true);
			} else {
				JOptionPane.showMessageDialog(thesingleton, I18n
						.s("Seleziona un elemento dal TAB LISTINO"));
			}

		} catch (Exception e) {
			log.log(Level.SEVERE, "exception", e);
			GuiUtils.showException(thesingleton, e);
		}
	}

	void deleteAreaOrArticleSelected() {
		try {
			// Any answer except Yes, including No, Cancel or closing the box, aborts before
			// anything is deleted.
			if (JOptionPane.showConfirmDialog(thesingleton, I18n
					.s("Are you sure?")) != JOptionPane.YES_OPTION) {
				return;
			}
			// Counts only non-null entries across both arrays. For example, two selected articles
			// and one area report "3 deleted items"; zero shows the selection hint instead.
			int deleted_areas_or_articles = 0;
			Integer[] articles = leftPanel.priceGridPanel
					.getAllSelectedArticle();
			for (int i = 0; i < articles.length; i++) {
				if (articles[i] != null) {
					ArticleBean ab = ArticleCache.singleton().articleData(
							articles[i]);
					ArticleCache.singleton().deleteBean(ab);
					deleted_areas_or_articles++;
				}
			}
			Integer[] areas = leftPanel.priceGridPanel.getAllSelectedArea();
			for (int i = 0; i < areas.length; i++) {
				if (areas[i] != null) {
					AreaBean ab = AreaCache.singleton().areaData(areas[i]);
					AreaCache.singleton().deleteBean(ab);
					deleted_areas_or_articles++;
				}
			}
			if (deleted_areas_or_articles == 0) {
				JOptionPane.showMessageDialog(thesingleton, I18n
						.s("Choose an article or an area from list tab"));
			} else {
				JOptionPane.showMessageDialog(thesingleton, String.format(I18n
						.s("%d deleted items"), deleted_areas_or_articles));
			}
		} catch (Exception e) {
			log.log(Level.SEVERE, "exception", e);
			GuiUtils.showException(thesingleton, e);
		}
	}

	/**
	 * Flips the enabled flag of each selected article and saves all changes with one saveBeans
	 * call. With nothing selected, saveBeans still runs with an empty list.
	 */
	void toggleArticleEnabledSelected() {
		try {
			Integer[] articles = leftPanel.priceGridPanel
					.getAllSelectedArticle();
			ArrayList<ArticleBean> modified = new ArrayList<ArticleBean>();
			for (int i = 0; i < articles.length; i++) {
				if (articles[i] != null) {
					ArticleBean ab = ArticleCache.singleton().articleData(
							articles[i]);
					if (ab.isArt_Enabled()) {
						ab.setArt_Enabled(false);
					} else {
						ab.setArt_Enabled(true);
					}
					modified.add(ab);
				}
			}
			ArticleCache.singleton().saveBeans(modified);
		} catch (Exception e) {
			log.log(Level.SEVERE, "exception", e);
			GuiUtils.showException(thesingleton, e);
		}
	}

	/**
	 * segno is -1 for up and +1 for down. Selected areas are reweighted first, then selected
	 * articles, and either selection may be empty.
	 */
	void moveUpDown(int segno) {
		try {
			Integer[] lsAreaSel = leftPanel.priceGridPanel.getAllSelectedArea();
			new AreaFactory().reweight_areas(segno, lsAreaSel);
						

			Integer[] lsArticleSel = leftPanel.priceGridPanel.getAllSelectedArticle();
			new ArticleFactory().reweight_articles(segno, lsArticleSel);
			
		} catch (Exception e) {
			log.log(Level.SEVERE, "exception", e);
			GuiUtils.showException(thesingleton, e);
		}
	}

	void setQtSelected() {
		try {
			// The prompt is prefilled with -1, which the prompt text describes as unlimited stock;
			// 0 means sold out.
			String defqty = "-1";
			String qty = JOptionPane.showInputDialog(thesingleton, I18n
					.s("Imposta quantita' disponibile: -1 infinita , 0 fine, 1, 2, ... pezzi"),
					defqty);
			// Cancel returns null and leaves every article unchanged.
			if (qty == null) return;
			
			Integer[] articles = leftPanel.priceGridPanel
					.getAllSelectedArticle();
			ArrayList<ArticleBean> modified = new ArrayList<ArticleBean>();
			for (int i = 0; i < articles.length; i++) {
				if (articles[i] != null) {
					ArticleBean ab = ArticleCache.singleton().articleData(
							articles[i]);
					// The text is parsed per article, so non-numeric input throws
					// NumberFormatException on the first article, before any alert or save, and is
					// shown as an error.
					ab.setAvailQt(new Integer(qty));
					modified.add(ab);
					// Each changed article triggers an availability alert through the Sender
					// before the batch is saved.
					Helper.singleton().sender.articleQtAlert(ab);
				}
			}
			ArticleCache.singleton().saveBeans(modified);
		} catch (Exception e) {
			log.log(Level.SEVERE, "exception", e);
			GuiUtils.showException(thesingleton, e);
		}
	}

	/**
	 * Saves and prints the current ticket with the given copy count and template, then starts a
	 * fresh ticket. A winning ticket can prefill the next one with free articles.
	 */
	public void printTicket(int clones, String template) {
		try {
			// For example, the 10th, 20th and 30th calls open the registration dialog while no
			// registration name is set; printing then continues.
			prncounter++;
			if ((prncounter % 10) == 0 && Helper.singleton().zenvirixCfg.getRegistrationName() == null) {
				registerMe();
			}
			
			// An empty ticket is never blocked by the seat rule; only a non-empty one with a blank
			// seat description is sent to the options dialog.
			if (w_seat_must && 
				!TicketOne.singleton().isEmpty() && 
			    DbUtils.isnvl(TicketOne.singleton().getTicketSeatDesc())) {
				printOptionsTicket();
				return;
			}
			
			// saveAndPrintThis returns true for a winning ticket. The ticket is reset right after
			// saving, and newTicket then clears the grid selection and focuses the command line.
			boolean vincente = TicketOne.singleton().saveAndPrintThis(clones, template);			
			TicketOne.singleton().reset();
			
			newTicket();
			// With a win confirmed, each free article from LuckyTicket is added to the new, empty
			// ticket.
			if (vincente && 
				JOptionPane.showConfirmDialog(thesingleton, I18n.s("Biglietto fortuanto, preparo per la stampa?")) == JOptionPane.YES_OPTION) {
				// prepare for win... cashing
				for (Integer f : LuckyTicket.getFreeArticles()) {
					TicketOne.singleton().addItem2(1, f, true, true);
				}
			}
		} catch (Exception e) {
			log.fine("" + e);
			GuiUtils.showException(thesingleton, e);
		}
	}

	/**
	 * Resets the current ticket, clears the grid selection and focuses the command line; the
	 * shared path for New, after printing and at Escape.
	 */
	void newTicket() {
		try {
			TicketOne.singleton().reset();
			leftPanel.priceGridPanel.clearSelection();
			ticketPanel2.gotoCommandLine();			
		} catch (Exception e) {
			log.fine("" + e);
			GuiUtils.showException(thesingleton, e);
		}
	}

	void deleteTicket() {
		try {
			// On an empty ticket the user is asked for a stored ticket number, which is deleted
			// through deleteAndPrint. Cancel returns null and does nothing, and non-numeric text
			// throws NumberFormatException, which is shown.
			if (TicketOne.singleton().isEmpty()) {
				String number = JOptionPane.showInputDialog(thesingleton, I18n.s("Delete ticket number"));
				if (number != null) {
					TicketOne.singleton().deleteAndPrint(new Integer(number));
				}				
			} else {
				// A ticket that still has items is just reset, with no question asked.
				TicketOne.singleton().reset();
			}
		} catch (Exception e) {
			log.log(Level.SEVERE, "exception", e);
			GuiUtils.showException(thesingleton, e);
		}
	}

	void refreshArticleList() {
		try {
			log.fine("refreshArticleList");
			new ArticleFactory().fireListeners();
		} catch (Exception e) {
			GuiUtils.showException(thesingleton, e);
		}
	}

	void showAllArticles(boolean bool) {
		try {
			// Inverts the check box: checked means show all, so the grid's show-only-available
			// filter is turned off.
			leftPanel.priceGridPanel.showOnlyAvaiable(!bool); // filter
		} catch (Exception e) {
			GuiUtils.showException(thesingleton, e);
		}
	}

	/**
	 * Saves the per-host choice to the registry before touching the UI. If the write throws, the
	 * check box and panel visibility are left as they were.
	 */
	void showMessages(boolean bool) {
		try {
			String shkey = Helper.singleton().zenvirixCfg.getHostName()+".messages.show";
			RegistryBean aRegBean = Helper.singleton().zenvirixCfg.getRegBeanXorNew(shkey); 
			if (bool) {
				aRegBean.setRegValue("on");
			} else {
				aRegBean.setRegValue("off");				
			}
			RegistryFactory.writeRegistry(aRegBean);
			
			jShowMessages.setSelected(bool);
			messagesPanel.setVisible(bool);
			// Shown again, the pane gets its height back: the split pane that holds it lays it out
			// at its width, then resets to the preferred sizes.
			if (bool && messagesPanel.getParent() instanceof JSplitPane) {
				messagesPanel.getParent().validate();
				((JSplitPane) messagesPanel.getParent()).resetToPreferredSizes();
			}
		} catch (Exception e) {
			GuiUtils.showException(thesingleton, e);
		}
	}

	void showSysMessages(boolean bool) {
		try {
			// Passes the flag to the panel's filter for system messages.
			messagesPanel.showAllMessages(bool);
		} catch (Exception e) {
			GuiUtils.showException(thesingleton, e);
		}
	}

	void showSeatsDialog() {
		try {
			// This dialog and the three list dialogs below are built fresh on each call and not
			// cached.
			SeatListDialog dialog = new SeatListDialog(this);
			dialog.setVisible(true);
		} catch (Exception e) {
			GuiUtils.showException(thesingleton, e);
		}
	}

	void showWaitersDialog() {
		try {
			WaiterListDialog dialog = new WaiterListDialog(this);
			dialog.setVisible(true);
		} catch (Exception e) {
			GuiUtils.showException(thesingleton, e);
		}
	}

	void showUsersDialog() {
		try {
			UserListDialog dialog = new UserListDialog(this);
			dialog.setVisible(true);
		} catch (Exception e) {
			GuiUtils.showException(thesingleton, e);
		}
	}

	void showCustomersDialog() {
		try {
			CustomerListDialog dialog = new CustomerListDialog(this);
			dialog.setVisible(true);
		} catch (Exception e) {
			GuiUtils.showException(thesingleton, e);
		}
	}

	private void sendPing() {
		try {
			// Broadcasts the system message "ping" through the shared Sender.
			Helper.singleton().sender.sendMessage(Sender.TYPE_SYS, "ping");
		} catch (Exception e) {
			GuiUtils.showException(thesingleton, e);
		}
	}

	private void changePassword() {
		try {
			// Edits the password of the user who is currently logged in.
			new ChangePasswordDialog(this).dialog(Helper.singleton().currentUserBean);
		} catch (Exception e) {
			GuiUtils.showException(thesingleton, e);
		}
	}

	private void settings() {
		try {
			new SettingsDialog(this).dialog();
		} catch (Exception e) {
			GuiUtils.showException(thesingleton, e);
		}
	}

	private void changeDbPassword() {
		try {
			// Any answer except Yes aborts before the dialog is built.
			if (JOptionPane.showConfirmDialog(thesingleton, I18n
					.s("Are you sure?")) != JOptionPane.YES_OPTION)
				return;
			new ChangeDbPasswordDialog(this).dialog();
		} catch (Exception e) {
			GuiUtils.showException(thesingleton, e);
		}
	}

	/**
	 * what is a path starting with "/", such as "/sms/", appended to the base URL of the built-in
	 * HTTP server. url is declared outside the try so the error text names it; it is still null if
	 * reading the base URL failed.
	 */
	public static void browseServerUrl(final String what) {
		String url = null;
		try {
			String baseurl = Helper.singleton().getBasicHttpdUrl();
			url = baseurl + what;
			log.info("open " + url);
			Desktop.getDesktop().browse(new URI(url));
		} catch (Exception e) {
			GuiUtils.showException(thesingleton, e, "url="+url);
		}
	}
	
	public static void openDataDirectory() {
		try {
			log.info("open directory " + Helper.singleton().zenvirixCfg.dataDir);
			// The canonical form resolves a relative data directory against the working directory
			// before the platform file manager opens it.
			File dir = new File(Helper.singleton().zenvirixCfg.dataDir).getCanonicalFile();
			Desktop.getDesktop().open(dir);
		} catch (Exception e) {
			GuiUtils.showException(thesingleton, e);
		}
	}

	public void aboutIt() {
		try {
		  new AboutDialog(this).dialog();
		} catch (Exception e) {
			GuiUtils.showException(thesingleton, e);
		}
	}
	
	public void usageIt() {
		try {
			String str = String.format("%s\nVersion %s\n\n", I18n.ZENVIRIX_COPYRIGHT,
					Helper.ZENVIRIX_VERSION);
			str += Run.USAGE;
			str += "\nCurrent data directory is "+Helper.singleton().zenvirixCfg.dataDir;

			JOptionPane.showMessageDialog(thesingleton, str, I18n
					.s("Usage"), JOptionPane.INFORMATION_MESSAGE,
					new ImageIcon(getClass().getClassLoader().getResource(
							"img/zenvirix.png")));
		} catch (Exception e) {
			GuiUtils.showException(thesingleton, e);
		}
	}

	public void howClient() {
		try {
			InetAddress.getLocalHost().getHostAddress();
			String ipserver = Helper.singleton().zenvirixCfg.getHostIPaddr();
			String porta = Helper.singleton().zenvirixCfg.intRegProperty("httpd.port")+"";
			String url = ipserver+":"+porta;
			String str = "<html>" + "Per eseguire Zenvirix su un altro PC o palmare (collegato alla rete/wifi):<br><br> "
					+ "1. apri un browser sul pc2 o palmare<br>"
					+ "&nbsp;&nbsp;&nbsp;es: chrome, internet explorer, firefox, ...<br><br>" 
					+ "2. digita http://&lt;indirizzo ip del server&gt;:&lt;porta&gt;/<br>"
					+ "&nbsp;&nbsp;&nbsp;ovvero <u>http://" + url + "/</u><br>" +
					  "3. digita la login<br>" 
					+ "&nbsp;&nbsp;&nbsp;di default <b>admin</b>/senza password<br><br>"
					+ "4a. su pc2 clicca sull'icona Zenvirix client<br><br>"
					+ "4b. su palmare clicca sull'icona Ecam<br><br>"
					+ "Ulteriori informazioni nel manuale di utilizzo, sul sito www.vendor.example"
					;
			JOptionPane.showMessageDialog(thesingleton, str, I18n
					.s("Help"), JOptionPane.INFORMATION_MESSAGE,
					new ImageIcon(getClass().getClassLoader().getResource(
							"img/zenvirix.png")));
		} catch (Exception e) {
			GuiUtils.showException(thesingleton, e);
		}
	}
	
	public void showLicense() {
		try {
			String str = String.format("<html>%s<br>Version %s<br><br>", I18n.ZENVIRIX_COPYRIGHT,
					Helper.ZENVIRIX_VERSION);
			str += "L'autore Acme Software (info@vendor.example), pur prestando la massima cura, <br>non e' da ritenersi responsabile di alcun danno (diretto o indiretto) o di perdita di dati <br>derivanti dall'uso o dall'installazione di questo prodotto.";

			JOptionPane.showMessageDialog(thesingleton, str, I18n
					.s("Help"), JOptionPane.INFORMATION_MESSAGE,
					new ImageIcon(getClass().getClassLoader().getResource(
							"img/zenvirix.png")));
		} catch (Exception e) {
			GuiUtils.showException(thesingleton, e);
		}
	}
	
	/**
	 * Opens a fixed web address in the default browser; static, so it needs no instance.
	 */
	public static void marcomoserIt() {
		try {
			String url = "http://www.vendor.example";
			log.info("open " + url);
			Desktop.getDesktop().browse(new URI(url));
		} catch (Exception e) {
			GuiUtils.showException(thesingleton, e);
		}
	}

	/**
	 * Reached from the Help menu, from onstart when no registration name is set, and from every
	 * tenth print.
	 */
	public void registerMe() {
		try {
			new RegistermeDialog(this).dialog(); 
		} catch (Exception e) {
			GuiUtils.showException(thesingleton, e);
		}
	}

	/**
	 * Asks for confirmation, then shuts the database down with true; quit_zenvirix uses false
	 * instead.
	 */
	public void shutDownDb() {
		try {
			if (JOptionPane.showConfirmDialog(thesingleton, I18n
					.s("Are you sure?")) != JOptionPane.YES_OPTION)
				return;
			DbUtils.shutdown(true);
		} catch (Exception e) {
			GuiUtils.showException(thesingleton, e);
		}
	}

	/**
	 * Without registration 1 only the demo notice is shown; export dialogs are never built.
	 */
	void exportFile() {
		try {
			if (!Helper.singleton().zenvirixCfg.hasRegistrationFor(1)) {
				doRegistraZenvirix();
				return;
			}
			new FileExport(this).dialog();
		} catch (Exception e) {
			GuiUtils.showException(thesingleton, e);
		}
	}

	void importFile() {
		try {
			// Unlike export, import has no registration check here; the menu limits it to the
			// letters A or P.
			new FileImport(this).dialog();
		} catch (Exception e) {
			GuiUtils.showException(thesingleton, e);
		}
	}

	void doSmsConfig() {
		try {
			// Opens the SMS configuration dialog.
			new SmsConfigDialog(this).dialog();
		} catch (Exception e) {
			GuiUtils.showException(thesingleton, e);
		}
	}
	
	void doSmsTools() {
		
	}
	
	/**
	 * Deletes every stored ticket only after the user types exactly YES, which is case-sensitive
	 * and not trimmed. For example, "yes" or " YES" abort.
	 */
	void resetDb() {
		try {
			String sure = JOptionPane
					.showInputDialog(thesingleton,
							I18n.s("Are you sure to delete all tickets? Digit YES"),
							I18n.s("Reset all tickets"),
							JOptionPane.WARNING_MESSAGE);
			if (sure == null || !sure.equals("YES")) {
				JOptionPane.showMessageDialog(thesingleton,
						I18n.s("Operation aborted"), I18n.s("Reset all tickets"),
						JOptionPane.INFORMATION_MESSAGE);
				return;
			}
			// Barcodes, then tickets, then journal movements are reset in this order. If one step
			// throws, the earlier resets stay done and the error is shown.
			ScodaFactory.resetAllBarcodes();
			TicketFactory.resetAllTickets();
			GiornaleFactory.resetAllMovimenti();
			JOptionPane.showMessageDialog(thesingleton,
					I18n.s("Operation done"), I18n.s("Reset all tickets"),
					JOptionPane.INFORMATION_MESSAGE);
		} catch (Exception e) {
			log.log(Level.SEVERE, "exception", e);
			GuiUtils.showException(thesingleton, e);
		}
	}

	void runHDBM() {
		try {
			if (!Helper.singleton().zenvirixCfg.hasRegistrationFor(1)) {
				doRegistraZenvirix();
				return;
			}
			// Starts HSQLDB's Swing database manager on the program's own database URL, user and
			// configured password.
			DatabaseManagerSwing.main(new String[] { "--url",
					DbUtils.HSQLDB_URL, "-user", DbUtils.HSQLDB_USER, "-password",
					Helper.singleton().zenvirixCfg.DBPassword });
		} catch (Exception e) {
			log.log(Level.SEVERE, "exception", e);
			GuiUtils.showException(thesingleton, e);
		}
	}

	void doLuckyTicket() {
		try {
			// Opens the lucky ticket game dialog.
			new LuckyTicketDialog(this).dialog();
		} catch (Exception e) {
			GuiUtils.showException(thesingleton, e);
		}
	}
	
	void doTombolaPrint() {
		try {
			// Opens the dialog that prints tombola cards.
			new TombolaPrintDialog(this).dialog();
		} catch (Exception e) {
			GuiUtils.showException(thesingleton, e);
		}
	}

	/**
	 * Shown in place of features that need a registration this installation lacks.
	 */
	void doRegistraZenvirix() {
		JOptionPane.showMessageDialog(thesingleton,
				"Funzione limitata o non disponibile, registra Zenvirix", "Zenvirix DEMO",
				JOptionPane.INFORMATION_MESSAGE);
	}

	/**
	 * A server first sends clients a text warning that it is stopping. Every instance then
	 * broadcasts "bye", stops the SMS thread, shuts the database down, pauses one second and calls
	 * System.exit(0).
	 */
	void quit_zenvirix() {
		try {
			if (Helper.singleton().zenvirixCfg.isServer()) {
				Helper.singleton().sender.sendMessage(Sender.TYPE_TEXT, "arresto del server!!");
			}
			
			Helper.singleton().sender.sendMessage(Sender.TYPE_SYS, "bye");
			
			SmsLoop.stopThread(false); 
			DbUtils.shutdown(false);
			// If anything before System.exit throws, the error is shown and the process keeps
			// running.
			Thread.sleep(1000);
			System.exit(0);
		} catch (Exception e) {
			GuiUtils.showException(thesingleton, e);
		}
	}

	/**
	 * Opens exactly one dialog at first showing. A missing httpd.enable registry value opens
	 * settings; otherwise a missing registration name opens registration; otherwise the About
	 * dialog.
	 */
	void onstart() {
		try {
			if (Helper.singleton().zenvirixCfg.getRegProperty("httpd.enable") == null) {
				settings();
			} else if (Helper.singleton().zenvirixCfg.getRegistrationName() == null) {
				registerMe();
			} else {
				aboutIt();
			}
		} catch (Exception e) {
			// Uses this rather than thesingleton, though both refer to the same frame once
			// construction has finished.
			GuiUtils.showException(this, e);
		}
	}

}
