/*
 * Static lookups and status changes for tombola cards, built on DbSelect and DbUtils. Cards are
 * found by key or by their scheda64 text, counted, or taken in batches from a single ready
 * extraction, and reserve_tomb_key turns a ready card into a printed one.
 */
package zenvirix.dao;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.logging.Logger;

public final class TombolaFactory
{
private static Logger log=Logger.getLogger(TombolaFactory.class.getName());

/**
 * Returns null when no card has the key.
 */
public static TombolaBean  selectTombola_key(int key)throws Exception
{
  TombolaBean elem=null;
  DbSelect db_s=
    new DbSelect("select * from tombola where tomb_key=" + key);
  while(db_s.rs.next())
  {
    elem=new TombolaBean(db_s.rs);
  }
  db_s.close();
  return elem;
}//eom

public static TombolaBean  selectTombola_scheda64(String tomb_scheda64)throws Exception
{
  TombolaBean elem=null;
  DbSelect db_s=
    new DbSelect("select * from tombola where tomb_scheda64="+DbUtils.quoteSql(tomb_scheda64)
    );
  while(db_s.rs.next())
  {
    elem=new TombolaBean(db_s.rs);
  }
  db_s.close();
  return elem;
}//eom

/**
 * Rows arrive by descending extraction, and the list is cleared whenever the extraction changes,
 * so the result holds cards of one extraction only: the first that reaches quante, or else the
 * last read. With quante 3 and ready counts 2 in extraction 9 and 4 in extraction 8, the two from
 * 9 are dropped and three from 8 are returned.
 */
public static ArrayList<TombolaBean> selectTombola_ready(int quante )
throws Exception
{
  ArrayList elems=new ArrayList();
  TombolaBean elem=null;
  DbSelect db_s=
    new DbSelect("select * from tombola where"+
    " tomb_stus="+TombolaBean.TOMB_STUS_READY+""+
    " order by tomb_estraz desc"
    );
  int cr=-1;
  while(db_s.rs.next())
  {
    int ne=db_s.rs.getInt("tomb_estraz");
    // keep only the cards of a single extraction
    if( ne!=cr )
    {
      elems.clear();
      cr=ne;
    }
    elem=new TombolaBean(db_s.rs);
    elems.add(elem);
    if(elems.size()>=quante)
    {
      break;
    }
  }
  db_s.close();
  log.info("found tombole ready nr="+elems.size());
  return elems;
}//eom

/**
 * Returns the number of cards of every status, or 0 if the query yields no row.
 */
public static int countSchede()throws Exception
{
  DbSelect db_s=
    new DbSelect(
    "select count(*) from tombola"+
    "");
  int imp=0;
  while(db_s.rs.next())
  {
    imp=db_s.rs.getInt(1);
  }
  db_s.close();
  return imp;
}//eom

/**
 * The status condition lets a card change at most once: a second caller, or a card that is not
 * ready, updates no row and gets false.
 */
public static boolean reserve_tomb_key( Integer tomb_key  )
throws Exception
{
  String sql=String.format(
  "update tombola set tomb_stus=%d,tomb_ptime=now()"+
  " where tomb_key=%d and tomb_stus=%d"
  , TombolaBean.TOMB_STUS_PRINTED
  , tomb_key
  , TombolaBean.TOMB_STUS_READY
   );
  int quanti=DbUtils.genericUpdate(DbUtils.getConnection(),sql);
  return quanti==1;
}//eom

public static void  writeTombola(TombolaBean d)throws Exception
{
  Connection conn=DbUtils.getConnection();
  d.insert(conn);
}//eom

}//eoc
