/*
 * Maps one registry row (a key, a property name and a value) onto a bean whose three columns live
 * in the fields array, which the base-class insert, update and delete receive. A bean starts empty
 * from the no-argument constructor or is filled from a ResultSet. Its key is assigned on the first
 * insert if it is still null.
 */
package zenvirix.dao;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.logging.Logger;

public final class RegistryBean extends DaoBaseBean {

    private static Logger log = Logger.getLogger(RegistryBean.class.getName());

    // field information maintenance
    private FieldInfo[] fields = {
            new FieldInfo("reg_key"),
            new FieldInfo("reg_prop"),
            new FieldInfo("reg_value"),};

    public RegistryBean() {
        setRegKey(null);
        setRegProp(null);
        setRegValue(null);
    }

    public RegistryBean(ResultSet rs) throws Exception {
        setRegKey(rs.getInt("reg_key"));
        setPrimaryKey("reg_key", getRegKey());

        setRegProp(rs.getString("reg_prop"));
        setRegValue(rs.getString("reg_value"));

        // resetDirty runs last, after every column has been set from the row, so all the setter
        // calls made while loading come before it.
        resetDirty(fields);
    }

    public void setRegKey(Integer regKey) {
        fields[0].set(regKey);
    }

    public Integer getRegKey() {
        return (Integer) fields[0].value;
    }

    // Getter setter begin

    public void setRegProp(String regProp) {
        fields[1].set(regProp);
    }

    public String getRegProp() {
        return (String) fields[1].value;
    }

    public void setRegValue(String regValue) {
        fields[2].set(regValue);
    }

    public String getRegValue() {
        return (String) fields[2].value;
    }

    /**
     * table creation script hsqldb
     * @param db
     * @throws Exception
     */
    public static void createTableHsqldb(Connection db) throws Exception {
        DbUtils.genericUpdate(db,
                "create table registry (" + //
                        "   reg_key integer primary key," + //
                        "    reg_prop varchar(1024),"
                        + "    reg_value varchar(4096)" + " )");

    }

    /**
     * insert or create bean
     * 
     * @return true if inserted
     */
    public boolean insert(Connection db) throws Exception {
      
        // A null key gets one past the largest reg_key. The -1 default makes the first key of an
        // empty table 0.
        if (getRegKey() == null)
            setRegKey(new Integer(DbUtils.genericSelectFirstInt(db,
                    "select max(reg_key) from registry", -1) + 1));

        if (insert(db, "registry", fields)) {
            setPrimaryKey("reg_key", getRegKey());
            return true;
        }

        return false;
    }

    public boolean update(Connection db) throws Exception {

        if (update(db, "registry", fields)) {
            setPrimaryKey("reg_key", getRegKey());
            return true;
        }
        return false;
    }

    public boolean delete(Connection db) throws Exception {
        return delete(db, "registry", fields);
    }
}
