/*
 * Maps one row of the waiter table, a key and a description, to a bean backed by a two-element
 * FieldInfo array. It is created empty, with a null key and an empty description, or from a
 * ResultSet row, where the key is registered as primary key and resetDirty runs last. insert,
 * update and delete hand the table name and the array to the DaoBaseBean methods, and insert
 * allocates the next key first when none is set.
 */
package zenvirix.dao;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.logging.Logger;

/**
 * Waiter dao.
 *
 */
public final class WaiterBean extends DaoBaseBean {

    private static Logger log = Logger.getLogger(WaiterBean.class.getName());


    /**
     * Stores data and relative SQL type.
     */
    private FieldInfo fields[] = {
        new FieldInfo("waiter_key"),
        new FieldInfo("waiter_desc"),
    };


    /** Creates a new instance of WaiterBean */
    public WaiterBean() {
        // A null key makes insert allocate one; the description starts as an empty string rather
        // than null.
        setWaiterKey(null);
        setWaiterDesc("");
    }

    /** Creates a new instance of WaiterBean */
    public WaiterBean(ResultSet rs) throws Exception {
        setWaiterKey(new Integer(rs.getInt("waiter_key")));
        setPrimaryKey("waiter_key", getWaiterKey());
        setWaiterDesc(rs.getString("waiter_desc"));
        resetDirty(fields);
    }


    // GETTER/SETTER

    public void setWaiterKey(Integer waiterKey) {
        fields[0].set(waiterKey);
    }

    public Integer getWaiterKey() {
        return (Integer) (fields[0].value);
    }

    public void setWaiterDesc(String waiterDesc) {
        fields[1].set(waiterDesc);
    }

    public String getWaiterDesc() {
        return (String) (fields[1].value);
    }


    // STATIC CLASS METHODS

    /** Creates the table.  Reraises exception. */
    public static void createTableHsqldb(Connection con) throws Exception {
        DbUtils.genericUpdate(con,
            "create table waiter (" +
            "   waiter_key integer primary key, " +
            "   waiter_desc varchar(1024) " +
            ")");
    }

    /** Write to db.  Reraises exception. */
    public boolean insert(Connection con) throws Exception {
        if (getWaiterKey() == null) {
            // A current maximum of 4 gives key 5, and if the -1 fallback comes back the first
            // waiter gets key 0.
            int id = DbUtils.genericSelectFirstInt(con, "select max(waiter_key) from waiter", -1);
            setWaiterKey(new Integer(id + 1));
        }
        if (!insert(con, "waiter", fields))
            return false;
        // Registered only once the base insert returns true.
        setPrimaryKey("waiter_key", getWaiterKey());
        return true;
    }

    /** Write to db.  Reraises exception. */
    public boolean update(Connection con) throws Exception {
        if (!update(con, "waiter", fields))
            return false;
        setPrimaryKey("waiter_key", getWaiterKey());
        return true;
    }

    /** Write to db.  Reraises exception. */
    public boolean delete(Connection con) throws Exception {
        return delete(con, "waiter", fields);
    }


}
