/*
 * Maps one row of the user table to a bean whose five column values live in a FieldInfo array, in
 * column order, reached only through the typed getters and setters. A bean is built either empty,
 * for a new user, or from the current row of a ResultSet, in which case its key is registered as
 * primary key and resetDirty runs over the array. insert, update and delete pass the table name
 * and the same array to the inherited DaoBaseBean methods, with insert first allocating a key when
 * none is set.
 */
package zenvirix.dao;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.logging.Logger;

/**
 * UserBean dao.
 *
 */
public final class UserBean extends DaoBaseBean {

    private static Logger log = Logger.getLogger(UserBean.class.getName());

    /**
     * Labels indexed by the profile constants below, so PROFILE_LIST[PROFILE_CASSIERE] is the
     * entry at position 3.
     */
    public final static String[] PROFILE_LIST = {"admin", "power user", "user", "cassiere"};
    public final static Integer PROFILE_ADMIN = 0;
    public final static Integer PROFILE_POWERUSER = 1;
    public final static Integer PROFILE_USER = 2;
    public final static Integer PROFILE_CASSIERE = 3;


    /**
     * Stores data and relative SQL type.
     */
    private FieldInfo fields[] = {
        new FieldInfo("user_key"),
        new FieldInfo("login_id"),
        new FieldInfo("login_password"),
        new FieldInfo("profile_id"),
        new FieldInfo("in_area")
    };



    /** Creates a new instance of UserBean */
    public UserBean() {
        // A null key tells insert to allocate the next free key, and new users start with
        // PROFILE_USER.
        setUserKey(null);
        setProfileId(PROFILE_USER);
    }

    /** Creates a new instance of UserBean */
    public UserBean(ResultSet rs) throws Exception {
        setUserKey(new Integer(rs.getInt("user_key")));
        // The key is registered as soon as it is read, as insert and update also do after a
        // successful write.
        setPrimaryKey("user_key", getUserKey());
        setLoginId(rs.getString("login_id"));
        setLoginPassword(rs.getString("login_password"));
        setProfileId(new Integer(rs.getInt("profile_id")));
        setInArea(rs.getString("in_area"));
        // Runs last, after all five setters, over the whole field array.
        resetDirty(fields);
    }



    // GETTER/SETTER

    public void setUserKey(Integer userKey) {
        fields[0].set(userKey);
    }

    public Integer getUserKey() {
        return (Integer) (fields[0].value);
    }

    public void setLoginId(String loginId) {
        fields[1].set(loginId);
    }

    public String getLoginId() {
        return (String) (fields[1].value);
    }

    public void setLoginPassword(String loginPassword) {
        fields[2].set(loginPassword);
    }

    public String getLoginPassword() {
        return (String) (fields[2].value);
    }

    public void setProfileId(Integer profileId) {
        fields[3].set(profileId);
    }

    public Integer getProfileId() {
        return (Integer) (fields[3].value);
    }

    public void setInArea(String inArea) {
        fields[4].set(inArea);
    }

    public String getInArea() {
        return (String) (fields[4].value);
    }


    // STATIC CLASS METHODS

    /** Creates the table.  Reraises exception. */
    public static void createTableHsqldb(Connection con) throws Exception {
        DbUtils.genericUpdate(con,
            "create table user (" +
            "   user_key integer primary key, " +
            "   login_id varchar(1024), " +
            "   login_password varchar(1024), " +
            "   profile_id integer, " +
            "   in_area varchar(1024) " +
            ")");
    }

    /** Write to db.  Reraises exception. */
    public boolean insert(Connection con) throws Exception {
        if (getUserKey() == null) {
            // Takes the current maximum and adds one: with a maximum of 7 the new key is 8, and if
            // the query gives the -1 fallback the first key is 0.
            int id = DbUtils.genericSelectFirstInt(con, "select max(user_key) from user", -1);
            setUserKey(new Integer(id + 1));
        }
        if (!insert(con, "user", fields))
            return false;
        // The key is registered only after the base insert reports success, so on false the bean
        // keeps the allocated key without a registered primary key.
        setPrimaryKey("user_key", getUserKey());
        return true;
    }

    /** Write to db.  Reraises exception. */
    public boolean update(Connection con) throws Exception {
        if (!update(con, "user", fields))
            return false;
        setPrimaryKey("user_key", getUserKey());
        return true;
    }

    /** Write to db.  Reraises exception. */
    public boolean delete(Connection con) throws Exception {
        return delete(con, "user", fields);
    }


}
