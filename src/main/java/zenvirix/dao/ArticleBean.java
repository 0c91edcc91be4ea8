/*
 * Holds one row of the article table as an array of named field slots and converts it to and from
 * SQL rows, SAX attributes and the database. Each getter and setter reads or writes a fixed slot
 * of that array. The ResultSet and Attributes constructors fill every slot from a row or an XML
 * element. insert, update and delete hand the whole array to the base class with the table name
 * "article". Bit flags in art_bitopt, together with avail_qt, decide whether an article counts as
 * available.
 */
package zenvirix.dao;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Date;

import org.xml.sax.Attributes;

public final class ArticleBean extends DaoBaseBean {
  /**
   * Quantity given to a new bean; isArt_Qtavaiable treats it as available because only zero counts
   * as none.
   */
  public final static  Integer NO_AVAIL_QT=new Integer(-1);

  public final static int ART_TYPE_NORMAL=10;
  public final static int ART_TYPE_CONSTPRICE=20;
  public final static int ART_TYPE_MODIFIER=30;
  public final static int ART_TYPE_DISCOUNTPERC=40;
  public final static int ART_TYPE_DISCOUNTFIX=50;
  public final static int ART_TYPE_COMPOSITE=70;
  public final static int ART_TYPE_TAG=80;

  public final static  int ART_BITOPT_ENABLED=1;
  public final static  int ART_BITOPT_HIDDEN=2;

  public final static String MDG_PREFIX="mdg";

  /**
   * Slot order is fixed because each accessor reads a hard-coded index, so inserting or reordering
   * an entry shifts every accessor after it; the names match the columns read in the ResultSet
   * constructor and created in createTableHsqldb.
   */
  private FieldInfo[] fields=
    new FieldInfo[] {
      new FieldInfo("art_key") // 0
      , new FieldInfo("art_type") // 1
      , new FieldInfo("art_area") // 2
      , new FieldInfo("short_desc") // 3
      , new FieldInfo("long_desc") // 4
      , new FieldInfo("art_ctag") // 5
      , new FieldInfo("sell_price") // 6
      , new FieldInfo("cauz_price") // 7
      , new FieldInfo("avail_qt") // 8
      , new FieldInfo("acc_key") // 9
      , new FieldInfo("art_weight") // 10
      , new FieldInfo("daymenu_keys") // 11
      , new FieldInfo("a_mtime") // 12
      , new FieldInfo("art_bitopt") // 13
      , new FieldInfo("art_bgcolor") // 14
      , new FieldInfo("art_barcode_ean13") // 15
    };

  /**
   * Builds an unsaved article with no key, so insert will assign one; it starts enabled, with
   * quantity NO_AVAIL_QT and no weight.
   */
  public ArticleBean() {
    setArtKey(null);
    setArtType(new Integer(ART_TYPE_NORMAL));
    setArtArea(null);
    setShortDesc("");
    setLongDesc("");
    setsell_price(0);
    setcauz_price(0);
    setAvailQt(NO_AVAIL_QT);
    setAccKey("");
    setArtWeight(null);
    setdaymenu_keys(null);
    setAMtime(null);
    setArt_Bitopt(new Integer(ART_BITOPT_ENABLED));
    setArt_bgcolor(new Integer(-2));
    setArt_barcode_ean13(null);
  }

  /**
   * ResultSet.getInt returns 0 for an SQL NULL, so numeric columns such as art_weight or art_area
   * come back as 0 rather than null, while string columns keep null; resetDirty runs only after
   * every slot is filled.
   */
  public ArticleBean(ResultSet rs) throws Exception {
    setArtKey(new Integer(rs.getInt("art_key")));
    setArtType(new Integer(rs.getInt("art_type")));
    setPrimaryKey("art_key", getArtKey());

    setArtArea(new Integer(rs.getInt("art_area")));

    setShortDesc(rs.getString("short_desc"));
    setLongDesc(rs.getString("long_desc"));
    setArtCtag(rs.getString("art_ctag"));

    setsell_price(new Integer(rs.getInt("sell_price")));
    setcauz_price(new Integer(rs.getInt("cauz_price")));
    setAvailQt(new Integer(rs.getInt("avail_qt")));

    setAccKey(rs.getString("acc_key"));
    setArtWeight(new Integer(rs.getInt("art_weight")));
    setdaymenu_keys(rs.getString("daymenu_keys"));
    setAMtime(rs.getTimestamp("a_mtime"));
    setArt_Bitopt(new Integer(rs.getInt("art_bitopt")));
    setArt_bgcolor(new Integer(rs.getInt("art_bgcolor")));
    setArt_barcode_ean13(rs.getString("art_barcode_ean13"));

    resetDirty(fields);
  }

  /**
   * art_key, art_type, art_area, sell_price, avail_qt, art_weight and a_mtime must be present and
   * numeric, because new Integer and new Long throw NumberFormatException on null or non-numeric
   * text; cauz_price, art_bitopt and art_bgcolor fall back to defaults when absent.
   */
  public ArticleBean(Attributes attrs) throws Exception {
    setArtKey(new Integer(attrs.getValue("art_key")));
    setArtType(new Integer(attrs.getValue("art_type")));
    setPrimaryKey("art_key", getArtKey());

    setArtArea(new Integer(attrs.getValue("art_area")));

    setShortDesc(attrs.getValue("short_desc"));
    setLongDesc(attrs.getValue("long_desc"));
    setArtCtag(attrs.getValue("art_ctag"));

    setsell_price(new Integer(attrs.getValue("sell_price")));
    String cauzpriceStr=attrs.getValue("cauz_price");
    if (cauzpriceStr != null) {
      setcauz_price(new Integer(cauzpriceStr));
    }
    else {
      setcauz_price(0);
    }
    setAvailQt(new Integer(attrs.getValue("avail_qt")));

    setAccKey(attrs.getValue("acc_key"));
    setArtWeight(new Integer(attrs.getValue("art_weight")));
    setdaymenu_keys(attrs.getValue("daymenu_keys"));
    // a_mtime is read as milliseconds since the epoch.
    setAMtime(new Timestamp(new Long(attrs.getValue("a_mtime")).longValue()));

    String artbitoptStr=attrs.getValue("art_bitopt");
    // An empty string is treated like a missing attribute here, whereas cauz_price only checks for
    // null.
    if (artbitoptStr != null&&!artbitoptStr.equals("")) {
      setArt_Bitopt(Integer.parseInt(artbitoptStr));
    }
    else {
      setArt_Bitopt(new Integer(ART_BITOPT_ENABLED));
    }

    String artbgcolorStr=attrs.getValue("art_bgcolor");
    if (artbgcolorStr != null&&!artbgcolorStr.equals("")) {
      setArt_bgcolor(Integer.parseInt(artbgcolorStr));
    }
    else {
      setArt_bgcolor(-2);
    }
    setArt_barcode_ean13(attrs.getValue("art_barcode_ean13"));
  }

  public String attributesString() {
    return attributesString(fields);
  }

  public void setArtKey(Integer artKey) {
    fields[0].set(artKey);
  }

  public Integer getArtKey() {
    return ((Integer)fields[0].value);
  }

  public void setArtType(Integer artType) {
    fields[1].set(artType);
  }

  public Integer getArtType() {
    return((Integer)fields[1].value);
  }

  public void setArtArea(Integer artArea) {
    fields[2].set(artArea);
  }

  public Integer getArtArea() {
    return((Integer)fields[2].value);
  }

  public void setShortDesc(String shortDesc) {
    fields[3].set(shortDesc);
  }

  public String getShortDesc() {
    return((String)fields[3].value);
  }

  public void setLongDesc(String longDesc) {
    fields[4].set(longDesc);
  }

  public String getLongDesc() {
    return((String)fields[4].value);
  }

  public void setArtCtag(String artCtag) {
    fields[5].set(artCtag);
  }

  public String getArtCtag() {
    return((String)fields[5].value);
  }

  public void setsell_price(Integer sellPrice) {
    fields[6].set(sellPrice);
  }

  public Integer getsell_price() {
    return((Integer)fields[6].value);
  }

  public void setcauz_price(Integer cauzPrice) {
    fields[7].set(cauzPrice);
  }

  public Integer getcauz_price() {
    return((Integer)fields[7].value);
  }

  public void setAvailQt(Integer availQt) {
    fields[8].set(availQt);
  }

  public Integer getAvailQt() {
    return((Integer)fields[8].value);
  }

  public void setAccKey(String accKey) {
    fields[9].set(accKey);
  }

  public String getAccKey() {
    return((String)fields[9].value);
  }

  public void setArtWeight(Integer artWeight) {
    fields[10].set(artWeight);
  }

  public Integer getArtWeight() {
    return((Integer)fields[10].value);
  }

  public void setdaymenu_keys(String daymenuKeys) {
    fields[11].set(daymenuKeys);
  }

  public String getdaymenu_keys() {
    return((String)fields[11].value);
  }

  public void setAMtime(Timestamp amTime) {
    fields[12].set(amTime);
  }

  public Timestamp getAMtime() {
    return((Timestamp)fields[12].value);
  }

  public void setArt_Bitopt(Integer artBitopt) {
    fields[13].set(artBitopt);
  }

  public Integer getArt_Bitopt() {
    return((Integer)fields[13].value);
  }

  public void setArt_bgcolor(Integer artBgcolor) {
    fields[14].set(artBgcolor);
  }

  public Integer getArt_bgcolor() {
    return((Integer)fields[14].value);
  }

  public void setArt_barcode_ean13(String artBarcodeEan13) {
    fields[15].set(artBarcodeEan13);
  }

  public String getArt_barcode_ean13() {
    return((String)fields[15].value);
  }

  public boolean isArt_Enabled() {
    // Tests the lowest bit only; e.g. art_bitopt 3 is enabled and hidden, while 2 is hidden but
    // disabled.
    return (getArt_Bitopt().intValue()&ART_BITOPT_ENABLED)>0;
  }

  public boolean isArt_Qtavaiable() {
    // Any nonzero quantity counts, including negatives such as NO_AVAIL_QT.
    return getAvailQt().intValue()!=0;
  }

  /**
   * Changes the lowest bit by arithmetic: when it is clear, adding one sets it without a carry,
   * and when it is set, subtracting one clears it, so other bits stay unchanged. For example, 2
   * becomes 3 when enabling and 3 becomes 2 when disabling.
   */
  public void setArt_Enabled(boolean flag) {
    int bitopt=getArt_Bitopt().intValue();
    boolean enabled=(bitopt&ART_BITOPT_ENABLED)>0;
    if (flag) {
      if (enabled==false)
        bitopt++;
    }
    else {
      if (enabled)
        bitopt--;
    }
    setArt_Bitopt(bitopt);
  }

  public boolean isAvaiable() {
    // Needs both the enabled bit and a nonzero quantity, so a disabled article with stock is
    // unavailable.
    return isArt_Enabled()&&isArt_Qtavaiable();
  }

  public boolean isArt_Bitopt_Hidden() {
    return (getArt_Bitopt().intValue()&ART_BITOPT_HIDDEN)>0;
  }

  public static void createTableHsqldb(Connection connection) throws Exception {
    // Column names must stay in step with the fields array and the constructors.
    DbUtils.genericUpdate(connection,
      "create table article ("
      + "   art_key integer primary key,"
      + "    art_type integer,"
      + "    art_area integer not null,"
      + "    short_desc varchar(1024),"
      + "    long_desc varchar(1024),"
      + "    art_ctag varchar(1024),"
      + "    sell_price integer,"
      + "    cauz_price integer,"
      + "    avail_qt integer,"
      + "    acc_key varchar(1024),"
      + "    art_weight integer,"
      + "    daymenu_keys varchar(1024),"
      + "    a_mtime timestamp,"
      + "    art_bitopt integer,"
      + "    art_bgcolor integer,"
      + "    art_barcode_ean13 varchar(1024)"
      + " )");
  }

  @Override
  public boolean insert(Connection connection) throws Exception {
    // The generated key is one more than the current maximum, e.g. 41 gives 42; when the -1
    // argument is the value returned, the key becomes 0.
    if (getArtKey()==null) {
      int value=DbUtils.genericSelectFirstInt(connection,
            "select max(art_key) from article", -1);
      setArtKey(new Integer(value+1));
    }
    // A missing weight takes the key's value, so weight-ordered queries place such an article by
    // its key.
    if (getArtWeight()==null)
      setArtWeight(getArtKey());
    // Set to the current time before every insert and update, so any earlier value is overwritten.
    setAMtime(new Timestamp((new Date()).getTime()));
    if (insert(connection, "article", fields)==false)
      return false;
    setPrimaryKey("art_key", getArtKey());
    return true;
  }

  @Override
  public boolean update(Connection connection) throws Exception {
    // Uses the same weight fallback and timestamp as insert, so both paths write a non-null
    // art_weight and a current a_mtime.
    if (getArtWeight()==null)
      setArtWeight(getArtKey());
    setAMtime(new Timestamp((new Date()).getTime()));
    if (update(connection, "article", fields)==false)
      return false;
    setPrimaryKey("art_key", getArtKey());
    return true;
  }

  @Override
  public boolean delete(Connection connection) throws Exception {
    return delete(connection, "article", fields);
  }

}
