/*
 * Reads printers from the database and writes or deletes single printers, each call opening and
 * closing its own connection. selectByHostname and selectDistinctHostname build beans or host
 * names from query results. writePrinter picks insert or update from isNew, removePrinter deletes,
 * and both call fireListeners only when the bean reports success.
 */
package zenvirix.dao;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.logging.Logger;

public final class PrinterFactory {
    private static Logger log = Logger.getLogger(PrinterFactory.class.getName());
    
    private PrinterFactory() {}

    public static ArrayList<PrinterBean> selectByHostname(String hostname) throws Exception {
        String sql=null;
        Connection con = null;
        Statement stmt = null;
        ResultSet rs = null;
        try {
            ArrayList<PrinterBean>  recs = new ArrayList<PrinterBean>();
            con = DbUtils.getConnection();
            // A null hostname returns every printer; otherwise only exact matches are returned,
            // with the name quoted through DbUtils.quoteSql. Both queries sort by prn_namedesc.
            if (hostname== null)
                sql = "select * from printer order by prn_namedesc";
            else
                sql = "select * from printer where prn_hostname="+DbUtils.quoteSql(hostname)
                        +" order by prn_namedesc";
            stmt = con.createStatement();
            log.fine("sql="+sql);
            rs = stmt.executeQuery(sql);
            while (rs.next()) {
                recs.add( new PrinterBean(rs) );
            }
            return recs;
        } catch (Exception ex2) {
            // On any failure the connection is invalidated before the exception is rethrown; the
            // finally block still closes the result set, statement and connection.
            DbUtils.invalidateConnection();
            log.severe("sql=" + sql+" ex="+ex2);
            throw ex2;
        } finally {
            DbUtils.closeConnection(rs,stmt,con);
        }
    }

    public static ArrayList<String> selectDistinctHostname() throws Exception {
        String sql=null;
        DbSelect ds=null;
        try {
            ds = new DbSelect("select distinct prn_hostname from printer" +
                    " order by prn_hostname");
            ArrayList<String> recs = new ArrayList<String>();
            while (ds.rs.next()) {
                // getString returns null for a SQL NULL host, so such rows appear as a null entry
                // in the list.
                recs.add( ds.rs.getString("prn_hostname") );
            }
            ds.close();
            return recs;
        } catch (Exception ex2) {
            log.severe("sql=" + sql+" ex="+ex2);
            throw ex2;
        } finally {
           if (ds!=null) ds.close();
        }
    }


    public static void writePrinter(DaoBaseBean printerBean) throws Exception {
        Connection con=null;  
        con = DbUtils.getConnection();
        try {
            // isNew decides between insert and update; a false return from either skips
            // fireListeners without raising an error.
            if (printerBean.isNew() )  {
               if (printerBean.insert(con)) fireListeners();
            } else {   
               if (printerBean.update(con)) fireListeners();
            }
        } catch (Exception ex3) {
            log.severe("ex=" + ex3);
            throw ex3;
        } finally {
            DbUtils.closeConnection(null, null, con);
        }
    }

    public static void removePrinter(DaoBaseBean printerBean) throws Exception {
        Connection con=null;  
        con = DbUtils.getConnection();
        try {
            // Exceptions are logged and rethrown, and the connection is closed in every case.
            if (printerBean.delete(con)) fireListeners();
        } catch (Exception ex3) {
            log.severe("ex=" + ex3);
            throw ex3;
        } finally {
            DbUtils.closeConnection(null, null, con);
        }
    }


    private static void fireListeners() throws Exception {
    }
    
}
