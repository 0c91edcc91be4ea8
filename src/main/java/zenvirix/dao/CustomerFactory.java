/*
 * Loads every customer row, sorted by customer_desc, as CustomerBean objects, and writes or
 * deletes one bean through the shared connection from DbUtils.getConnection. A write first asks
 * the bean whether it is new, to choose between insert and update. Whenever the bean reports that
 * rows changed, fireListeners sends a customer-table-changed message through the Helper
 * singleton's sender. Errors are logged and rethrown, and the cleanup in finally runs on both
 * paths.
 */
package zenvirix.dao;

import zenvirix.msg.Sender;
import zenvirix.util.Helper;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.logging.Logger;

/** Retrieves CustomerBean objects from the database. */
public final class CustomerFactory {

    private static Logger log = Logger.getLogger(CustomerFactory.class.getName());

    private CustomerFactory() {
        //to ensure non-instantiability
    }

    public static ArrayList selectAll() throws Exception {
        String sql = null;
        Connection conn = null;
        Statement stm = null;
        ResultSet rs = null;
        try {
            ArrayList a = new ArrayList();
            conn = DbUtils.getConnection();
            // An empty table gives an empty list rather than null.
            sql = "select * from customer order by customer_desc";
            stm = conn.createStatement();
            log.fine("sql=" + sql);
            rs = stm.executeQuery(sql);
            while (rs.next()) {
                a.add(new CustomerBean(rs));
            }
            return a;
        } catch (Exception ex) {
            log.severe("sql=" + sql + " ex=" + ex);
            throw ex;
        } finally {
            // Closes the result set and statement; the shared connection stays open and only has
            // auto-commit set back to true.
            DbUtils.closeConnection(rs, stm, conn);
        }
    }

    public static void writeCustomer(DaoBaseBean b) throws Exception {
        Connection con = DbUtils.getConnection();
        try {
            if (b.isNew()) {
                if (b.insert(con)) {
                    fireListeners();
                }
            } else {
                if (b.update(con)) {
                    fireListeners();
                }
            }
        } catch (Exception ex) {
            log.severe("ex=" + ex);
            throw ex;
        } finally {
            DbUtils.closeConnection(null, null, con);
        }
    }

    public static void removeCustomer(DaoBaseBean b) throws Exception {
        Connection con = DbUtils.getConnection();
        try {
            if (b.delete(con)) {
                fireListeners();
            }
        } catch (Exception ex) {
            log.severe("ex=" + ex);
            throw ex;
        } finally {
            DbUtils.closeConnection(null, null, con);
        }
    }

    /**
     * Runs only after a write that reported changed rows, so an update or delete that matched
     * nothing sends no message.
     */
    private static void fireListeners() throws Exception {
        Helper.singleton().sender.sendMessage(Sender.TYPE_DBCUSTOMER, "customer table changed");
    }
}
