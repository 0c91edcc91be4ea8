/*
 * Holds one ticket line as ten column values in a FieldInfo array, where each index stands for one
 * ticketitem column and every getter and setter goes through that index. A bean is built empty
 * with defaults, from a query row, or from XML attributes, and insert hands the array to the base
 * class to write it. Only insert reaches the database: update and delete return false without
 * issuing SQL. clone copies values through the setters, and pseudoClone calls allsetDirty on the
 * same array.
 */
package zenvirix.dao;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.logging.Logger;

import org.xml.sax.Attributes;

public final class TicketItemBean extends DaoBaseBean implements Cloneable
{
private static Logger log=Logger.getLogger(TicketItemBean.class.getName());
/**
 * Order matters: accessors address entries by position, so inserting or moving an entry here
 * shifts every getter and setter; the trailing numbers are those positions.
 */
private DaoBaseBean.FieldInfo[] fields=new DaoBaseBean.FieldInfo[]{
 new DaoBaseBean.FieldInfo("item_ticket")//0
,new DaoBaseBean.FieldInfo("item_art")//1
,new DaoBaseBean.FieldInfo("item_artdesc")//2
,new DaoBaseBean.FieldInfo("modifier_desc")//3
,new DaoBaseBean.FieldInfo("item_area")//4
,new DaoBaseBean.FieldInfo("item_qt")//5
,new DaoBaseBean.FieldInfo("sold_price")//6
,new DaoBaseBean.FieldInfo("cauz_price")//7
,new DaoBaseBean.FieldInfo("item_discount")//8
,new DaoBaseBean.FieldInfo("item_giveorder")//9
};


/**
 * Defaults: one piece, zero prices and discount, and an empty description, while ticket, article,
 * modifier and area stay null until set.
 */
public TicketItemBean()
{
setItemTicket( null);
setItemArt( null);
setItemArtDesc( ""); // 2
setModifierDesc( null);
setItemArea( null); // 4
setItemQt( 1);
setsold_price( 0);
setcauz_price( 0);
setItemDiscount( 0);// 8
setItem_giveorder( 0);
}//eom

/**
 * Int columns are read with getInt, so a SQL NULL there becomes 0 rather than null; resetDirty
 * then runs on the freshly loaded fields.
 */
public TicketItemBean(ResultSet rs)throws Exception
{
   setItemTicket(rs.getInt("item_ticket"));// 0
   setItemArt(rs.getInt("item_art"));// 1
   setItemArtDesc(rs.getString("item_artdesc"));
   setModifierDesc(rs.getString("modifier_desc"));
   setItemArea(rs.getInt("item_area"));// 4
   setItemQt(rs.getInt("item_qt"));
   setsold_price(rs.getInt("sold_price"));
   setcauz_price(rs.getInt("cauz_price"));
   setItemDiscount(rs.getInt("item_discount"));// 8
   setItem_giveorder(rs.getInt("item_giveorder"));
   super.resetDirty(fields);
}

/**
 * Required attributes go through the Integer constructor, which throws NumberFormatException when
 * one is missing; only cauz_price and item_giveorder may be absent, and they then default to 0.
 */
public TicketItemBean(Attributes attr)throws Exception
{
   setItemTicket(new Integer(attr.getValue("item_ticket")));// 0
   setItemArt(new Integer(attr.getValue("item_art")));// 1
   setItemArtDesc(attr.getValue("item_artdesc"));
   setModifierDesc(attr.getValue("modifier_desc"));
   setItemArea(new Integer(attr.getValue("item_area")));// 4
   setItemQt(new Integer(attr.getValue("item_qt")));
   setsold_price(new Integer(attr.getValue("sold_price")));
   if(attr.getValue("cauz_price")!=null)
   setcauz_price(new Integer(attr.getValue("cauz_price")));
   else
   setcauz_price( 0);
   setItemDiscount(new Integer(attr.getValue("item_discount")));// 8
   if(attr.getValue("item_giveorder")!=null)
   setItem_giveorder(new Integer(attr.getValue("item_giveorder")));
   else
   setItem_giveorder( 0);
}

public String attributesString()
{
  return super.attributesString(fields);
}

public void setItemTicket( Integer arg )
{
   this.fields[ 0 ].set( arg );
}

public Integer getItemTicket( )
{
   return( Integer )this.fields[ 0 ].value;
}

public void setItemArt( Integer arg )
{
   this.fields[ 1 ].set( arg );
}

public Integer getItemArt( )
{
   return( Integer )this.fields[ 1 ].value;
}

public void setItemArtDesc( String s )
{
   this.fields[ 2 ].set( s);
}

public String getItemArtDesc( )
{
   return( String )this.fields[ 2 ].value;
}

public void setModifierDesc( String s )
{
   this.fields[ 3 ].set( s);
}

public String getModifierDesc( )
{
   return( String )this.fields[ 3 ].value;
}

public void setItemArea( Integer arg )
{
   this.fields[ 4 ].set( arg );
}

public Integer getItemArea( )
{
   return( Integer )this.fields[ 4 ].value;
}

public void setItemQt( Integer arg )
{
   this.fields[ 5 ].set( arg );
}

public Integer getItemQt( )
{
   return( Integer )this.fields[ 5 ].value;
}

public void setsold_price( Integer arg )
{
   this.fields[ 6 ].set( arg );
}

public Integer getsold_price( )
{
   return( Integer )this.fields[ 6 ].value;
}

public void setcauz_price( Integer arg )
{
   this.fields[ 7 ].set( arg );
}

public Integer getcauz_price( )
{
   return( Integer )this.fields[ 7 ].value;
}

public void setItemDiscount( Integer arg )
{
   this.fields[ 8 ].set( arg );
}

public Integer getItemDiscount( )
{
   return( Integer )this.fields[ 8 ].value;
}

public void setItem_giveorder( Integer arg )
{
   this.fields[ 9 ].set( arg );
}

public Integer getItem_giveorder( )
{
   return( Integer )this.fields[ 9 ].value;
}

/**
 * Builds a new bean through the setters instead of calling super.clone, so the copy gets its own
 * fields array rather than sharing this one.
 */
public Object clone()
{
  TicketItemBean cloned=new TicketItemBean();
  cloned.setItemTicket( this.getItemTicket() );
  cloned.setItemArt( this.getItemArt() );
  cloned.setItemArtDesc( this.getItemArtDesc() );
  cloned.setModifierDesc( this.getModifierDesc() );
  cloned.setItemArea( this.getItemArea() );
  cloned.setItemQt( this.getItemQt() );
  cloned.setsold_price( this.getsold_price() );
  cloned.setcauz_price( this.getcauz_price() );
  cloned.setItemDiscount( this.getItemDiscount() );
  cloned.setItem_giveorder( this.getItem_giveorder() );
  return cloned;
}
public void pseudoClone()
{
  super.allsetDirty(fields);
}

/**
 * The table has no primary key; the index on item_ticket serves the lookup of all items of one
 * ticket.
 */
public static void createTableHsqldb(Connection conn)throws Exception
{
DbUtils.genericUpdate(conn, 
"create cached table ticketitem ("+
"   item_ticket integer not null, "+
"   item_art integer not null, "+
"   item_artdesc varchar(1024), "+
"   modifier_desc varchar(1024), "+
"   item_area integer not null, "+
"   item_qt integer not null, "+
"   sold_price integer not null, "+
"   cauz_price integer not null, "+
"   item_discount integer not null, "+
"   item_giveorder integer not null "+
")");
DbUtils.genericUpdate(conn, "create index idx_item_ticket on ticketitem (item_ticket)");
}

/**
 * Returns whatever the base insert reports for the ticketitem table.
 */
public boolean insert(Connection conn)throws Exception
{
  if(!super.insert(conn,"ticketitem",fields))
  {
    return false;
  }
  return true;
}

/**
 * Items are never changed through the bean: this and delete return false without running any SQL.
 */
public boolean update(Connection conn)throws Exception
{
  return false;
}//eom

public boolean delete(Connection conn)throws Exception
{
  return false;
}//eom

}//eoc
