/*
 * Process-wide singleton holding the configuration, the message sender and receiver, the code
 * generator and the logged-in user. Startup runs instance first, then the run...IfConfigured
 * methods, each of which reads zenvirixCfg. The multicast step registers this object on the
 * receiver for TYPE_DBUSER messages. manageMessage then reloads currentUserBean from the database,
 * keeping the previous user if the reload fails.
 */
package zenvirix.util;

import zenvirix.dao.DbUtils;
import zenvirix.dao.UserBean;
import zenvirix.dao.UserFactory;
import zenvirix.msg.LocalReceiver;
import zenvirix.msg.LocalSender;
import zenvirix.msg.MessageListener;
import zenvirix.msg.MulticastReceiver;
import zenvirix.msg.MulticastSender;
import zenvirix.msg.Pong;
import zenvirix.msg.Sender;
import zenvirix.msg.Srvstart;
import zenvirix.wui.Httpd;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.hsqldb.Server;

/** every instance must be available to this helper **/
public final class Helper implements MessageListener {
    private static Logger log = Logger.getLogger(Helper.class.getName());
    public static final String ZENVIRIX_VERSION =
	"Zenvirix 6.7.5";
    public static final String ZENVIRIX_VER_SMALL =
	"6.7";
    public static final String ZENVIRIX_VER_DB = "6.7";

    /**
     * The leading zero makes this an octal literal; its value is still 6.
     */
    public final int MIDNIGHT_HOUR = 06;

    private static Helper thesingleton = null;
    public Sender sender; // multicast or local sender
    public LocalReceiver receiver;
    public ZenvirixCfg zenvirixCfg;
    public Code32 code32;
    public UserBean currentUserBean = null;
    Pong pong = null;
    Srvstart srvstart = null;

    /**
     * Created lazily on the first call with every field empty; instance or instanceForShutdown
     * must set zenvirixCfg before config-based methods run.
     */
    public static Helper singleton() {
	if(thesingleton == null) thesingleton = new Helper();
	return thesingleton;
    }

    private Helper() {
    }

    /**
     * Sets only the configuration; code32 and receiver stay null.
     */
    public void instanceForShutdown(ZenvirixCfg jc) {
	zenvirixCfg = jc;
    }

    /**
     * Must run before runMulticastIfConfigured, which adds a listener to the receiver created
     * here.
     */
    public void instance(ZenvirixCfg jc) throws Exception {
	zenvirixCfg = jc;
	code32 = new Code32();
	receiver = new LocalReceiver();
    }

    public void setCurrentUserBean(UserBean c) {
	currentUserBean = c;
    }

    public UserBean getCurrentUserBean() {
	return currentUserBean;
    }

    public void runDbIfConfigured() throws Exception {
	// Only server mode hosts the HSQLDB server. Database 0 is stored under dataDir/db/ and is
	// named zenvirix-db.
	if(! zenvirixCfg.isServer()) return;
	log.info("startup server DB on port "+zenvirixCfg.DBPort);
        Server server = new Server();
        server.setTrace(false);
        server.setSilent(true);

        log.info("dataDir=" + zenvirixCfg.dataDir);
        server.setDatabasePath(0, "file:" + zenvirixCfg.dataDir + "/db/");
        server.setDatabaseName(0, "zenvirix-db");
        server.setPort(zenvirixCfg.DBPort);
        server.start();
	// Runs after start so the schema check can connect to the running server.
	DbUtils.checkDbAndCreate();
    }

    public void runMulticastIfConfigured() throws Exception {
	// Reset first, so the null check below picks the local fallback whenever multicast is disabled
	// or fails.
	sender = null;

	if(zenvirixCfg.isRegProperty("multicast.enable")) {
	    try {
		log.info("join multicast " +
		    zenvirixCfg.getRegProperty("multicast.group") + ":" +
		    zenvirixCfg.intRegProperty("multicast.port"));
		String bind = zenvirixCfg.getRegProperty("multicast.bindaddr");
		// An empty bind address becomes null.
		if("".equals(bind)) bind = null;

		sender = new MulticastSender(
		    zenvirixCfg.getRegProperty("multicast.group"),
		    bind,
		    zenvirixCfg.intRegProperty("multicast.port"),
		    zenvirixCfg.intRegProperty("multicast.ttl"));

		log.fine("startup MulticastReceiver");
		new MulticastReceiver(
		    zenvirixCfg.getRegProperty("multicast.group"),
		    bind,
		    zenvirixCfg.intRegProperty("multicast.port"));
	    } catch(Exception e) {
		// this exception can be shown only in the console
		log.log(Level.SEVERE, "MULTICAST FAILURE", e);
		// A failure in either the sender or the receiver setup discards any sender already built
		// and falls back to LocalSender.
		sender = null;
	    }
	}
	if(sender == null) {
	    log.info("startup LocalSender (offline)");
	    sender = new LocalSender();
	    log.fine("startup LocalReceiver");
	}
	pong = new Pong();
	srvstart = new Srvstart();
	// receiver is created in instance, so that must be called first. A user message reloads the
	// current user.
	singleton().receiver.addListener(Sender.TYPE_DBUSER, this);
    }

    /**
     * True only when the multicast setup above succeeded.
     */
    public boolean isMulticast() {
	return sender instanceof MulticastSender;
    }

    public void runHttpdIfConfigured() throws Exception {
	// Requires both server mode and httpd.enable; otherwise no HTTP server is started.
	if(zenvirixCfg.isServer() &&
	zenvirixCfg.isRegProperty("httpd.enable")) {
	    int port = zenvirixCfg.intRegProperty("httpd.port");
	    log.info("startup server http on port " + port);

	    try {
		new Httpd(port, null);
		log.info("please browse: " + getBasicHttpdUrl());
	    } catch(Exception e) {
		log.severe("HTTP failure: exc=" + e + " port=" + port);
		String msg = "Errore di avvio:\n" +
		    "- hai lanciato 2 volte Zenvirix\n" +
		    "- non hai permessi per usare la porta " + port +
		    "\n- dettaglio " + e;
		// The Italian text lists a second running instance or a denied port as the possible
		// causes, and appends the original exception.
		throw new Exception(msg);
	    }
	}
    }

    /**
     * Server mode points at loopback and a client points at DBServer; both use the same
     * httpd.port.
     */
    public String getBasicHttpdUrl() throws Exception {
	String hurl = null;
	if(zenvirixCfg.isServer())
	    hurl = "http://127.0.0.1:" +
		zenvirixCfg.intRegProperty("httpd.port");
	else
	    hurl = "http://" + zenvirixCfg.DBServer + ":" +
		zenvirixCfg.intRegProperty("httpd.port");
	return hurl;
    }

    @Override
    public void manageMessage(byte cmd, String machine, String other) {
	// cmd, machine and other are ignored. If no user was set, cu.getLoginId throws, the exception
	// is caught, and the user stays null.
	UserBean cu = currentUserBean;
	try {
	    log.fine("data changed");
	    // The user is null while reloading; if the lookup fails or is not unique the user it had
	    // is given back, and the error is only logged.
	    currentUserBean = null;
	    ArrayList cl = UserFactory.selectLogin(cu.getLoginId());
	    // Zero or several matching logins both count as failure and restore the previous user.
	    if(cl.size() != 1) {
		throw new Exception("User not found");
	    }
	    setCurrentUserBean((UserBean) cl.get(0));
	} catch (Exception e) {
	    log.log(Level.SEVERE, "failure", e);
	    setCurrentUserBean(cu);
	}
    }
}
