/*
 * Static data access for smsplayer rows: a bulk select that builds SmsPlayerBean objects, a
 * single-key lookup built on it, and a write that inserts or updates a bean. Each call uses its
 * own DbUtils connection, closed in a finally block. A write that reports a change sends a
 * TYPE_DBSMSPLAYER message through the shared Helper sender.
 */
package zenvirix.dao;

import zenvirix.msg.Sender;
import zenvirix.util.Helper;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.logging.Logger;

public final class SmsPlayerFactory
{
    private static Logger log=Logger.getLogger(SmsPlayerFactory.class.getName());

    private SmsPlayerFactory()
    {   
    }

    // trova un singolo Player
    public static SmsPlayerBean selectSmsPlayerByKey(Integer aPlayerKey) throws Exception
    { 
        // The key is joined in as text, so a null key gives player_key=null, which in SQL matches
        // no row, and the method returns null.
        String qry = "select * from smsplayer where player_key="+aPlayerKey;
        

        ArrayList players = SmsPlayerFactory.selectSmsPlayer(qry);
        // Only the first row is used; player_key is the table's primary key, so a key matches at
        // most one row.
        if (players.size()<=0)
            return null;
        
        return (SmsPlayerBean)players.get(0);
    }
       
    // trova un insieme di SmsPlayer
    public static ArrayList selectSmsPlayer(String sqlSel) throws Exception
    {
        Connection conn = null;
        java.sql.Statement stm = null;
        java.sql.ResultSet rs = null;

        try {
            // Untyped list holding one SmsPlayerBean per row, empty when nothing matches.
            ArrayList ret = new ArrayList();
            
            conn = DbUtils.getConnection();
            stm = conn.createStatement ();

            log.fine("sql="+sqlSel);
            rs = stm.executeQuery (sqlSel);
            while (rs.next())
                ret.add(new SmsPlayerBean(rs));
            
            return ret;

        } catch(Exception ex) {
            log.severe("sql="+sqlSel+" ex="+ex);
            throw ex;
        } finally {
            DbUtils.closeConnection(rs, stm, conn);
        }  
    }
    
        
    
    /**
     * Same flow as SmsFactory.writeSms: insert for a new bean, update otherwise, and notify only
     * when that call returns true.
     */
    public static void writeSmsPlayer (DaoBaseBean bean) throws Exception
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

   
    //
    // helper functions
    //
    private static void fireListeners() throws Exception
    {
        // Unlike the smswall notifier, this one does not log. A sender exception goes to the
        // caller's catch, which logs and rethrows it.
        Helper.singleton().sender.sendMessage(Sender.TYPE_DBSMSPLAYER, "smsplayer table changed");
    }

   
}
