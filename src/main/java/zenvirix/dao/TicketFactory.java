/*
 * Static data access for tickets and their items: lookups turn query rows into TicketBean and
 * TicketItemBean objects, and the write methods insert, update, mark deleted, pay or physically
 * remove tickets. createTicket is the one multi-statement transaction: it inserts the ticket, then
 * each item, and queues stock updates that run only after every item is in, committing before any
 * notification goes out. Most writes that succeed end with fireListeners, which sends a new-ticket
 * message for 'C' and an update message for any other code. Most methods take their own connection
 * from DbUtils and close it in a finally block.
 */
package zenvirix.dao;

import zenvirix.msg.Sender;
import zenvirix.util.Helper;
import zenvirix.util.ZenvirixException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.logging.Logger;

/**
 * Not instantiable: the private constructor leaves only the static methods.
 */
public final class TicketFactory
{
private static Logger log=Logger.getLogger(TicketFactory.class.getName());

private TicketFactory()
{
}//eom

/**
 * Runs the argument as a complete SQL query, not just a where or order clause, and maps every row
 * to a TicketBean; an empty result gives an empty list. On failure the query is logged and the
 * exception rethrown unchanged.
 */
public static ArrayList<TicketBean>  selectTicketList(String whereorderby)throws Exception
{
  Connection c=null;
  Statement s=null;
  ResultSet rs=null;
  try
  {
    ArrayList vret=new ArrayList();

    c=DbUtils.getConnection();
    s=c.createStatement();

    log.fine("sql="+whereorderby);
    rs=s.executeQuery(whereorderby);
    while(rs.next())
    {
vret.add(new TicketBean(rs));
    }

    return vret;
  }
  catch(Exception e)
  {
    log.severe( "sql="+whereorderby+" ex="+e);
    throw e;
  } finally
  {
    DbUtils.closeConnection(rs,s,c );
  }
}

/**
 * Returns the TicketBean for the key, or null when no row matches; if several rows matched, the
 * last one read would win. The DbSelect is closed even when mapping a row throws.
 */
public static TicketBean  selectTicket_by_key(  int nk )throws Exception
{
  TicketBean elem=null;
  DbSelect db_s=
    new DbSelect(
          "select * from ticket where ticket_key=" + nk
    );
  try
  {
    while(db_s.rs.next())
    {
      elem=new TicketBean(db_s.rs);
    }
  } finally
  {
    db_s.close();
  }
  return elem;
}

/**
 * Returns the items of ticket nk sorted by give order, or an empty list when it has none.
 */
public static ArrayList<TicketItemBean>  selectTicketItem_by_key(  int nk )throws Exception
{
  ArrayList elems=new ArrayList();
  TicketItemBean elem=null;
  DbSelect db_s=
    new DbSelect(
          "select * from ticketitem where item_ticket=" + nk+
        " order by item_giveorder"
    );
  try
  {
    while(db_s.rs.next())
    {
      elem=new TicketItemBean(db_s.rs);
      elems.add(elem);
    }
  } finally
  {
    db_s.close();
  }
  return elems;
}//eom

/**
 * Inserts the ticket and its items in one transaction. With under_checkqt set, it checks and
 * decrements stock for each item, and fails with ZenvirixException 100 when an item has too little.
 * Items are changed in place: their ticket key and give order are set.
 */
public static void  createTicket(  TicketBean d
  ,ArrayList<TicketItemBean> items
  ,boolean under_checkqt
  )throws Exception
{
  String sql=null;
  Connection conn=null;
  Statement st=null;
  ResultSet rs=null;
  try
  {
    log.fine("createTicket");
    TicketItemBean x=null;
    AreaBean area=null;
    conn=DbUtils.getConnection();
    // With auto-commit off, the ticket, its items and the stock updates commit or roll back
    // together; the catch block rolls back on any failure.
    conn.setAutoCommit(false);

    d.insert(conn);
    // The key is read only after insert, and is then copied into every item below.
    Integer key_ticket=d.getTicketKey();
      
    ArticleBean ab=null;
    
    // Stock updates are only collected here and issued after all items are inserted, so a shortage
    // found while checking a later item throws before any stock update has run.
    ArrayList sqls_to_issue=new ArrayList();
    ArrayList<ArticleBean> outofstock = new ArrayList<ArticleBean>();
    for(int bi=0;bi<items.size();bi++)
    {
      x=items.get(bi);

      if( under_checkqt)
      {
      // The check below uses the quantity held by the article cache; the queued updates check
      // again against the table itself.
      ab=ArticleCache.singleton().selectArticleData( x.getItemArt() );
      int qth=ab.getAvailQt();
      if(qth >= 0 )// a negative quantity means the stock is not counted
      {
        {
          int reqqt=x.getItemQt().intValue();
          if( qth < reqqt)
          {
            String errmess=
            String.format("disponibili solo %d pezzi di %s",qth,ab.getShortDesc());
            throw new ZenvirixException(100,errmess);
          }

          // Articles that would be left with fewer than two pieces are queued for an alert: with
          // qth 5 and reqqt 4 the remainder 1 adds the article, while reqqt 3 leaves 2 and does
          // not.
          if( (qth-reqqt) < 2 )
          {
            outofstock.add(ab);
          }

          {
          area=AreaCache.singleton().areaData( ab.getArtArea() );
          // In a quantity area the request is taken from every article of the area that still has
          // stock, clamped at zero: with reqqt 3, an article at 5 goes to 2 and one at 2 goes to
          // 0.
          if( area.isQtArea())
          {
            // the quantity is shared by every article of the area
            sql="update article set avail_qt = case"+
            " when avail_qt>"+reqqt+" then"+
            " avail_qt-"+reqqt+" else 0 end "+
            " where art_area="+area.getAreaKey()+
            " and avail_qt > "+0+""
            ;
            sqls_to_issue.add(sql);
          } else
          {
            // Otherwise only this article is decremented, and the where clause matches no row when
            // its table quantity is below reqqt, which the update loop turns into an error.
            sql="update article set avail_qt=avail_qt-"+reqqt+
                " where art_key="+ab.getArtKey()+
                " and avail_qt>="+reqqt;
            sqls_to_issue.add(sql);
          }

          }
        }
      }
      }//if( under_checkqt)
      x.setItemTicket(key_ticket);
      // Give order runs 10, 20, 30 by list position, so selectTicketItem_by_key returns the items
      // in the order they were passed in.
      x.setItem_giveorder( (bi+1) * 10);
      x.insert(conn);
    }
    int issue=0;
    for(int i=0;i<sqls_to_issue.size();i++)
    {
      sql=(String)sqls_to_issue.get(i);
      log.info(sql);
      // An update matching no row means this article's stock is now below the request or, for an
      // area, no article has any left; the exception rolls back the whole ticket.
      if( DbUtils.genericUpdate(conn,sql) < 1)
      {
        throw new ZenvirixException(100,"article quantity is too low");
      }
      // Marks that at least one stock update ran, so article listeners are notified after commit.
      issue=1;
    }
    // The alerts tell the quantity left after the updates above, read back in this transaction.
    if(outofstock.size()>0)
    {
    PreparedStatement ps=conn.prepareStatement("select * from article where art_key=?");
    // Kept in st so the finally block closes the prepared statement.
    st=ps;
    for(int i=0;i<outofstock.size();i++)
    {
      ps.setInt(1,outofstock.get(i).getArtKey());
      rs=ps.executeQuery();
      rs.next();
      outofstock.set(i,new ArticleBean(rs));
    }
    }
    // Commit comes before the notifications, so listeners and alerts only follow stored changes.
    conn.commit();
    // Listeners and alerts run only in stock-checking mode; without it the ticket is stored with
    // no message sent.
    if( under_checkqt)
    {
      if( issue>0 )
      {
        new ArticleFactory().fireListeners();
      }
      fireListeners('C');
      for(ArticleBean ab_out : outofstock)
      {
      Helper.singleton().sender.articleQtAlert( ab_out );
      }
    }
  } catch(Exception e)
  {
    log.severe( "ex="+e+" sql="+sql);
    // A rollback failure is only logged, so the exception rethrown is the original one.
    try
    {
      if( conn!=null)
      conn.rollback();
    } catch(Exception e2)
    {
      log.severe( "rollback ex2="+e2);
    }
    throw e;
  } finally
  {
    // rs and st hold the last statement and result of the alert loop and stay null when no alert
    // was queued.
    DbUtils.closeConnection(rs, st, conn);
    
  }
}

/**
 * Inserts a new bean or updates an existing one, firing 'C' or 'U' only when insert or update
 * returns true. It accepts any DaoBaseBean, not only tickets.
 */
public static void  writeTicket( DaoBaseBean d )throws Exception
{
  Connection conn=DbUtils.getConnection();
  ResultSet rs=null;
  boolean cf=false;
  try
  {
    if( d.isNew())
    {
      cf=d.insert(conn);
      if(cf)
      {
        fireListeners('C');
      }
    } else
    {
      cf=d.update(conn);
      if(cf)
      {
        fireListeners('U');
      }
    }
  } catch(Exception e)
  {
    log.severe( "ex="+e);
    throw e;
  } finally
  {
    DbUtils.closeConnection(rs, null, conn);
  }
}//eom

/**
 * Loads the ticket unless its status is already STUS_DELETED and lets TicketBean.delete act on it;
 * it throws when no row was found or delete returned false for every row.
 */
public static void deleteTicket(Integer ticketkey)throws Exception
{
  Connection conn=null;
  Statement st=null;
  ResultSet rs=null;
  boolean cf=false;
  try
  {
    conn=DbUtils.getConnection();
    st=conn.createStatement();
    String sql="select * from ticket where ticket_key="+
    ticketkey
    +" and ticket_stus<>"+TicketBean.STUS_DELETED;

    log.fine("sql="+sql);
    rs=st.executeQuery(sql);
    while(rs.next())
    {
      TicketBean d=new TicketBean(rs);
      if( d.delete(conn))
      {
        cf=true;
      }
    }
    if(!cf)
    {
      throw new Exception("Scontrino non trovato");
    }
    fireListeners('D');
  } catch(Exception e)
  {
    log.severe( "ex="+e);
    throw e;
  } finally
  {
    DbUtils.closeConnection(rs, st, conn);
  }

}//eom

/**
 * Unlike deleteTicket, this removes the rows themselves, items first and then the ticket, and
 * throws only when no ticket row was deleted.
 */
public static void removeTicket(Integer ticketkey)throws Exception
{
  Connection conn=DbUtils.getConnection();
  try
  {
    int cuanti=DbUtils.genericUpdate(conn,"delete from ticketitem where item_ticket="+ticketkey);
    log.fine( cuanti+" ticketitem deleted where key="+ticketkey);

    cuanti=DbUtils.genericUpdate(conn,"delete from ticket where ticket_key="+ticketkey);
    log.fine( cuanti+" ticket deleted where key="+ticketkey);
    if(cuanti<=0)
    {
      throw new Exception("Ticket not found");
    }
    fireListeners('D');
  } catch(Exception e)
  {
    log.severe( "ex="+e);
    throw e;
  } finally
  {
    DbUtils.closeConnection(null, null, conn);
  }
}//eom

/**
 * Sets the given status on the ticket unless it is marked deleted, and throws when no row was
 * updated; the status value itself is not checked here.
 */
public static void payTicket(Integer ticketkey,int arg_ticket_stus)throws Exception
{
  Connection conn=null;
  Statement st=null;
  ResultSet rs=null;
  boolean cf=false;
  try
  {
    conn=DbUtils.getConnection();
    st=conn.createStatement();
    String sql="select * from ticket where ticket_key="+
    ticketkey
    +" and ticket_stus<>"+TicketBean.STUS_DELETED;

    log.fine("sql="+sql);
    rs=st.executeQuery(sql);
    while(rs.next())
    {
      TicketBean d=new TicketBean(rs);
      d.setTicketStus(arg_ticket_stus);
      if( d.update(conn))
      {
        cf=true;
      }
    }
    if(!cf)
    {
      throw new Exception("Scontrino non trovato");
    }
    fireListeners('U');
  } catch(Exception e)
  {
    log.severe( "ex="+e);
    throw e;
  } finally
  {
    DbUtils.closeConnection(rs, st, conn);
  }
}//eom

/**
 * Counts every ticket row, whatever its status; the loop leaves 0 if the query returns no row.
 */
public static int countTicket()throws Exception
{
  Connection conn=null;
  Statement st=null;
  ResultSet rs=null;
  try
  {
    conn=DbUtils.getConnection();
    st=conn.createStatement();
    String sql="select count(*) from ticket";
    log.fine("sql="+sql);
    rs=st.executeQuery(sql);
    int a=0;
    while(rs.next())
    {
      a=rs.getInt(1);
    }
    return a;
  } catch(Exception e)
  {
    log.severe( "ex="+e);
    throw e;
  } finally
  {
    DbUtils.closeConnection(rs, st, conn);
  }
}//eom

/**
 * Empties both tables, restarts ticket_seq at 1 so new keys number from 1 again, and runs the
 * HSQLDB checkpoint defrag to compact the database files.
 */
public static void resetAllTickets()throws Exception
{
  Connection conn=DbUtils.getConnection();
  Statement st=null;
  ResultSet rs=null;
  try
  {
    int cuanti=DbUtils.genericUpdate(conn,"delete from ticketitem");
    log.info( cuanti+" ticketitem deleted");

    cuanti=DbUtils.genericUpdate(conn,"delete from ticket");
    log.info( cuanti+" ticket deleted");

    DbUtils.genericUpdate(conn,"alter sequence ticket_seq restart with 1");

    DbUtils.genericUpdate(conn,"checkpoint defrag");

    fireListeners('D');
  } catch(Exception e)
  {
    log.severe( "exc="+e);
    throw e;
  } finally
  {
    DbUtils.closeConnection(rs, st, conn);
  }
}

/**
 * Only 'C' sends the new-ticket message; 'U', 'D' and any other code all send the same update
 * message.
 */
public static void fireListeners(char what_op)throws Exception
{
  if(what_op=='C')
  {
  Helper.singleton().sender.sendMessage(Sender.TYPE_DBTICKET_NEW
        ,"new ticket"
        );
  } else
  {
  Helper.singleton().sender.sendMessage(Sender.TYPE_DBTICKET_UPD
          ,"upd ticket"
          );
  }
}

}//eoc
