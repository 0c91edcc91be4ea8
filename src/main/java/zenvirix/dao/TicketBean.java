/*
 * Maps one ticket row onto a DaoBaseBean through a thirteen-entry FieldInfo array, with typed
 * accessors bound to fixed indexes. A bean can be built empty with defaults, from a JDBC row, or
 * from SAX XML attributes, and attributesString gives the attribute form back. insert takes keys
 * from the ticket_seq sequence that createTableHsqldb creates, and update stamps t_mtime. delete
 * keeps the row and marks it STUS_DELETED through update. pseudoClone prepares a loaded ticket to
 * be inserted again as a new one.
 */
package zenvirix.dao;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.logging.Logger;

import org.xml.sax.Attributes;

//ticket_key                 integer primary key, 
//ticket_hokey               integer,
//ticket_stus                integer,
//creation_date              timestamp,
//ticket_amount              integer,
//ticket_discount            integer,
//
//t_user                     varchar(1024),  
//t_hostname                 varchar(1024),
//t_customer                 varchar(1024),  
//t_seat                     varchar(1024),  
//t_waiter                   varchar(1024),
//t_note                     varchar(1024),
//
//t_mtime                    timestamp
public final class TicketBean extends DaoBaseBean

{
    // nome logger
    private static Logger log=Logger.getLogger(TicketBean.class.getName());

    /**
     * Status codes stored in ticket_stus, each paired with its display label; delete writes
     * STUS_DELETED.
     */
    public static final int STUS_TOPAY    = 10;
    public static final String STUS_TOPAY_STR= "da incassare";
    public static final int STUS_PAID     = 20;
    public static final String STUS_PAID_STR ="incassato";
    public static final int STUS_DELETED  = 90;
    public static final String STUS_DELETED_STR ="cancellato";
    

        // descrizione campi
    private FieldInfo[] fields =
    {
       new FieldInfo("ticket_key"),       
       new FieldInfo("ticket_hokey"), 
       new FieldInfo("ticket_stus"),
       new FieldInfo("creation_date"),  
       new FieldInfo("ticket_amount"),
       new FieldInfo("ticket_discount"),
       new FieldInfo("t_user"),
       new FieldInfo("t_hostname"),
       new FieldInfo("t_customer"),
       new FieldInfo("t_seat"),
       new FieldInfo("t_waiter"),
       new FieldInfo("t_note"),
       new FieldInfo("t_mtime")
    };    
    
    /**
     * New tickets default to STUS_PAID with amount and discount 0. Key, hokey, creation date and
     * t_mtime stay null, so insert fills them.
     */
    public TicketBean ()
    {
        setTicketKey(null);
        setTicketHokey(null);
        setCreationDate(null);
        setTicketStus(STUS_PAID);
        setTicketAmount(0);
        setTicketDiscount(0);
        setTMtime(null);
    }

    /**
     * rs.getInt maps SQL NULL to 0, so a missing hokey, status, amount or discount loads as 0
     * rather than null. Timestamps and strings keep null.
     */
    public TicketBean (ResultSet rs) throws Exception
    {
        setTicketKey(new Integer(rs.getInt("ticket_key")));
        setPrimaryKey("ticket_key", getTicketKey());
        
        setTicketHokey(new Integer(rs.getInt("ticket_hokey")));
        setTicketStus(new Integer(rs.getInt("ticket_stus")));
        setCreationDate(rs.getTimestamp("creation_date"));
        setTicketAmount(new Integer(rs.getInt("ticket_amount")));
        setTicketDiscount(new Integer(rs.getInt("ticket_discount")));
        
        setTUser(rs.getString("t_user"));
        setTHostName(rs.getString("t_hostname"));
        setTCustomer(rs.getString("t_customer"));
        setTSeat(rs.getString("t_seat"));
        setTWaiter(rs.getString("t_waiter"));
        setTNote(rs.getString("t_note"));
        
        setTMtime(rs.getTimestamp("t_mtime"));
        
        resetDirty(fields);
    }
    
    /**
     * Builds a ticket from XML attributes, where creation_date and t_mtime are epoch milliseconds
     * as text; for example "1000" is one second after the epoch. An absent numeric or time
     * attribute makes new Integer or new Long throw NumberFormatException, while an absent text
     * attribute just sets null.
     */
    public TicketBean (Attributes atts) throws Exception
    {
        setTicketKey(new Integer(atts.getValue("ticket_key")));
        setPrimaryKey("ticket_key", getTicketKey());
        
        setTicketHokey(new Integer(atts.getValue("ticket_hokey")));
        
        setCreationDate(new Timestamp(new Long(atts.getValue("creation_date")).longValue()));
        setTicketAmount(new Integer(atts.getValue("ticket_amount")));
        setTicketDiscount(new Integer(atts.getValue("ticket_discount")));
        setTicketStus(new Integer(atts.getValue("ticket_stus")));
        
        setTUser(atts.getValue("t_user"));
        setTHostName(atts.getValue("t_hostname"));
        setTCustomer(atts.getValue("t_customer"));
        setTSeat(atts.getValue("t_seat"));
        setTWaiter(atts.getValue("t_waiter"));
        setTNote(atts.getValue("t_note"));
        
        
        setTMtime(new Timestamp(new Long(atts.getValue("t_mtime")).longValue()));
        
    }
    
    /**
     * Appends a creation_date_hhmm attribute to the generic attribute string. It holds the full
     * Timestamp.toString() form with date, time and fractional seconds, or the text null when no
     * creation date is set.
     */
    public String attributesString()
    {
        String ret = attributesString(fields);
        
        Timestamp dt = getCreationDate();
        
        String fld = String.format(" %s=\"%s\" ", "creation_date_hhmm", dt);
        ret +=fld;
        return ret;
    }

    // mandatory setter and getter

    public void setTicketKey(Integer aData)
    {
        fields[0].set(aData);
    }
    public Integer getTicketKey()
    {
        return (Integer)(fields[0].value);
    }
    
    public void setTicketHokey(Integer aData)
    {
        fields[1].set(aData);
    }
    public Integer getTicketHokey()
    {
        return (Integer)(fields[1].value);
    }
    
    public void setTicketStus(Integer aData)
    {
        fields[2].set(aData);
    }
    public Integer getTicketStus()
    {
        return (Integer)(fields[2].value);
    }
    
    public void setCreationDate(Timestamp aData)
    {
        fields[3].set(aData);
    }
    public  Timestamp getCreationDate()
    {
        return (Timestamp)(fields[3].value);
    }
    
    public void setTicketAmount(Integer aData)
    {
        fields[4].set(aData);
    }
    public Integer getTicketAmount()
    {
        return (Integer)(fields[4].value);
    }
    
    public void setTicketDiscount(Integer aData)
    {
        fields[5].set(aData);
    }
    public Integer getTicketDiscount()
    {
        return (Integer)(fields[5].value);
    }
    
    public void setTUser(String aData)
    {
        fields[6].set(aData);
    }
    public  String  getTUser()
    {
        return (String)(fields[6].value);
    }
    
    public void setTHostName(String aData)
    {
        fields[7].set(aData);
    }
    public  String  getTHostName()
    {
        return (String)(fields[7].value);
    }
    
    public void setTCustomer(String aData)
    {
        fields[8].set(aData);
    }
    public  String  getTCustomer()
    {
        return (String)(fields[8].value);
    }
    
    public void setTSeat(String aData)
    {
        fields[9].set(aData);
    }
    public  String  getTSeat()
    {
        return (String)(fields[9].value);
    }
    
    public void setTWaiter(String aData)
    {
        fields[10].set(aData);
    }
    public  String  getTWaiter()
    {
        return (String)(fields[10].value);
    }
    
    public void setTNote(String aData)
    {
        fields[11].set(aData);
    }
    public  String  getTNote()
    {
        return (String)(fields[11].value);
    }
    
    public void setTMtime(Timestamp aData)
    {
        fields[12].set(aData);
    }
    public  Timestamp  getTMtime()
    {
        return (Timestamp)(fields[12].value);
    }
    
    /**
     * Creates the ticket table, an index on ticket_hokey, the sequences ticket_seq and
     * areaticket_seq (both starting at 1), and sequencefoo with one row per sequence name.
     * Filtering sequencefoo to one row is how insert gets a single next value from a plain select.
     */
    public static void createTableHsqldb(Connection conn) throws Exception
    {
     DbUtils.genericUpdate(conn, "create cached table ticket ("
            + "   ticket_key integer primary key, "
            + "   ticket_hokey integer, "
            + "   ticket_stus integer, "
            + "   creation_date timestamp, "
            + "   ticket_amount integer, "
            + "   ticket_discount integer, "
            + "   t_user varchar(1024), "
            + "   t_hostname varchar(1024), "
            + "   t_customer varchar(1024), "
            + "   t_seat varchar(1024), "
            + "   t_waiter varchar(1024), "
            + "   t_note varchar(1024), "
            + "   t_mtime timestamp "
            + ")");
     
        DbUtils.genericUpdate(conn, "create index idx_ticket_hokey on ticket (ticket_hokey)"); 

        // crea anche la tabella sequencefoo e le sequenze ticket_seq e areaticket_seq
        DbUtils.genericUpdate(conn, "create table sequencefoo (seq_name varchar(1024))");
        DbUtils.genericUpdate(conn, "create sequence ticket_seq start with 1");
        DbUtils.genericUpdate(conn, "insert into sequencefoo values ('ticket_seq')");
        
        DbUtils.genericUpdate(conn, "create sequence areaticket_seq start with 1");
        DbUtils.genericUpdate(conn, "insert into sequencefoo values ('areaticket_seq')");
                
    }
   
       
    /**
     * Clears ticket key, hokey and the recorded primary key, and marks every field. A following
     * insert then assigns a fresh key from ticket_seq and, since hokey is now null, a hokey equal
     * to that key; all other values are kept.
     */
    public void pseudoClone()
    {
        setTicketKey(null);
        setTicketHokey(null);
        setPrimaryKey("ticket_key", null);
        allsetDirty(fields);
    }

    /**
     * Assigns the key, fills a missing hokey and timestamps, then runs the generic insert.
     */
    public boolean insert(Connection conn) throws Exception
    {
        // prende il prossimo valore della sequenza ticket_seq
        int nextval = DbUtils.genericSelectFirstInt(conn, "select next value for ticket_seq from sequencefoo where seq_name='ticket_seq'", -1);
        // The where clause picks the single ticket_seq row, so the query yields one next value; -1
        // is the fallback passed to genericSelectFirstInt. Any key already set is replaced. A
        // missing or non-positive hokey then takes the same value; for example, nextval 57 with
        // hokey null gives key 57 and hokey 57.
        setTicketKey(nextval);
        
        // se non ci sono key
        if (getTicketHokey()==null || getTicketHokey().intValue()<=0)
            // mette la same ticket key
            setTicketHokey(nextval);
            
        // Creation date and t_mtime are set to the current time only when they are still null, so
        // values already set are kept.
        if (getCreationDate()==null)
            setCreationDate(new Timestamp(new java.util.Date().getTime()));
        
        if (getTMtime()==null)
            setTMtime(new Timestamp(new java.util.Date().getTime()));
            
        // The primary key is recorded only after the generic insert succeeds.
        if (! insert(conn, "ticket", fields )) return false;
        setPrimaryKey("ticket_key", getTicketKey());
        return true;
    }
    
    /**
     * t_mtime is refreshed before the generic update, so the bean's value changes on every call
     * even when update then returns false.
     */
    public boolean update(Connection conn) throws Exception
    {
        // aggiorna mtime
        setTMtime(new Timestamp(new java.util.Date().getTime()));
        if (! update(conn, "ticket", fields )) return false;
        setPrimaryKey("ticket_key", getTicketKey());
        return true;
    }
 
    /**
     * Soft delete: sets STUS_DELETED and a new t_mtime and writes them with the generic update, so
     * the row stays in the table and the caller gets the update's result.
     */
    public boolean delete(Connection conn) throws Exception
    {
        setTicketStus(STUS_DELETED);
        setTMtime(new Timestamp(new java.util.Date().getTime()));
        if (! update(conn, "ticket", fields )) return false;
        return true;
     }
           
}
