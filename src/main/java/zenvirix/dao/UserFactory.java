/*
 * Static entry points for reading and writing users. Reads go through selectUser, which opens its
 * own connection, turns each result row into a UserBean and closes result set, statement and
 * connection in finally, while selectAll and selectLogin only build the SQL. writeUser and
 * removeUser take a connection, let the bean insert, update or delete itself, and broadcast a
 * user-table change through the shared sender only when that operation returns true. Failures are
 * logged at severe level and rethrown.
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
 * UserFactory.
 *
 */
public final class UserFactory {

    private static Logger log = Logger.getLogger(UserFactory.class.getName());


    /** Creates a new instance of zenvirix.dao.UserFactory */
    private UserFactory() {
    }

    /** Select all users.  Reraises exception. */
    static public ArrayList<UserBean> selectAll() throws Exception {
        return selectUser("select * from user order by login_id");
    }

    /**
     * Select by login_id.  Reraises exception.
     */
    static public ArrayList<UserBean> selectLogin(String loginId) throws Exception {
        // The login id goes through DbUtils.quoteSql before being joined into the statement.
        return selectUser("select * from user where login_id=" + DbUtils.quoteSql(loginId));
    }

    /**
     * Select by specific sql query.  Reraises exception.
     *
     * @returns found users.  Might be 0 length
     */
    static public ArrayList<UserBean> selectUser(String sql) throws Exception {
        ArrayList<UserBean> al = null;

        Connection con = null;

        // db connection
        Statement stmt = null;
        ResultSet rs = null;
        try {

            // organize result
            al = new ArrayList<UserBean>();

            // connect to db
            con = DbUtils.getConnection();

            stmt = con.createStatement();
            log.fine("sql=" + sql);
            rs = stmt.executeQuery(sql);
            while (rs.next()) {
                al.add(new UserBean(rs));
            }
            // The list exists before the query runs, so an empty result yields an empty list
            // rather than null.
            return al;
        }
        catch (Exception ex) {
            log.severe("sql=" + sql + " ex=" + ex);
            throw ex;
        }
        finally {
            // Runs on success and failure alike; the result set and statement are still null if
            // getConnection or createStatement failed first.
            DbUtils.closeConnection(rs, stmt, con);
        }
    }

    /** Write to db and fire listeners.  Reraises exception. */
    static public void writeUser(DaoBaseBean b) throws Exception {
        Connection con = DbUtils.getConnection();
        try {
            // isNew picks insert for beans not yet stored and update otherwise.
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
    static public void removeUser(DaoBaseBean b) throws Exception {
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
        // Sends one TYPE_DBUSER message per successful write or delete; since it is called inside
        // the caller's try, a sender exception is logged there and rethrown.
        Helper.singleton().sender.sendMessage(Sender.TYPE_DBUSER, "user table changed");
    }


}
