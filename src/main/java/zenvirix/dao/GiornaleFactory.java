/*
 * Creates the cash journal table and its sequence, and empties that table while announcing the
 * change on the message bus. resetAllMovimenti opens its own connection, deletes every row, logs
 * the deleted count and sends a message through fireListeners. It closes the connection whether or
 * not the delete succeeds.
 */
package zenvirix.dao;

import zenvirix.msg.Sender;
import zenvirix.util.Helper;

import java.sql.Connection;
import java.util.logging.Logger;

public final class GiornaleFactory {
    private static Logger log = Logger.getLogger(GiornaleFactory.class
            .getName());
    
    public static void createTableHsqldb(Connection dbcon) throws Exception {
        DbUtils.genericUpdate(dbcon,
            "create cached table giornale_cassa (" +
            "   gc_giornale_key integer not null," +
            "    gc_crea_ts timestamp," +
            "    gc_cassa varchar(1024)," +
            "    gc_causale varchar(1024)," +
            "    gc_versa_price integer," +
            "    gc_prel_price integer" +
            " )");
        DbUtils.genericUpdate(dbcon,
            "create sequence giornale_cassa_seq start with 1");
    }

    public static void resetAllMovimenti() throws Exception {
        Connection dbcon = DbUtils.getConnection();
        try {
            int icnt;
            icnt = DbUtils.genericUpdate(dbcon,   
                "delete from giornale_cassa");
            log.info(""+icnt+" giornale_cassa deleted");
            // 'D' is not 'C', so this sends the update message rather than the new-ticket one.
            fireListeners('D');
        }
        catch (Exception ex2) {
            log.severe("exc="+ex2);
            // Rethrown after logging, so callers see the failure, while the finally block still
            // closes the connection.
            throw ex2;
        }
        finally {
            DbUtils.closeConnection(null,null,dbcon);
        }
    }

    public static void fireListeners(char type) throws Exception {
        // Only 'C' selects the new-ticket message; every other character, including 'D', sends the
        // update message.
        if (type == 'C') {
            Helper.singleton().sender.sendMessage(
               Sender.TYPE_DBTICKET_NEW,"new ticket");
        } else {
            Helper.singleton().sender.sendMessage(
               Sender.TYPE_DBTICKET_UPD,"upd ticket");
        }
    }

}
