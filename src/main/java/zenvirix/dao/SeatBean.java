/*
 * Maps a seat row (key and description) onto a bean loaded from a ResultSet or from SAX XML
 * attributes. It is saved through the base-class insert, update and delete, which receive the
 * fields array.
 */
package zenvirix.dao;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.logging.Logger;

import org.xml.sax.Attributes;

public final class SeatBean extends DaoBaseBean {

    private static Logger log = Logger.getLogger(SeatBean.class.getName());

    // field information maintenance
    private FieldInfo[] fields = { new FieldInfo("seat_key"),
            new FieldInfo("seat_desc"), };

    public SeatBean() {
        setSeatKey(null);
        setSeatDesc("");
    }

    public SeatBean(ResultSet rs) throws Exception {
        // getInt returns 0 for a SQL null, so a row without a key loads as key 0.
        setSeatKey(new Integer(rs.getInt("seat_key")));
        setPrimaryKey("seat_key", getSeatKey());
        setSeatDesc(rs.getString("seat_desc"));

        resetDirty(fields);
    }

    /**
     * Unlike the ResultSet constructor, this one does not call resetDirty. A missing or
     * non-numeric seat_key attribute makes new Integer throw NumberFormatException.
     */
    public SeatBean(Attributes atts) throws Exception {
        setSeatKey(new Integer(atts.getValue("seat_key")));
        setPrimaryKey("seat_key", getSeatKey());
        setSeatDesc(atts.getValue("seat_desc"));
    }

    public String attributesString() {
        return attributesString(fields);
    }

    // Getter setter begin
    public void setSeatKey(Integer seatKey) {
        fields[0].set(seatKey);
    }

    public Integer getSeatKey() {
        return (Integer) fields[0].value;
    }

    public void setSeatDesc(String seatDesc) {
        fields[1].set(seatDesc);
    }

    public String getSeatDesc() {
        return (String) fields[1].value;
    }

    // Getter setter end

    /**
     * table creation script hsqldb
     * 
     * @param db
     * @throws Exception
     */
    public static void createTableHsqldb(Connection db) throws Exception {
        DbUtils.genericUpdate(db,
                "create table seat ("+ //
                        "   seat_key integer primary key," + //
                        "    seat_desc varchar(1024)" + //
                        " )");

    }

    /**
     * insert or create bean
     * 
     * @return true if inserted
     */
    public boolean insert(Connection db) throws Exception {
        // A null key becomes one past the largest seat_key, so an empty table starts at 0.
        if (getSeatKey() == null) {
            setSeatKey(new Integer(DbUtils.genericSelectFirstInt(db,
                    "select max(seat_key) from seat", -1) + 1));
        }
        if (insert(db, "seat", fields)) {
            setPrimaryKey("seat_key", getSeatKey());
            return true;
        }

        return false;
    }

    public boolean update(Connection db) throws Exception {

        if (update(db, "seat", fields)) {
            setPrimaryKey("seat_key", getSeatKey());
            return true;
        }
        return false;
    }

    public boolean delete(Connection db) throws Exception {
        return delete(db, "seat", fields);
    }

}
