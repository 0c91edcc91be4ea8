/*
 * Static read and write operations for waiters. selectAll queries all waiters ordered by
 * description over a connection it opens and closes itself, and getWaiter fetches one row by key
 * through a DbSelect that it closes in finally. writeWaiter and removeWaiter let the bean persist
 * itself and send a waiter-table change message only when that operation reports success. Errors
 * are logged at severe level and rethrown.
 */
package zenvirix.dao;

import zenvirix.msg.Sender;
import zenvirix.util.Helper;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.logging.Logger;

/**
 * WaiterFactory.
 *
 */
public final class WaiterFactory {

    private static Logger log = Logger.getLogger(WaiterFactory.class.getName());


    /** Creates a new instance of zenvirix.dao.WaiterFactory */
    private WaiterFactory() {
    }

    /** Select all waiters.  Reraises exception. */
    static public ArrayList selectAll() throws Exception {
        // Declared outside the try so the catch block can log it; if getConnection fails first,
        // the log shows sql=null.
        String sql = null;

        Connection con = null;

        // db connection
        Statement stmt = null;
        ResultSet rs = null;
        try {

            // organize result
            ArrayList al = new ArrayList();

            // connect to db
            con = DbUtils.getConnection();

            sql = "select * from waiter order by waiter_desc";
            stmt = con.createStatement();
            log.fine("sql=" + sql);
            rs = stmt.executeQuery(sql);
            while (rs.next()) {
                al.add(new WaiterBean(rs));
            }
            // Returns a raw list whose elements are WaiterBean objects, empty when the table has
            // no rows.
            return al;
        }
        catch (Exception ex) {
            log.severe("sql=" + sql + " ex=" + ex);
            throw ex;
        }
        finally {
            DbUtils.closeConnection(rs, stmt, con);
        }
    }

    /** Select by key.  Reraises exception. */
    static public WaiterBean getWaiter(int waiterKey) throws Exception {
        // The int key is joined into the SQL as a number, only the first matching row is read, and
        // null means no waiter has that key.
        DbSelect sel = new DbSelect("select * from waiter where waiter_key=" + waiterKey);
        try {
            if (sel.rs.next()) {
                return new WaiterBean(sel.rs);
            }
            else {
                return null;
            }
        }
        finally {
            // Closes the select whether a bean, null or an exception comes out of the try.
            sel.close();
        }
    }

    /** Write to db and fire listeners.  Reraises exception. */
    static public void writeWaiter(DaoBaseBean b) throws Exception {
        Connection con = DbUtils.getConnection();
        try {
            if (b.isNew()) {
                if (b.insert(con))
                    fireListeners();
            }
            else {
                if (b.update(con))
                    fireListeners();
            }
        }
        catch (Exception ex) {
            log.severe("ex=" + ex);
            throw ex;
        }
        finally {
            DbUtils.closeConnection(null, null, con);
        }
    }

    /** Delete from db and fire listeners.  Reraises exception. */
    static public void removeWaiter(DaoBaseBean b) throws Exception {
        Connection con = DbUtils.getConnection();
        try {
            if (b.delete(con))
                fireListeners();
        }
        catch (Exception ex) {
            log.severe("ex=" + ex);
            throw ex;
        }
        finally {
            DbUtils.closeConnection(null, null, con);
        }
    }
    
    /**
     * Fire Listeners.
     */
    private static void fireListeners() throws Exception {
        // One TYPE_DBWAITER message goes out per successful insert, update or delete.
        Helper.singleton().sender.sendMessage(Sender.TYPE_DBWAITER, "waiter table changed");
    }


}
