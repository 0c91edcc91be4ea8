/*
 * Runs one prepared query at construction and exposes the connection, statement and result set as
 * public fields for the caller to read and then close. With no connection given, it takes the
 * shared one from DbUtils and records that in mycon, so close passes the connection to
 * closeConnection only in that case. A failed query closes whatever was opened before the
 * exception is rethrown.
 */
package zenvirix.dao;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.logging.Logger;

public final class DbSelect {

    private static Logger log = Logger.getLogger(DbSelect.class.getName());
    private boolean mycon = false;
    public Connection conn = null;
    public PreparedStatement stm = null;
    public ResultSet rs = null;
    public static final boolean is_dev = false;
    public static int my_cnt = 0;
    public static int my_pending = 0;

    public DbSelect(String sql) throws Exception {
        doSelect(null, sql);
    }
    public DbSelect(Connection c, String sql) throws Exception {
        doSelect(c, sql);
    }
    private void doSelect(Connection c, String sql) throws Exception {
        try {
            if (c==null) {
                this.conn = DbUtils.getConnection();
                mycon = true;
            } else {
                this.conn = c;
                mycon = false;
            }
            this.stm = this.conn.prepareStatement(sql);
            log.fine("sql=" + sql);
            this.rs = this.stm.executeQuery();
        } catch (Exception ex) {
            log.severe("ex=" + ex + " sql=" + sql);
            close();
            throw ex;
        }
    }
    /**
     * Nulls the fields so that a second close, such as the one from finalize, hands only nulls to
     * closeConnection.
     */
    public void close() {        
        DbUtils.closeConnection(rs, stm, mycon?conn:null);        
        rs = null;
        stm = null;
        conn = null;
    }
    @Override
    protected void finalize() throws Throwable {
        close();
        super.finalize();
    }

}
