/*
 * Holds one row of the customer table as two field slots, key and description, read from a
 * ResultSet and saved through the base class with the table name "customer".
 */
package zenvirix.dao;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.logging.Logger;

public final class CustomerBean extends DaoBaseBean {
  static private Logger log = Logger.getLogger(CustomerBean.class.getName());
  /**
   * Accessors use positions 0 and 1, so this order must not change.
   */
  private FieldInfo[] fields=new FieldInfo[]{
    new FieldInfo("customer_key") // 0
    ,new FieldInfo("customer_desc") // 1
    };

  public CustomerBean() {
    setCustomerKey(null);
    setCustomerDesc("");
  }

  public CustomerBean(ResultSet rs) throws Exception {

    // getInt gives 0 when the key column is NULL.
    setCustomerKey(new Integer(rs.getInt("customer_key")));
    setPrimaryKey("customer_key", getCustomerKey());

    setCustomerDesc(rs.getString("customer_desc"));

    resetDirty(fields);
  }

  public void setCustomerKey(Integer custKey) {
    fields[0].set(custKey);
  }

  public Integer getCustomerKey() {
    return((Integer)fields[0].value);
  }

  public void setCustomerDesc(String custDesc) {
    fields[1].set(custDesc);
  }

  public String getCustomerDesc() {
    return((String)fields[1].value);
  }

  public static void createTableHsqldb(Connection connection) throws Exception {
    DbUtils.genericUpdate(connection, "create table customer ("+
    "   customer_key integer primary key,"+
    "    customer_desc varchar(1024)"+
    " )");
  }

  @Override
  public boolean insert(Connection connection) throws Exception {

    // A null key becomes one more than the largest existing key, e.g. 7 gives 8, and is recorded
    // as primary key only after the insert succeeds.
    if (getCustomerKey()==null) {
      int value=DbUtils.genericSelectFirstInt(connection, "select max(customer_key) from customer", -1);
      setCustomerKey(new Integer(value+1));
    }
    if (insert(connection, "customer", fields)==false) {
      return false;
    }
    setPrimaryKey("customer_key", getCustomerKey());
    return true;
  }

  @Override
  public boolean update(Connection connection) throws Exception {
    if (update(connection, "customer", fields)==false) {
      return false;
    }
    setPrimaryKey("customer_key", getCustomerKey());
    return true;
  }

  @Override
  public boolean delete(Connection connection) throws Exception {
    return delete(connection, "customer", fields);
  }

}
