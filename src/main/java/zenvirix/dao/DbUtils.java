/*
 * Holds the process-wide HSQLDB connection and the small JDBC helpers the beans share.
 * getConnection opens the connection once from the configured server, port and password and caches
 * it. closeConnection releases result sets and statements but only resets auto-commit on the
 * connection, while forceCloseConnection and shutdown really close it and clear the cache. At
 * startup checkDbAndCreate probes the ticket table, and when that fails createDb builds every
 * table, fills in default settings, users, areas, articles, seats and waiters, commits, then adds
 * printer images. Query helpers log the SQL at fine level and log and rethrow any failure.
 */
package zenvirix.dao;

import zenvirix.util.Helper;
import zenvirix.util.ZenvirixCfg;

import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.logging.Logger;

public final class DbUtils {

    private static Logger log = Logger.getLogger(DbUtils.class.getName());
    public static final Integer ZERO = new Integer(0);
    public static final Integer ONE = new Integer(1);
    private static final String HSQLDB_DRIVER = "org.hsqldb.jdbcDriver";
    /**
     * Rewritten by getConnection to the configured server and port before each connect attempt,
     * and read back by checkDbAndCreate when it retries.
     */
    public static String HSQLDB_URL = "jdbc:hsqldb:hsql://127.0.0.1/zenvirix-db";
    public static final String HSQLDB_USER = "sa";

    /**
     * Single cached connection handed to every caller; null means the next getConnection opens a
     * new one.
     */
    private static Connection theconnection = null;
    /**
     * Returns the cached connection without checking whether it is still open. On a failed connect
     * the cache stays null, and the error is rethrown wrapped in a message naming the configured
     * port.
     */
    public static Connection getConnection() throws Exception {
        if (theconnection != null)
            return theconnection;
        ZenvirixCfg cfg = Helper.singleton().zenvirixCfg;
        try {
            Class.forName(HSQLDB_DRIVER);
            HSQLDB_URL = "jdbc:hsqldb:hsql://" + cfg.DBServer + ":" + cfg.DBPort + "/zenvirix-db";
            log.info("connecting to dburl=" + HSQLDB_URL);
            theconnection =  DriverManager.getConnection(HSQLDB_URL, HSQLDB_USER, cfg.DBPassword);
            return theconnection;
        } catch (Exception ex) {
            log.severe("exc=" + ex);
            throw new Exception("Controlla il firewall sul server alla porta " + cfg.DBPort + " \n exc=" + ex);
        }
    }
    public static void invalidateConnection() throws Exception {
        log.info("---------- invalidateConnection DB ----------");
        // Drops the cached reference without closing it, so the next getConnection opens a fresh
        // connection.
        theconnection = null;
    }
    /**
     * Each close is tried on its own, so a failing result set still lets the statement be closed,
     * and any argument may be null. The connection is not closed because it is the shared cached
     * one; setting auto-commit back to true commits any open transaction, per JDBC.
     */
    public static void closeConnection(ResultSet rs, Statement stm, Connection conn) {
        try {
            if (rs != null) {
                rs.close();
            }
        } catch (Exception e) { log.severe("rs.close exc=" + e); }
        try {
            if (stm != null) {
                stm.close();
            }
        } catch (Exception e) { log.severe("stm.close exc=" + e); }
        try  {
            if (conn != null)
                conn.setAutoCommit(true);
        } catch (Exception e) { log.severe("conn.setAutoCommit exc=" + e); }
    }

    public static void forceCloseConnection(Connection conn) {
        try  {
            if (conn != null)
                conn.close();
        } catch (Exception e) {
            log.severe("conn.close exc=" + e);
        }
        // Cleared even when close failed, so the next getConnection reconnects instead of
        // returning the old connection.
        theconnection = null;
    }

    public static String nvl(Object o, String s) {
        if (o==null)
            return s;
        return o.toString();
    }

    /**
     * True for null and for any object whose toString is empty.
     */
    public static boolean isnvl(Object o) {
        if (o==null)
            return true;
        return "".equals(o.toString()); 
    }

    /**
     * Splits with a regular expression, so a separator such as . or | needs escaping. Example:
     * "1,2,3" by "," gives {1, 2, 3}, while "1,,3" yields an empty piece and parseInt throws
     * NumberFormatException; null or empty input gives an empty array.
     */
    public static int[] splitInt(String str, String by) throws Exception {
        if (str==null || str.equals(""))
            return new int[0];
        int[] r;
        String[] a = str.split(by);
        r = new int[a.length];
        for (int i=0; i < a.length; i++)
            r[i] = Integer.parseInt(a[i]);
        return r;
    }

    public static String[] splitString(String str, String by) throws Exception {
       if (str==null || str.equals(""))
            return new String[0];
        return str.split(by);
    }

    /**
     * Example: O'Hara becomes 'O''Hara', and null becomes the bare SQL keyword null with no
     * quotes.
     */
    public static String quoteSql(String str)   {
        if (str==null)
            return "null";
        return "'" + str.replaceAll("'", "''") + "'";
    }

    public static int genericUpdate(Connection conn, String sql) throws Exception {
        Statement stm = null;
        int cnt = 0;
        try {
            stm = conn.createStatement();
            log.fine("sql=" + sql);
            cnt = stm.executeUpdate(sql);
            log.fine("rows=" + cnt);
            return cnt;
        } catch (Exception ex) {
            log.severe("exc=" + ex + " sql=" + sql);
            throw ex;
        } finally {
            DbUtils.closeConnection(null, stm, null);
        }
    }

    /**
     * A def of -1 means a missing row is an error, so -1 can never be returned as a default.
     * Example: on an empty result, def 0 returns 0 and def -1 throws; with a row, column 1 is
     * returned whatever def is.
     */
    public static int genericSelectFirstInt(Connection conn, String sql, int def) throws Exception {
        Statement stm = null;
        ResultSet rs = null;
        try {
            stm = conn.createStatement();
            log.fine("sql=" + sql);
            rs = stm.executeQuery(sql);
            if (!rs.next())
                if (def == -1)
                    throw new Exception("Db row not found");
                else
                    return def;
            else
                return rs.getInt(1);
        } catch (Exception ex) {
            log.severe("exc=" + ex + " sql=" + sql);
            throw ex;
        } finally {
            DbUtils.closeConnection(rs, stm, null);
        }
    }

    /**
     * Returns null both when no row comes back and when the first column is SQL NULL.
     */
    public static String genericSelectFirstString(Connection conn, String sql) throws Exception {
        Statement stm = null;
        ResultSet rs = null;
        try {
            stm = conn.createStatement();
            log.fine("sql=" + sql);
            rs = stm.executeQuery(sql);
            if (!rs.next())
                return null;
            return rs.getString(1);
        } catch (Exception ex) {
            log.severe("exc=" + ex + " sql=" + sql);
            throw ex;
        } finally {
            DbUtils.closeConnection(rs, stm, null);
        }
    }


    /**
     * Returns true only when the ticket probe failed and createDb ran. Connection problems are
     * rethrown with a message naming the server, port and data directory, unless the configuration
     * is missing, in which case the original exception goes up.
     */
    public static boolean checkDbAndCreate() throws Exception {
        String sql = null;
        boolean needCreate = false;
        Connection conn = null;
        try {
            try {
                conn = DbUtils.getConnection(); //return theconnection anyway
            } catch (Exception ex2) {
                log.warning("Retry connection: exc=" + ex2 + " sql=" + sql);
                // Fallback login with a blank password and the current HSQLDB_URL; storing the
                // result in theconnection makes the next getConnection return it.
                theconnection = DriverManager.getConnection(DbUtils.HSQLDB_URL, DbUtils.HSQLDB_USER, "");
                conn = DbUtils.getConnection();
            }
            try {
                sql  = "select count(*) from ticket";
                log.fine("sql=" + sql);
                // select count(*) always yields one row, so an exception here comes from the query
                // itself, which this code takes to mean the tables do not exist yet.
                int n = genericSelectFirstInt(conn, sql, -1);
                log.info("found: " + n + " tickets");
            } catch (Exception ex2) {
                log.warning("Connect failure: creating db: exc=" + ex2 + " sql=" + sql);
                DbUtils.createDb(conn);
                needCreate = true;
            }
        } catch (Exception ex) {
            log.severe("DB Connection failure: exc=" + ex + " sql=" + sql);
            //mi costruisco un errore informativo
            ZenvirixCfg cfg = Helper.singleton().zenvirixCfg;
            if (cfg==null) //problemi brutti
                throw ex;
            throw new Exception("Errore di avvio database:\n" + "- controlla il firewall del server " + cfg.DBServer + " (porta " + cfg.DBPort + ")\n" + "- controlla la directory " + cfg.dataDir + "\n" + "- dettaglio " + ex);
        } finally {
            // Only resets auto-commit; the shared connection stays open for later callers.
            DbUtils.closeConnection(null, null, conn);
        }
        return needCreate;
    }

    /**
     * Sets the database password to the configured one, creates every table before any seed
     * insert, and then inserts the seed rows. The rows up to the waiters are committed together,
     * and on any failure the connection is rolled back and the exception rethrown.
     */
    private static void createDb(Connection conn) throws Exception {
        String sql = null;
        try {
            log.info("******* creating db **************");

            // The password goes through quoteSql, so a quote inside it is doubled instead of
            // ending the literal.
            sql = "set password " + DbUtils.quoteSql(Helper.singleton().zenvirixCfg.DBPassword);
            DbUtils.genericUpdate(conn, sql);

            //creo struttura oggetti
            RegistryBean.createTableHsqldb(conn);
            PrinterBean.createTableHsqldb(conn);
            LogoBean.createTableHsqldb(conn);
            UserBean.createTableHsqldb(conn);

            AreaBean.createTableHsqldb(conn);
            ArticleBean.createTableHsqldb(conn);
            TicketBean.createTableHsqldb(conn);
            TicketItemBean.createTableHsqldb(conn);
            SeatBean.createTableHsqldb(conn);
            WaiterBean.createTableHsqldb(conn);
            CustomerBean.createTableHsqldb(conn);
            SmsBean.createTableHsqldb(conn);
            SmsPlayerBean.createTableHsqldb(conn);
            ScodaFactory.createTableHsqldb(conn);
            GiornaleFactory.createTableHsqldb(conn);
            TombolaBean.createTableHsqldb(conn);
            //popolamento parametri
            log.info("******* populate db **************");
            // Each pair becomes one RegistryBean row, the first element being the property name
            // and the second its value; the word lists are newline-separated.
            String[][] cfg = {
                {"party.name", "Zenvirix Party"},
                {"sms.cupido.words.black", "baldrac\nbastard\ncaca\ncagar\ncaz\nceso\nceppa\nchech\ncheca\ncoglion\ncoion\ncul\nebre\nincul\nguldon\nfinok\nfuker\nfuck\npatata\neiacula\nfancul\nfiga\nfinochi\nfroci\ngay\nkazo\nleca\nlesbic\nmaiala\nmamel\nmerd\nmignot\nminchi\nmona\nnegra\nnegro\norgia\nomoses\nosel\nostia\npaiaz\npasera\npene\npiscia\npipa\npisell\nprostit\npompi\nporc\norco\npork\nputan\nrecion\nrugant\nsfiga\nsbiri\nsbiro\nsbora\nscema\nscemo\nscoreg\nscureg\nscopat\nscopar\nsega\nstronz\nsuchia\nsuka\nteta\ntete\ntrans\ntranv\ntroia\ntrombar\ntrombo\nvaca\nvafa\nvagina\nwlf\nzocola\nzopa\n"},
                {"sms.cupido.words.grey", "cane\ndiaz\ndio\nmadona\nmaiale\nsant\nsporco\nucel\nzio\n"}};
            for (int i=0; i < cfg.length; i++) {
                RegistryBean r = new RegistryBean();
                r.setRegProp(cfg[i][0]);
                r.setRegValue(cfg[i][1]);
                r.insert(conn);
            }

            //popolamento dati struttura
            //add default user
            Object[][] users = {{new Integer(1), "admin", UserBean.PROFILE_ADMIN}, {new Integer(2), "user", UserBean.PROFILE_USER}};
            UserBean b = null;
            for (int i=0; i < users.length; i++) {
                b = new UserBean();
                b.setUserKey((Integer)users[i][0]);
                b.setLoginId((String)users[i][1]);
                b.setProfileId((Integer)users[i][2]);
                b.insert(conn);
            }
            //aree
            Object[][] areas = {{new Integer(1), "CUCINA"}, {new Integer(2), "BAR"}, {new Integer(3), "SERVIZIO"}};
            AreaBean a = null;
            for (int i=0; i < areas.length; i++) {
                a = new AreaBean();
                a.setAreaKey((Integer)areas[i][0]);
                a.setAreaDesc((String)areas[i][1]);
                a.insert(conn);
            }
            //articoli generici
            //keyobj, area, sdesc, ldesc, tag, pl, sell, pun
            Object[][] artobj = {
                {null, new Integer(1), "patatine", "prodotto surgelato", "FRITTI", "p", new Integer(200), "6,7"},
                {null, new Integer(1), "panino hamburger", null, "PANINI", "r", new Integer(300), null},
                {null, new Integer(2), "birra piccola", null, "BIRRE", "b", new Integer(170), null},
                {null, new Integer(2), "birra media", null, "BIRRE", "B", new Integer(300), null},
                {null, new Integer(2), "mezzo acqua", null, "BIBITE", "a", new Integer(100), null}
            };
            ArticleBean ab = null;
            for (int i=0; i < artobj.length; i++) {
                // Element 5 of each row goes to setAccKey and element 6 to setsell_price, while
                // setcauz_price gets 0 for every row.
                ab = new ArticleBean();
                //int, int, string, string, string, string, int/def, object
                ab.setArtKey((Integer)artobj[i][0]);
                ab.setArtArea((Integer)artobj[i][1]);
                ab.setShortDesc((String)artobj[i][2]);
                ab.setLongDesc((String)artobj[i][3]);
                ab.setArtCtag((String)artobj[i][4]);
                ab.setAccKey((String)artobj[i][5]);
                ab.setsell_price((Integer)artobj[i][6]);
                ab.setcauz_price(0);
                ab.insert(conn);
            }
            //salse
            ArticleBean maionese = new ArticleBean();
            maionese.setArtType(ArticleBean.ART_TYPE_MODIFIER);
            maionese.setArtArea(1);
            maionese.setShortDesc("maionese");
            maionese.setsell_price(20);
            maionese.setcauz_price(0);
            maionese.insert(conn);
            ArticleBean ketchup = new ArticleBean();
            ketchup.setArtType(ArticleBean.ART_TYPE_MODIFIER);
            ketchup.setArtArea(1);
            ketchup.setShortDesc("ketchup");
            ketchup.setsell_price(20);
            ketchup.setcauz_price(0);
            ketchup.insert(conn);
            //articoli speciali
            ArticleBean omaggioStaff = new ArticleBean();
            omaggioStaff.setArtType(ArticleBean.ART_TYPE_CONSTPRICE);
            omaggioStaff.setArtArea(3);
            omaggioStaff.setShortDesc("omaggio Staff");
            omaggioStaff.setsell_price(0);
            omaggioStaff.setcauz_price(0);
            omaggioStaff.insert(conn);
            ArticleBean omaggioSpettacoli = new ArticleBean();
            omaggioSpettacoli.setArtType(ArticleBean.ART_TYPE_CONSTPRICE);
            omaggioSpettacoli.setArtArea(3);
            omaggioSpettacoli.setShortDesc("omaggio Spettacoli");
            omaggioSpettacoli.setsell_price(0);
            omaggioSpettacoli.setcauz_price(0);
            omaggioSpettacoli.insert(conn);
            ArticleBean prezzoTuristico = new ArticleBean();
            prezzoTuristico.setArtType(ArticleBean.ART_TYPE_CONSTPRICE);
            prezzoTuristico.setArtArea(3);
            prezzoTuristico.setShortDesc("prezzo Turistico");
            prezzoTuristico.setsell_price(1200);
            prezzoTuristico.setcauz_price(0);
            prezzoTuristico.insert(conn);
            ArticleBean scontoVip = new ArticleBean();
            scontoVip.setArtType(ArticleBean.ART_TYPE_DISCOUNTPERC);
            scontoVip.setArtArea(3);
            scontoVip.setShortDesc("sconto VIP");
            scontoVip.setsell_price(2000);
            scontoVip.setcauz_price(0);
            scontoVip.insert(conn);
            //cliente staff
            Object[][] customer = {{"staff"}};
            CustomerBean cb = null;
            for (int i=0; i < customer.length; i++) {
                cb = new CustomerBean();
                cb.setCustomerDesc((String)customer[i][0]);
                cb.insert(conn);
            }
            //posti
            SeatBean sb = new SeatBean();
            sb.setSeatDesc("A01");
            sb.insert(conn);
            sb = new SeatBean();
            sb.setSeatDesc("A02");
            sb.insert(conn);
            //camerieri
            WaiterBean wb = new WaiterBean();
            wb.setWaiterDesc("Ecam1");
            wb.insert(conn);
            wb = new WaiterBean();
            wb.setWaiterDesc("Ecam2");
            wb.insert(conn);
            //conf
            conn.commit();
            //logo e icon stampanti
            {
                // Images are read from img/ on the classpath after the commit above, and a logo
                // whose insert throws is logged at fine level and skipped rather than aborting
                // creation.
                String[] imgs = {"zenvirix-bw.gif", "prn-left.png", "prn-right.png", "prn-waiter.png"};
                for (String name : imgs) {
                    LogoBean lb = new LogoBean();
                    lb.setLogo_Name(name);
                    InputStream ins = lb.getClass().getClassLoader().getResourceAsStream("img/" + name);
                    lb.setLogo_ByInputStream(ins);
                    try {
                        lb.insert(conn);
                    } catch (Exception ex2) {
                        log.fine("skip " + ex2);
                    }
                }
            }
            log.info("******* done **************");
        } catch (Exception ex) {
            log.severe("exc=" + ex + " sql=" + sql);
            try {
                // Rollback undoes only uncommitted work, so once the commit has run, a later
                // failure leaves the committed rows in place.
                if (conn!=null) conn.rollback();
            } catch (Exception ex2) {
                log.severe("rollback ex2=" + ex2);
            }
            throw ex;
        }
    }

    /**
     * The shutdown statement is sent only when force is true or the configuration is in server
     * mode. The cached connection is closed and cleared in every case, and a null cache is
     * tolerated.
     */
    public static void shutdown(boolean force) {
        if (theconnection != null) {
            if (force || Helper.singleton().zenvirixCfg.serverMode) {
                log.info("DB SHUTDOWN");
                try {
                    DbUtils.genericUpdate(theconnection, "shutdown");
                } catch (Exception e) {
                    log.severe("shutdown exc=" + e);
                }
            }
        }
        //shutdown già evitato se !serverMode
        log.info("closing db connection");        
        DbUtils.forceCloseConnection(theconnection);
    }
    
}
