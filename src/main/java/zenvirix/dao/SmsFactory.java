/*
 * Static data-access helpers for the smswall table, and for smsplayer in the full reset. They read
 * rows into SmsBean objects, write or delete one bean, apply bulk state changes, and look up
 * between a cell value and a player key. Each method opens its own connection from DbUtils, logs
 * and rethrows any exception, and closes the connection in a finally block. Methods that change
 * data call fireListeners, which sends a TYPE_DBSMSWALL message through the shared Helper sender.
 * resetPlayer, azzAllPrivate and resetAllSms always send it; the other writers send it only when
 * the write reports a change.
 */
package zenvirix.dao;

import zenvirix.msg.Sender;
import zenvirix.util.Helper;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.logging.Logger;

public final class SmsFactory
{
    private static Logger log=Logger.getLogger(SmsFactory.class.getName());

    /**
     * Private, so the class is used only through its static methods.
     */
    private SmsFactory()
    {   
    }

   
    /**
     * Runs the given SELECT text as it is and builds one SmsBean per result row, in the order the
     * query returns them. An empty result gives an empty list, not null. The result set, statement
     * and connection are closed in the finally block whether the loop finishes or throws.
     */
    public static ArrayList<SmsBean> selectSms(String sqlSel) throws Exception
    {
        Connection conn = null;
        java.sql.Statement stm = null;
        java.sql.ResultSet rs = null;

        try {
            ArrayList<SmsBean> ret = new ArrayList<>();
            
            conn = DbUtils.getConnection();
            stm = conn.createStatement ();
            
            log.fine("sql="+sqlSel);
            rs = stm.executeQuery (sqlSel);
            while (rs.next())
            {
                    
                // Each bean is built from the cursor's current row, so it must be created before
                // the next call to rs.next().
                ret.add(new SmsBean(rs));
               
            }
            
            return ret;

        } catch(Exception ex) {
            log.severe("sql="+sqlSel+" ex="+ex);
            throw ex;
        } finally {
            DbUtils.closeConnection(rs, stm, conn);
        }  
    }
    
            
    
    /**
     * Calls insert for a bean whose isNew returns true and update otherwise, and notifies
     * listeners only when that call returns true. The connection is taken before the try, so if
     * getting it fails, the exception propagates without the severe log.
     */
    public static void writeSms (DaoBaseBean bean) throws Exception
    {
        Connection conn = DbUtils.getConnection();
        boolean changed = false;
        try {
             if (bean.isNew()) {
                 changed = bean.insert(conn);
             } else 
                 changed = bean.update(conn);

            if (changed)
                fireListeners();
            
        } catch(Exception ex) {
            log.severe("ex="+ex);
            throw ex;
        } finally {
            DbUtils.closeConnection(null, null, conn);
        }
    }

    /**
     * Deletes through the bean's own delete and notifies only when it returns true, the same rule
     * as writeSms.
     */
    public static void removeSms (DaoBaseBean bean) throws Exception
    {
        Connection conn = DbUtils.getConnection();
        boolean changed = false;
        try {
            changed = bean.delete(conn) ;

            if (changed)
                fireListeners();

        } catch(Exception ex) {
            log.severe("ex="+ex);
            throw ex;
        } finally {
            DbUtils.closeConnection(null, null, conn);
        }
    }
   

    /**
     * Moves every smswall row addressed to this player from STATE_TOGIVE back to STATE_NOTGAVE.
     * Listeners are notified even when nothing matched, for example when rows is 0 because the
     * player had nothing pending.
     */
    public static void resetPlayer (int playerKey) throws Exception
    {
        Connection conn = null;
        int rows;

        try {
           conn= DbUtils.getConnection();
           String queryString = String.format("update smswall set sms_state=%d where sms_state=%d and to_player=%d", 
                                        SmsBean.STATE_NOTGAVE, SmsBean.STATE_TOGIVE, playerKey);
           log.info("sql="+queryString);
           rows = DbUtils.genericUpdate(conn, queryString);

           log.info("rows="+rows);
           fireListeners();

        } catch(Exception ex) {
            log.severe("ex="+ex);
            throw ex;
        } finally {
            DbUtils.closeConnection(null, null, conn);
        }
    }
    /**
     * Applies two bulk state moves for all players on one connection: first STATE_TOGIVE to
     * STATE_NOTGAVE, then STATE_TOSEND to STATE_NOTSENT. If the second update throws, the first
     * has already been issued. Listeners are notified once, after both.
     */
    public static void azzAllPrivate () throws Exception
    {
        Connection conn = null;
        int rows;

        try {
           conn= DbUtils.getConnection();
           String queryString = String.format("update smswall set sms_state=%d where sms_state=%d", 
                                        SmsBean.STATE_NOTGAVE, SmsBean.STATE_TOGIVE);
            log.info("sql="+queryString);
            rows = DbUtils.genericUpdate(conn, queryString);
            log.info("rows="+rows);

           queryString = String.format("update smswall set sms_state=%d where sms_state=%d", 
                                        SmsBean.STATE_NOTSENT, SmsBean.STATE_TOSEND);
            log.info("sql="+queryString);
            rows = DbUtils.genericUpdate(conn, queryString);
            log.info("rows="+rows);
            
            fireListeners();

        } catch(Exception ex) {
            log.severe("ex="+ex);
            throw ex;
        } finally {
            DbUtils.closeConnection(null, null, conn);
        }
    }
    
    /**
     * Empties smswall and then smsplayer, then issues the HSQLDB statement checkpoint defrag; the
     * delete counts are only logged.
     */
    public static void resetAllSms () throws Exception
    {
        Connection conn = null;
        int rows;

        try {
           conn= DbUtils.getConnection();
            
           rows = DbUtils.genericUpdate(conn, "delete from smswall");
           log.info(""+rows+" smswall deleted");
           rows = DbUtils.genericUpdate(conn, "delete from smsplayer");
           log.info(""+rows+" smsplayer deleted");
            
           rows = DbUtils.genericUpdate(conn, "checkpoint defrag");
            
            fireListeners();

        } catch(Exception ex) {
            log.severe("ex="+ex);
            throw ex;
        } finally {
            DbUtils.closeConnection(null, null, conn);
        }
    }
    
    /**
     * Takes a comma-separated list of smswall keys and moves only those rows still in
     * STATE_TOBEVALIDATED to STATE_TOSHOW; keys in any other state are left as they are. Listeners
     * are notified only when at least one row moved.
     */
    public static void showGreyList(String keys) throws Exception
    {
        Connection conn = null;
        int rows;


        try {
           conn= DbUtils.getConnection();
           // keyList runs while the query text is built, so a malformed key throws
           // NumberFormatException before any update is issued.
           String queryString = String.format("update smswall set sms_state=%d where sms_state=%d and sms_key in (%s)", 
                                        SmsBean.STATE_TOSHOW, SmsBean.STATE_TOBEVALIDATED, keyList(keys));
           log.info("sql="+queryString);
           rows = DbUtils.genericUpdate(conn, queryString);

           log.info("rows="+rows);
           if (rows>0)
               fireListeners();

        } catch(Exception ex) {
            log.severe("ex="+ex);
            throw ex;
        } finally {
            DbUtils.closeConnection(null, null, conn);
        }
    }
    
    /**
     * Returns to_player from the matching row with the highest sms_key that has this cell and a
     * positive player. It returns 0 when the lookup gives null or an empty string. The cell goes
     * through DbUtils.quoteSql before it is placed in the query text.
     */
    public static int findPlayerByCell(String cell) throws Exception
    {
        Connection conn = DbUtils.getConnection();
        try {
            String queryString = "select to_player from smswall where to_player is not null and to_player>0 "
                            + "and to_cell="+DbUtils.quoteSql(cell) + " order by sms_key desc";

            String player = DbUtils.genericSelectFirstString(conn, queryString);

            // A non-numeric value would make parseInt throw, which is logged and rethrown like any
            // other error.
            if (player==null || player.equals(""))
                return 0;
            else
                return Integer.parseInt(player);

        } catch(Exception ex) {
            log.severe("ex="+ex);
            throw ex;
        } finally {
            DbUtils.closeConnection(null, null, conn);
        }
      }
    
     /**
      * Reverse lookup: the non-empty to_cell from this player's row with the highest sms_key,
      * returned exactly as genericSelectFirstString gives it.
      */
     public static String findCellByPlayer(int player) throws Exception
    {
        Connection conn = DbUtils.getConnection();
        try {
            String queryString = "select to_cell from smswall where to_cell is not null and to_cell<>'' "
                            + "and to_player="+player + " order by sms_key desc";

            return DbUtils.genericSelectFirstString(conn, queryString);

        } catch(Exception ex) {
            log.severe("ex="+ex);
            throw ex;
        } finally {
            DbUtils.closeConnection(null, null, conn);
        }
      }
    
    //
    // helper functions
    //
    private static String keyList(String keys)
    {
        // Rebuilds the list from parsed longs, so only numeric entries reach the SQL. For example
        // " 3, 7 ,12" becomes "3,7,12". An empty entry, as in "3,,7", or an empty input string
        // makes Long.parseLong throw NumberFormatException.
        StringBuilder sb = new StringBuilder();
        for (String k : keys.split(","))
        {
            if (sb.length() > 0)
                sb.append(',');
            sb.append(Long.parseLong(k.trim()));
        }
        return sb.toString();
    }

    /**
     * Single notification point for smswall changes. Every caller invokes it inside its try, so a
     * sender exception is logged there and rethrown.
     */
    private static void fireListeners() throws Exception
    {
        log.fine("fireListeners");
        Helper.singleton().sender.sendMessage(Sender.TYPE_DBSMSWALL, "smswall table changed");
    }

   
}
