/*
 * Loads and saves seat rows through SeatBean, using one connection per call that is closed in
 * finally. After a successful write, removal or full reset it sends a TYPE_DBSEAT message.
 * Failures are logged and rethrown.
 */
package zenvirix.dao;

import zenvirix.msg.Sender;
import zenvirix.util.Helper;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.logging.Logger;

public final class SeatFactory {

  private static Logger log=Logger.getLogger(SeatFactory.class.getName());

  private SeatFactory() {
  }

  public static ArrayList<SeatBean> selectAll() throws Exception {
    String sql=null;
    Connection db=null;
    Statement st = null;
    ResultSet rs = null;
    try {
        ArrayList<SeatBean> an = new ArrayList<SeatBean>();
        db = DbUtils.getConnection();
        // Ordered by description rather than key, so the list follows seat names.
        sql="select * from seat order by seat_desc";
      
        st = db.createStatement();
        log.fine("sql="+sql);
        rs = st.executeQuery(sql);
        while (rs.next()) 
            an.add(new SeatBean(rs));
        
        return an;
        
    } catch (Exception exc) {
        log.severe("sql="+sql+" ex="+exc);
        throw exc;
    } finally {
        DbUtils.closeConnection(rs, st,db);
    }
  }

  public static void writeSeat(DaoBaseBean bean) throws Exception {

    Connection db = DbUtils.getConnection();
    try {
      // isNew chooses insert or update, and listeners hear only when that call returns true.
      if (bean.isNew()) {
        if( bean.insert(db)) fireListeners();
      } else {                  
        if( bean.update(db))fireListeners();
      }
    } catch (Exception exc) {
      log.severe("ex="+exc);
      throw exc;
    } finally {
      DbUtils.closeConnection(null,null,db);
    }
  }

  public static void removeSeat(DaoBaseBean bean) throws Exception {

    Connection db = DbUtils.getConnection();
    try {
      if( bean.delete(db))fireListeners();
    } catch (Exception exc) {
      log.severe("ex="+exc);
      throw exc;
    } finally {
      DbUtils.closeConnection(null,null,db);
    }
  }

  
  /**
   * Deletes all seats in one statement; the row count is only logged.
   */
  public static void resetAllSeat() throws Exception{
      
      Connection db=null;
      int rows=0;
      
      try{
          db=DbUtils.getConnection();
          rows=DbUtils.genericUpdate(db,"delete from seat");
          log.info(""+rows+" seat deleted");
          // checkpoint defrag is an HSQLDB command that compacts the database files after the bulk
          // delete. It runs before the listeners are told.
          DbUtils.genericUpdate(db,"checkpoint defrag"); 
          fireListeners();
      }catch( Exception ex){
          log.severe("ex="+ex);
          throw ex;
      }finally{
         DbUtils.closeConnection(null,null,db);
      }
  }
  
  /**
   * The message text is fixed, so receivers learn only that the seat table changed.
   */
  private static void fireListeners() throws Exception{
      Helper.singleton().sender.sendMessage(Sender.TYPE_DBSEAT,"seat table changed");
  }

}
