/*
 * Maps one smswall message row onto a bean of twelve columns held in the fields array, which the
 * base-class insert, update and delete receive. A message moves through numbered states from
 * to-be-validated up to sent or not sent, and setting the to-show state also stamps the to-show
 * date. Beans start empty in the to-be-validated state or are loaded from a ResultSet. insert
 * assigns the key and the received date.
 */
package zenvirix.dao;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Date;
import java.util.logging.Logger;

public final class SmsBean extends DaoBaseBean {

    private static Logger log = Logger.getLogger(SmsBean.class.getName());

    
    /**
     * State codes are spaced by ten and grouped into validation, showing, giving and sending, each
     * with a pending value followed by its outcomes.
     */
    public final static Integer STATE_TOBEVALIDATED=new Integer(0); // sms to be validated by the censor
    public final static Integer STATE_CENSORED=new Integer(10); // sms is valid
    
    public final static Integer STATE_TOSHOW=new Integer(20); // sms to be shown
    public final static Integer STATE_SHOWED=new Integer(30); // sms shown
   
    public final static Integer STATE_TOGIVE=new Integer(40); // sms to be given
    public final static Integer STATE_GAVE=new Integer(50); // sms gave
    public final static Integer STATE_NOTGAVE=new Integer(60); // sms not gave
    
    public final static Integer STATE_TOSEND=new Integer(70); // sms state to be sent
    public final static Integer STATE_SENT=new Integer(80); // sms state sent
    public final static Integer STATE_NOTSENT=new Integer(90); // not sent
    
    public static final Integer ZERO = new Integer(0);

    
    
    // field information maintenance
    private FieldInfo[] fields = {
            new FieldInfo("sms_key"),
            new FieldInfo("sms_code"),
            new FieldInfo("from_cell"),
            new FieldInfo("from_player"),
            new FieldInfo("to_cell"),
            new FieldInfo("to_player"),
            new FieldInfo("sms_inbox"),
            new FieldInfo("sms_outbox"),
            new FieldInfo("sms_state"),
            new FieldInfo("sms_date"), // when sms is received
            new FieldInfo("toshow_date"), // when will be showed
            new FieldInfo("show_date"), // when showed
                    
            };

    /**
     * A new bean starts with a null key so that insert assigns one. Its state is 0, which is not
     * to-show, so no to-show date is set.
     */
    public SmsBean() {
        setSmsKey(null);
        setSmsState(SmsBean.STATE_TOBEVALIDATED); // default is to be validated
    }

    public SmsBean(ResultSet rs) throws Exception {
        setSmsKey(new Integer(rs.getInt("sms_key")));
        setPrimaryKey("sms_key", getSmsKey());

        setSmsCode(rs.getString("sms_code"));
        setFromCell(rs.getString("from_cell"));
        // getInt yields 0 for a SQL null, so a missing player loads as 0 rather than null; the
        // text and cell columns keep null.
        setFromPlayer(rs.getInt("from_player"));
        setToCell(rs.getString("to_cell"));
        setToPlayer(rs.getInt("to_player"));
        setSmsInbox(rs.getString("sms_inbox"));
        setSmsOutbox(rs.getString("sms_outbox"));
        // The state is set before the dates because setSmsState stamps toshow_date with the
        // current time for to-show rows. The following setToshowDate then replaces that with the
        // stored value.
        setSmsState(new Integer(rs.getInt("sms_state")));
        
        setSmsDate(rs.getTimestamp("sms_date"));
        setToshowDate(rs.getTimestamp("toshow_date"));
        setShowDate(rs.getTimestamp("show_date"));
        
        resetDirty(fields);
    }
     
    // Getter setter begin
    public void setSmsKey(Integer smsKey) {
        fields[0].set(smsKey);
    }

    public Integer getSmsKey() {
        return (Integer) fields[0].value;
    }

    public void setSmsCode(String smsCode) {
        fields[1].set(smsCode);
    }

    public String getSmsCode() {
        return (String) fields[1].value;
    }

    public void setFromCell(String fromCell) {
        fields[2].set(fromCell);
    }

    public String getFromCell() {
        return (String) fields[2].value;
    }
    
    public void setFromPlayer(Integer fromPlayer) {
        fields[3].set(fromPlayer);
    }

    public Integer getFromPlayer() {
        return (Integer) fields[3].value;
    }

    public void setToCell(String toCell) {
        fields[4].set(toCell);
    }

    public String getToCell() {
        return (String) fields[4].value;
    }
    
    public void setToPlayer(Integer toPlayer) {
        fields[5].set(toPlayer);
    }

    public Integer getToPlayer() {
        return (Integer) fields[5].value;
    }

    public void setSmsInbox(String smsInbox) {
        fields[6].set(smsInbox);
    }

    public String getSmsInbox() {
        return (String) fields[6].value;
    }

    public void setSmsOutbox(String smsOutbox) {
        fields[7].set(smsOutbox);
    }

    public String getSmsOutbox() {
        return (String) fields[7].value;
    }

    /**
     * smsState must not be null, since equals is called on it. Any call with STATE_TOSHOW, even
     * one repeating the current state, resets toshow_date to now.
     */
    public void setSmsState(Integer smsState) {
        fields[8].set(smsState);
        
        if( smsState.equals(SmsBean.STATE_TOSHOW) ){
            setToshowDate(new Timestamp(new Date().getTime()));
        }
        
    }

    public Integer getSmsState() {
        return (Integer) fields[8].value;
    }
    
    public void setSmsDate(Timestamp smsDate) {
        fields[9].set(smsDate);
    }

    public Timestamp getSmsDate() {
        return (Timestamp) fields[9].value;
    }

    
    public void setToshowDate(Timestamp toshowDate) {
        fields[10].set(toshowDate);
    }

    public Timestamp getToshowDate() {
        return (Timestamp) fields[10].value;
    }

    public void setShowDate(Timestamp showDate) {
        fields[11].set(showDate);
    }

    public Timestamp getShowDate() {
        return (Timestamp) fields[11].value;
    }


    /**
     * table creation script hsqldb
     * @param db
     * @throws Exception
     */
    public static void createTableHsqldb(Connection db) throws Exception {
        DbUtils.genericUpdate(db,
                "create cached table smswall (" + //
                        "   sms_key integer primary key," + //
                        "    sms_code varchar(1024)," + //
                        "    from_cell varchar(1024)," + //
                        "    from_player integer,"+//
                        "    to_cell varchar(1024)," + //
                        "    to_player integer,"+//
                        "    sms_inbox varchar(1024),"+
                        "    sms_outbox varchar(1024),"+
                        "    sms_state integer,"+ // state
                        "    sms_date timestamp,"+ // registered date
                        "    toshow_date timestamp," + // sent to be shown date
                        "    show_date timestamp"+ // showed date
                        
                        
                        " )");

        // The index on sms_state, created together with the table, lets queries that filter by
        // state use it.
        DbUtils.genericUpdate(db,"create index idx_sms_state on smswall (sms_state)");
        
    }

    

    /**
     * insert or create bean
     * @return true if inserted
     */
    public boolean insert(Connection db) throws Exception {
      
        // A null key becomes one past the largest sms_key, 0 for an empty table; a key already set
        // is kept.
        if (getSmsKey() == null)
            setSmsKey(new Integer(DbUtils.genericSelectFirstInt(db,
                    "select max(sms_key) from smswall", -1) + 1));
         
        // The received date is always overwritten with the current time on insert, whatever value
        // was set before.
        setSmsDate(new Timestamp(new Date().getTime()));
        

        if (insert(db, "smswall", fields)) {
            setPrimaryKey("sms_key", getSmsKey());
            return true;
        }
        return false;
    }

    public boolean update(Connection db) throws Exception {
        // Unlike insert, update leaves sms_date as it is.
        if (update(db, "smswall", fields)) {
            setPrimaryKey("sms_key", getSmsKey());
            return true;
        }
        return false;
    }

    public boolean delete(Connection db) throws Exception {
        return delete(db, "smswall", fields);
    }
}
