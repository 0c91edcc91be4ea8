/*
 * Reads and writes registry rows through RegistryBean, opening a fresh connection for each call
 * and closing it in finally. A write or removal sends a TYPE_DBREGISTRY message only when the bean
 * call returns true. Exceptions are logged and rethrown.
 */
package zenvirix.dao;

import zenvirix.msg.Sender;
import zenvirix.util.Helper;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.logging.Logger;

public final class RegistryFactory {

  private static Logger log=Logger.getLogger(RegistryFactory.class.getName());
  
  protected RegistryFactory() {
  }

  public static ArrayList<RegistryBean> selectAll() throws Exception {
    
    String sql=null;
    
    Connection db = null;
    Statement st = null;
    ResultSet rs = null;

    try {
      // Rows come back in key order, one RegistryBean per row; an empty table gives an empty list,
      // not null.
      sql = "select * from registry order by reg_key";

      ArrayList<RegistryBean> an = new ArrayList<RegistryBean>();
      db = DbUtils.getConnection();
      st = db.createStatement();
      log.fine("sql="+sql);
      rs = st.executeQuery(sql);
      while (rs.next()) {
        an.add(new RegistryBean(rs));
      }
      return an;

    } catch (Exception exc) {
      log.severe("sql="+sql+" ex="+exc);
      throw exc;
    } finally {
      DbUtils.closeConnection(rs, st, db);
    }
  }


  /**
   * create or update value
   */
  public static void writeRegistry(DaoBaseBean bean) throws Exception {

    Connection db = DbUtils.getConnection();
    try {
      // isNew picks insert or update, so the same call both creates a value and changes an
      // existing one.
      if (bean.isNew()) {
          if( bean.insert(db)) fireListeners();
      } else {
          if( bean.update(db)) fireListeners();
      }
    } catch (Exception exc) {
      log.severe("ex="+exc);
      throw exc;
    } finally {
      DbUtils.closeConnection(null,null,db);
    }
  }

  public static void removeRegistry(DaoBaseBean bean) throws Exception {

    Connection db = DbUtils.getConnection();
    try {
        if( bean.delete(db)) fireListeners();
    } catch (Exception exc) {
      log.severe("ex="+exc);
      throw exc;
    } finally {
      DbUtils.closeConnection(null,null,db);
    }
  }


  /**
   * Every change notice carries the same fixed text, so receivers learn only that the table
   * changed, not which row.
   */
  private static void fireListeners() throws Exception{
      Helper.singleton().sender.sendMessage(Sender.TYPE_DBREGISTRY,"registry table changed");
  }
}
