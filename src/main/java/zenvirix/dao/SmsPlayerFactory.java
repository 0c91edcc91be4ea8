package zenvirix.dao;

import zenvirix.msg.Sender;
import zenvirix.util.Helper;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.logging.Logger;

/**
 * Static data-access helpers for smsplayer, each opening and closing its own connection.
 */
public final class SmsPlayerFactory
{
    private static Logger log=Logger.getLogger(SmsPlayerFactory.class.getName());

    private SmsPlayerFactory()
    {   
    }

    // trova un singolo Player
    public static SmsPlayerBean selectSmsPlayerByKey(Integer aPlayerKey) throws Exception
    { 
        // The key is concatenated into the SQL; a null key produces "player_key=null", which
        // matches no row, so null is returned.
        String qry = "select * from smsplayer where player_key="+aPlayerKey;
        

        ArrayList nRes = SmsPlayerFactory.selectSmsPlayer(qry);
        if (nRes.size()<=0)
            return null;
        
        return (SmsPlayerBean)nRes.get(0);
    }
       
    // trova un insieme di SmsPlayer
    public static ArrayList selectSmsPlayer(String sqlSel) throws Exception
    {
        Connection nDbC = null;
        java.sql.Statement nS = null;
        java.sql.ResultSet nRsultSt = null;

        try {
            ArrayList ret = new ArrayList();
            
            nDbC = DbUtils.getConnection();
            nS = nDbC.createStatement ();

            log.fine("sql="+sqlSel);
            nRsultSt = nS.executeQuery (sqlSel);
            while (nRsultSt.next())
                ret.add(new SmsPlayerBean(nRsultSt));
            
            return ret;

        } catch(Exception ex) {
            log.severe("sql="+sqlSel+" ex="+ex);
            throw ex;
        } finally {
            DbUtils.closeConnection(nRsultSt, nS, nDbC);
        }  
    }
    
        
    
    /**
     * Inserts new beans and updates existing ones; listeners are notified only when a row changed.
     */
    public static void writeSmsPlayer (DaoBaseBean nR) throws Exception
    {
        Connection nDbC = DbUtils.getConnection();
        boolean changed = false;
        try {
             if (nR.isNew()) {
                 changed = nR.insert(nDbC);
             } else 
                 changed = nR.update(nDbC);

            if (changed)
                fireListeners();
            
        } catch(Exception ex) {
            log.severe("ex="+ex);
            throw ex;
        } finally {
            DbUtils.closeConnection(null, null, nDbC);
        }
    }

   
    //
    // helper functions
    //
    private static void fireListeners() throws Exception
    {
        // Message type 10 marks an smsplayer change.
        Helper.singleton().sender.sendMessage(Sender.TYPE_DBSMSPLAYER, "smsplayer table changed");
    }

   
}
