/*
 * Holds one row of the tombola table in plain fields and writes it with hand-built SQL. insert
 * assigns a key when none is set, taking one past the current highest key and reusing that value
 * as the extraction number when that is unset too. The two status codes, ready and printed, each
 * pair with a display string, and TombolaFactory moves a row from ready to printed.
 */
package zenvirix.dao;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.logging.Logger;

public final class TombolaBean
{
private static Logger log=Logger.getLogger(TombolaBean.class.getName());

Integer tomb_key;// 0
Integer tomb_estraz;// 1
String tomb_scheda64;// 2
String tomb_namedesc;// 3
Integer tomb_stus;// 4
Timestamp tomb_ptime;// 5

public static final int TOMB_STUS_READY=10;
public static final String TOMB_STUS_READY_STR="pronta";
public static final int TOMB_STUS_PRINTED=20;
public static final String TOMB_STUS_PRINTED_STR="stampata";

public TombolaBean()
{
  setTomb_Key( null );
}

/**
 * Int columns are read with getInt, so a NULL there becomes 0, while a NULL tomb_ptime stays null.
 */
public TombolaBean(ResultSet rs)throws Exception
{
   this.tomb_key=new Integer(rs.getInt("tomb_key"));
   this.tomb_estraz=new Integer(rs.getInt("tomb_estraz"));
   this.tomb_scheda64=rs.getString("tomb_scheda64");
   this.tomb_namedesc=rs.getString("tomb_namedesc");
   this.tomb_stus=new Integer(rs.getInt("tomb_stus"));
   this.tomb_ptime=rs.getTimestamp("tomb_ptime");
}

public void setTomb_Key(Integer a)
{
this.tomb_key=a;
}
public Integer getTomb_Key()
{
return( this.tomb_key);
}

public void setTomb_Estraz(Integer a)
{
this.tomb_estraz=a;
}
public Integer getTomb_Estraz()
{
return( this.tomb_estraz);
}

public void setTomb_Scheda64(String a)
{
this.tomb_scheda64=a;
}
public String getTomb_Scheda64()
{
return( this.tomb_scheda64);
}

public void setTomb_Namedesc(String a)
{
this.tomb_namedesc=a;
}
public String getTomb_Namedesc()
{
return( this.tomb_namedesc);
}

public void setTomb_Stus(Integer a)
{
this.tomb_stus=a;
}
public Integer getTomb_Stus()
{
return( this.tomb_stus);
}

public void setTomb_Ptime(Timestamp a)
{
this.tomb_ptime=a;
}
public Timestamp getTomb_Ptime()
{
return( this.tomb_ptime);
}

public static void createTableHsqldb(Connection conn)throws Exception
{
DbUtils.genericUpdate(conn, 
"create cached table tombola ("+
"   tomb_key integer primary key, "+
"   tomb_estraz integer, "+
"   tomb_scheda64 varchar(1024), "+
"   tomb_namedesc varchar(1024), "+
"   tomb_stus int, "+
"   tomb_ptime timestamp "+
")");
}

public boolean insert(Connection c)throws Exception
{
  if(this.getTomb_Key()==null )// no key yet: take the next one after the current maximum
  {
    String sq="select max(tomb_key) from tombola";
    // With a highest key of 7 the new key is 8; if the helper returns its -1 default, the new key
    // is 0.
    int max_t=DbUtils.genericSelectFirstInt(c,sq,-1);
    log.info("maxkey="+max_t);
    this.setTomb_Key(new Integer(max_t+1));
    if(this.getTomb_Estraz()==null )
    {
    this.setTomb_Estraz(new Integer(max_t+1));
    }
  }
    // tomb_ptime is not written here, so it stays NULL until reserve_tomb_key sets it; a null
    // Integer formatted with %d prints as null, which SQL reads as NULL.
    String sql=String.format(
    "insert into tombola(tomb_key,tomb_estraz,tomb_scheda64,tomb_namedesc,tomb_stus) values(%d,%d,%s,%s,%d)"
    ,this.getTomb_Key()
    ,this.getTomb_Estraz()
    ,DbUtils.quoteSql(this.getTomb_Scheda64() )
    ,DbUtils.quoteSql(this.getTomb_Namedesc() )
    ,this.getTomb_Stus()
    );
    int rows=DbUtils.genericUpdate(c,sql);
    log.fine("rows="+rows);
    return rows>0;
}//eom

/**
 * Rewrites every column except the key and tomb_ptime, matched by key, and returns false when no
 * row has that key.
 */
public boolean update(Connection c)throws Exception
{
    String sql=String.format(
    "update tombola set tomb_estraz=%d,tomb_scheda64=%s,tomb_namedesc=%s,tomb_stus=%d"+
    " where tomb_key=%d"
    ,this.getTomb_Estraz()
    ,DbUtils.quoteSql(this.getTomb_Scheda64() )
    ,DbUtils.quoteSql(this.getTomb_Namedesc() )
    ,this.getTomb_Stus()
    ,this.getTomb_Key()
    );
    int rows=DbUtils.genericUpdate(c,sql);
    log.fine("rows="+rows);
    return rows>0;
}//eom

/**
 * Returns true only when a row with this key was removed.
 */
public boolean delete(Connection c)throws Exception
{
  String sql="delete from tombola where tomb_key="+ this.getTomb_Key() ;
  log.fine("sql="+sql);
  int ri=DbUtils.genericUpdate(c,sql);
  log.fine("rows="+ri);
  return ri>0;
}//

}//eoc
