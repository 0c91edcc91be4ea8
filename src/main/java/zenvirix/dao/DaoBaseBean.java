/*
 * Base class for table beans: each column is a FieldInfo holding a name, a value and a dirty flag.
 * The protected insert, update and delete turn the dirty fields into parameterized SQL and run it
 * on a connection the caller supplies. The primary key is kept apart in its own FieldInfo; whether
 * it has been set decides isNew, and its name and value form the where clause of update and
 * delete. Subclasses implement the abstract one-argument write methods and pass their table name
 * and field array to the helpers. Statements are closed in finally, while the connection is left
 * to the caller.
 */
package zenvirix.dao;

import zenvirix.util.NetUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Timestamp;
import java.util.logging.Logger;

public abstract class DaoBaseBean {
    private static Logger log = Logger.getLogger(DaoBaseBean.class.getName());
    private FieldInfo primaryKey = null;
    /**
     * Each call replaces the key with a fresh FieldInfo, so isNew turns false from the first call
     * on.
     */
    protected void setPrimaryKey(String name, Object value)
    {
        log.fine("name=" + name + " value=" + value);
        this.primaryKey = new FieldInfo(name);
        this.primaryKey.set(value);
    }
    public boolean isNew() {
        //indicazione di insert: non si è settata la chiave
        return this.primaryKey == null;
    }

    /**
     * Clearing the flags makes the next insert or update write only values set afterwards;
     * allsetDirty does the opposite and forces every column into the statement.
     */
    protected void resetDirty(FieldInfo[] fields) {
        for (int i=0; i < fields.length; i++)
            fields[i].dirty = false;
    }
    protected void allsetDirty(FieldInfo[] fields) {
        for (int i=0; i < fields.length; i++)
            fields[i].dirty = true;
    }
    public abstract boolean insert(Connection conn) throws Exception;
    public abstract boolean update(Connection conn) throws Exception;
    public abstract boolean delete(Connection conn) throws Exception;

    /**
     * Returns false without touching the database when no field is dirty. Example: fields name,
     * desc and price with only desc and price dirty give insert into t (desc, price) values (?,
     * ?). The second loop then binds desc to 1 and price to 2, the same order the first loop used
     * for the column list.
     */
    protected boolean insert(Connection conn, String t, FieldInfo[] fields) throws Exception {
        String sql = null;
        PreparedStatement stm = null;        
        try { 
            StringBuffer cols = null;
            StringBuffer vals = null;
            for (int i=0; i < fields.length; i++)
                if (fields[i].dirty) {
                    if (cols == null) {
                        cols = new StringBuffer(fields[i].name);
                        vals = new StringBuffer("?");
                    } else {
                        cols.append(", " + fields[i].name);
                        vals.append(", ?");
                    }
                }
            if (cols==null) {
                return false;
            }            
            sql = "insert into " + t + " (" + cols + ") values (" + vals + ")";
            log.fine("prepare sql=" + sql);
            stm = conn.prepareStatement(sql);
            int cntParam = 0;
            for (int i=0; i < fields.length; i++)
                if (fields[i].dirty) {
                    cntParam++;
                    stm.setObject(cntParam, fields[i].value);
                }
            int rc = stm.executeUpdate();
            log.fine("rows=" + rc);
            return rc > 0;
        } catch (Exception ex) {
            log.severe("ex=" + ex + " sql=" + sql);
            throw ex;
        } finally {
            DbUtils.closeConnection(null, stm, null);
        }
    }

    protected boolean update(Connection conn, String t, FieldInfo[] fields) throws Exception {
        String sql = null;
        PreparedStatement stm = null;
        try {
            // Needs setPrimaryKey to have been called first; otherwise primaryKey is null and this
            // line throws NullPointerException. The key value is appended as its text rather than
            // bound as a parameter.
            String where = this.primaryKey.name + "=" + this.primaryKey.value;
            StringBuffer cols = null;
            for (int i=0; i < fields.length; i++)
                if (fields[i].dirty) {
                    if (cols == null)                        
                        cols = new StringBuffer(fields[i].name + "=?");
                    else
                        cols.append(", " + fields[i].name + "=?");
                }
            if (cols==null) {
                return false;
            }            
            sql = "update " + t + " set " + cols + " where " + where;
            log.fine("prepare sql=" + sql);
            stm = conn.prepareStatement(sql);
            int cntParam = 0;
            for (int i=0; i < fields.length; i++)
                if (fields[i].dirty) {
                    cntParam++;
                    stm.setObject(cntParam, fields[i].value);
                }
            int rc = stm.executeUpdate();
            log.fine("rows=" + rc);
            // An update whose key matches no row returns false, so callers such as CustomerFactory
            // treat it as no change.
            return rc > 0;
        } catch (Exception ex) {
            log.severe("ex=" + ex + " sql=" + sql);
            throw ex;
        } finally {
            DbUtils.closeConnection(null, stm, null);
        }
    }

    protected boolean delete(Connection conn, String t, FieldInfo[] fields) throws Exception {
        String sql = null;
        PreparedStatement stm = null;
        try  {
            String where = this.primaryKey.name + "=" + this.primaryKey.value;
            sql = "delete from " + t + " where " + where;
            log.fine("prepare sql=" + sql);
            stm = conn.prepareStatement(sql);
            int rc = stm.executeUpdate();
            log.fine("rows=" + rc);
            return rc > 0;
        } catch (Exception ex) {
            log.severe("ex=" + ex + " sql=" + sql);
            throw ex;
        } finally {
            DbUtils.closeConnection(null, stm, null);
        }
    }

    /**
     * Builds name="value" pairs, each followed by a space, for use as attributes. A Timestamp is
     * written as its milliseconds, so getTime 1000 on field ts gives ts="1000" ; any other value
     * goes through escapeXml.
     */
    public String attributesString(FieldInfo[] fields) {
        StringBuffer sb = new StringBuffer();
        for (FieldInfo fi : fields)
            if (fi.value instanceof Timestamp) {
                sb.append(String.format("%s=\"%d\" ", fi.name, ((Timestamp)fi.value).getTime()));
            } else
                sb.append(String.format("%s=\"%s\" ", fi.name, escapeXml(fi.value)));
        return sb.toString();
    }
    public String escapeXml(Object o) {
        return NetUtils.escapeXml(o, true);
    }

    public class FieldInfo {
        String name;
        Object value;
        boolean dirty;
        public FieldInfo(String n) {
            this.name = n;
            this.value = null;
            this.dirty = false;
        }
        public void set(Object v) {
            // A change is detected with equals, so setting an equal value leaves the dirty flag as
            // it was; while the value is null every set marks the field dirty, even set(null).
            if (this.value==null || !this.value.equals(v)) {
                this.value = v;
                dirty = true;
            }
        }
        public Object get() {
            return this.value;
        }
    }
}
