/*
 * Caches LogoBean objects by key and loads a missing one from the logo table on its first request.
 * fireListeners broadcasts a logo-change message. manageMessage, subscribed to that type in the
 * constructor, empties the whole map when the message arrives, so the next getLogoBean reads from
 * the database again.
 */
package zenvirix.dao;

import zenvirix.msg.MessageListener;
import zenvirix.msg.Sender;
import zenvirix.util.Helper;

import java.sql.Connection;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class LogoFactoryCache implements MessageListener {
    private static Logger log = Logger.getLogger(LogoFactoryCache.class
            .getName());
    private static LogoFactoryCache thesingleton = null;
    Map<Integer,LogoBean> logoList = new HashMap<Integer,LogoBean>();

    public static LogoFactoryCache singleton() {
        if (thesingleton == null) {
            thesingleton = new LogoFactoryCache();
        }
        return thesingleton;
    }

    private LogoFactoryCache() {
        Helper.singleton().receiver.addListener(
               Sender.TYPE_DBLOGO,this);
    }

    public LogoBean getLogoBean(Integer logokey) throws Exception {
        LogoBean val=null;
        // Null or non-positive keys are answered without a query.
        if (logokey==null || logokey.intValue()<=0)
            return null;
        val = logoList.get(logokey);
        if (val != null ) 
            log.info("fact/cache ok logokey="+logokey+" "+val.getLogo_Name());
        else {
              log.info("no fact/cache logokey="+logokey);
              Connection dbcon = DbUtils.getConnection();
              DbSelect ds = new DbSelect(dbcon,
                  "select * from logo where logo_key="+logokey);
              if (ds.rs.next()) 
                val = new LogoBean(ds.rs);
              // A key with no row is stored as null; since get returns null for it anyway, the
              // next call queries the database again.
              logoList.put(logokey,val);
        }
        return val;
    }

    public void fireListeners() throws Exception {
        log.fine("fireListeners" );
        Helper.singleton().sender.sendMessage(
               Sender.TYPE_DBLOGO,"logo table changed");
    }

    public void manageMessage(byte code,String tag,String payload) {
        try {
            log.fine("msg: " + payload);
            if (code == Sender.TYPE_DBLOGO) {
                // Clears every logo, not just the changed one, because the message carries no key.
                logoList.clear();
            } else {
                log.warning("ignore: " + code);
            }
        } catch (Exception ex) {
            log.log(Level.SEVERE, "failure", ex);
        }
    }
}
