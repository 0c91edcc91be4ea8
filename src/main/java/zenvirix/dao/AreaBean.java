/*
 * Maps one row of the area table to named getters and setters over an indexed FieldInfo array, and
 * builds it from a JDBC ResultSet, from SAX XML attributes or from defaults. insert, update and
 * delete persist the row and keep a database sequence, plus its name row in sequencefoo, in step
 * with it. The r_sequence mode picks which sequence numbers the area: its own area<key>_seq, the
 * shared areaticket_seq, or none. Changing area_maxseq on an area that uses the shared sequence
 * copies the new limit to every area sharing it.
 */
package zenvirix.dao;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Date;
import java.util.logging.Logger;

import org.xml.sax.Attributes;

/**
 * Area
 */
public final class AreaBean extends DaoBaseBean {
	
	private static Logger log = Logger.getLogger(AreaBean.class.getName());
	
	/**
	 * Values of r_sequence: SEQ_OFF gives no numbering, SEQ_AREASEQ uses the area's own sequence,
	 * and SEQ_TICKEY and SEQ_TICSEQ both draw from the shared areaticket_seq.
	 */
	public static final int SEQ_OFF = 0;
	public static final int SEQ_TICKEY = 10;
	public static final int SEQ_AREASEQ= 20;
   public static final int SEQ_TICSEQ = 30;
   
   /**
    * Bit mask tested against area_bitopt by isArea_Bitopt_Barcode.
    */
   public static final int AREA_BITOPT_BARCODE = 2;
   
   /**
    * Stored in area_bgcolor to mean no explicit colour; AreaCache then uses a colour derived from
    * the area key instead.
    */
   public static final int AREA_BGCOLOR_AUTO = -2;
	
	/**
	 * Each entry's array index is the one used by the matching getter and setter, and the same
	 * array is handed to insert, update, delete, resetDirty and attributesString, so a new column
	 * needs an entry here, a getter/setter pair on its index and a column in createTableHsqldb.
	 */
	private FieldInfo[] fields = {
			new FieldInfo("area_key"), // 0	
			new FieldInfo("area_desc"), // 1	
			new FieldInfo("qt_area"), // 2	
			new FieldInfo("r_sequence"), // 3	
			new FieldInfo("area_weight"), // 4	
			new FieldInfo("r_mtime"), // 5	
			new FieldInfo("area_azzhh"), // 6	
			new FieldInfo("area_prefix_seq"), // 7	
			new FieldInfo("area_maxseq"),	//8		
			new FieldInfo("area_bitopt"),	//9		
			new FieldInfo("area_bgcolor"), //10		
	};
			
	/**
	 * True when the last setArea_Maxseq call gave a non-null value different from the one held
	 * before; update reads it to decide whether to spread the limit.
	 */
	private boolean is_maxseq_change = false;


	
	// -------------------------------------------------------------
	
	/**
	 * Nuova area con valori di default (nessuna sequenza)
	 */
	public AreaBean(){
		// A null key makes insert pick max(area_key)+1, and a null weight is later replaced by the
		// key.
		setAreaKey(null);
		setAreaDesc("");
		setQtArea(false);
		setRSequence(SEQ_OFF);
		setAreaWeight(null);
		setRMtime(null);
		setArea_Azzhh(null);
		setArea_prefix_seq(null);
		setArea_Maxseq(199);
		setArea_Bitopt(0);
		setArea_bgcolor(AREA_BGCOLOR_AUTO);
	}
	
	/**
	 * Reads every column by name from the current row, so the caller must already have positioned
	 * the cursor.
	 */
	public AreaBean(ResultSet rs) throws Exception {
		setAreaKey(rs.getInt("area_key"));
		setPrimaryKey("area_key", getAreaKey());

		setAreaDesc(rs.getString("area_desc"));
		setQtArea(rs.getBoolean("qt_area"));
		setRSequence(rs.getInt("r_sequence"));
		setAreaWeight(rs.getInt("area_weight"));
		setRMtime(rs.getTimestamp("r_mtime"));
		setArea_Azzhh(rs.getString("area_azzhh"));
		setArea_prefix_seq(rs.getString("area_prefix_seq"));
		setArea_Maxseq(rs.getInt("area_maxseq"));
		setArea_Bitopt(rs.getInt("area_bitopt"));
		setArea_bgcolor(rs.getInt("area_bgcolor"));

		// Marks the values just loaded as unchanged, since they match the database row.
		resetDirty(fields);
	}

	/**
	 * area_key, qt_area, r_sequence, area_weight and r_mtime must be present; the numeric ones go
	 * through the Integer and Long constructors, which throw NumberFormatException on a missing or
	 * non-numeric value. r_mtime is read as milliseconds since the epoch.
	 */
	public AreaBean(Attributes sa) throws Exception {
		setAreaKey(new Integer(sa.getValue("area_key")));
		setPrimaryKey("area_key", getAreaKey());

		setAreaDesc(sa.getValue("area_desc"));
		setQtArea(new Boolean(sa.getValue("qt_area")));
		setRSequence(new Integer(sa.getValue("r_sequence")));
		setAreaWeight(new Integer(sa.getValue("area_weight")));
		setRMtime(new Timestamp(new Long(sa.getValue("r_mtime")).longValue()));
		setArea_Azzhh(sa.getValue("area_azzhh"));
		String prefix_seq = sa.getValue("area_prefix_seq");
		// The optional attributes treat an empty string like a missing one and fall back to the
		// same defaults as the no-argument constructor: null prefix, maxseq 199, bitopt 0,
		// automatic background colour.
		if (prefix_seq!=null && !prefix_seq.equals("")) {
			setArea_prefix_seq(prefix_seq);
		} else {
			setArea_prefix_seq(null);
		}
		
		prefix_seq = sa.getValue("area_maxseq");
		if (prefix_seq!=null && !prefix_seq.equals("")) {
			setArea_Maxseq(Integer.parseInt(prefix_seq));
		} else {
			setArea_Maxseq(199);
		}
		
		prefix_seq = sa.getValue("area_bitopt");
		if (prefix_seq!=null && !prefix_seq.equals("")) {
			setArea_Bitopt(Integer.parseInt(prefix_seq));
		} else {
			setArea_Bitopt(0);
		}
		
		prefix_seq = sa.getValue("area_bgcolor");
		if (prefix_seq!=null && !prefix_seq.equals("")) {
			setArea_bgcolor(Integer.parseInt(prefix_seq));
		} else {
			setArea_bgcolor(AREA_BGCOLOR_AUTO);
		}
	}
	
	/**
	 * torna stringa con i parametri key="value" key="value" ...
	 * per package xml
	 */
	public String attributesString() {
		return attributesString(fields);
	}

	// -------------------------------------------------------
	public void setAreaKey(final Integer area_key) { 
		fields[0].set(area_key); 
	}
	public Integer getAreaKey() {
		return (Integer)fields[0].value;
	}
	
	// -------------------------------------------------------
	public void setAreaDesc(final String area_desc) { 
		fields[1].set(area_desc); 
	}
	public String getAreaDesc() {
		return (String)fields[1].value;
	}
	
	// -------------------------------------------------------
	public void setQtArea(final Boolean qt_area) { 
		fields[2].set(qt_area); 
	}
	public Boolean isQtArea(){
		return (Boolean)fields[2].value;
	}
	
	// -------------------------------------------------------
	public void setRSequence(Integer r_seq) { fields[3].set(r_seq); }
	public Integer getRSequence() {	return (Integer)fields[3].value;}
	
	// -------------------------------------------------------
	public void setAreaWeight(Integer weight) { fields[4].set(weight); }
	public Integer getAreaWeight() {	return (Integer)fields[4].value;}
	
	// -------------------------------------------------------
	public void setRMtime(Timestamp mtime) { fields[5].set(mtime);}
	public Timestamp getRMtime() { return (Timestamp)fields[5].value;}
			
	// -------------------------------------------------------
	public void setArea_Azzhh(String azzhh) { fields[6].set(azzhh); }
	public String getArea_Azzhh() { return (String)fields[6].value; }
	
	// -------------------------------------------------------
	public void setArea_prefix_seq(String prefix_seq) { fields[7].set(prefix_seq); }
	public String getArea_prefix_seq() { return (String)fields[7].value; }
	
	// -------------------------------------------------------
	public void setArea_Maxseq(Integer maxseq) { 
		// Compares against the value still held, so a second call with the same number clears the
		// flag raised by the first change.
		is_maxseq_change = maxseq!=null && !maxseq.equals(getArea_Maxseq());
		fields[8].set(maxseq); }
	public Integer getArea_Maxseq() { return (Integer)fields[8].value; }
	
	// -------------------------------------------------------
	public void setArea_Bitopt(Integer bitopt) { fields[9].set(bitopt); }
	public Integer getArea_Bitopt() { return (Integer)fields[9].value; }
	
	// -------------------------------------------------------
	public void setArea_bgcolor(Integer bgcolor) { fields[10].set(bgcolor); }
	public Integer getArea_bgcolor() { return (Integer)fields[10].value; }
	
	// -------------------------------------------------------
	public boolean isArea_Bitopt_Barcode() {
		// Example: bitopt 3 gives 3 & 2 = 2, so true; bitopt 4 gives 0, so false.
		return (getArea_Bitopt() & AREA_BITOPT_BARCODE) >0;
	}
	
	// -------------------------------------------------------
	public static void createTableHsqldb(Connection conn) throws Exception {
		DbUtils.genericUpdate(conn,
		"create table area ("
				+ "   area_key integer primary key,"
				+ "    area_desc varchar(1024),"
				+ "    qt_area boolean,"
				+ "    r_sequence integer,"
				+ "    area_weight integer,"
				+ "    r_mtime timestamp,"
				+ "    area_azzhh varchar(1024),"
				+ "    area_prefix_seq varchar(1024),"
				+ "    area_maxseq integer,"
				+ "    area_bitopt integer,"
				+ "    area_bgcolor integer"
				+ " )");
	}

	@Override
	public boolean insert(Connection conn) throws Exception {
		// The new key is one above the current maximum, e.g. existing keys 1 to 7 give 8.
		if (getAreaKey()==null) {
         int k = DbUtils.genericSelectFirstInt(conn,
        		"select max(area_key) from area", -1);
         k++;
         setAreaKey(k);
		}
      // Defaulting the weight to the key gives the new area a sort position in selectAll, which
      // orders by area_weight and then area_key.
      if (getAreaWeight()==null)
      	setAreaWeight(getAreaKey());
      // fare sempre update della data di modifica!
      setRMtime(new Timestamp(new java.util.Date().getTime()));
		if (!insert(conn, "area", fields)) return false;
		setPrimaryKey("area_key", getAreaKey());
		//creo la sequence
		String seqname = "area" + getAreaKey() + "_seq";
		DbUtils.genericUpdate(conn,	"create sequence " + seqname + " start with 1");
		// registro anche in "sequencefoo"
		DbUtils.genericUpdate(conn,	"insert into sequencefoo values ('" + seqname + "')");
		return true;
	}

	@Override
	public boolean update(Connection conn) throws Exception {
	   // preserviamo il peso
	   if (getAreaWeight()==null)
	   	setAreaWeight(getAreaKey());
	   // fare sempre update della data di modifica!
      setRMtime(new Timestamp(new java.util.Date().getTime()));
		if (!update(conn, "area", fields)) return false;
		setPrimaryKey("area_key", getAreaKey());
		// Areas in SEQ_TICKEY and SEQ_TICSEQ mode share areaticket_seq, so the new limit is copied
		// to all of them and reads the same from whichever area draws the number.
		if (is_maxseq_change) {
			// se e' stato cambiato il maxseq, allora devo allinearlo su TUTTE le aree ticket!
			if (getRSequence().intValue()==SEQ_TICKEY || getRSequence().intValue()==SEQ_TICSEQ) {
			   String sql = String.format(
			   				"update area set area_maxseq=%d where r_sequence in (%d,%d)", 
			   					getArea_Maxseq(), 
			   					SEQ_TICKEY, 
			   					SEQ_TICSEQ);
			   DbUtils.genericUpdate(conn, sql);
			}
		}
		return true;
	}

	@Override
	public boolean delete(Connection conn) throws Exception {
		// prima fare "select count su articoli"
		int artCount = DbUtils.genericSelectFirstInt(conn,
        "select count(art_key) from article where art_area=" +  this.getAreaKey() ,
             -1);
		// Refuses while any article row still points at this area through art_area.
		if (artCount>0) throw new Exception("First, delete articles!");
		// cancellare l'area stessa
		if (!delete(conn, "area", fields)) return false;
		// tolgo anche da "sequencefoo"
		String seqname = "area" + getAreaKey() + "_seq";
		// Undoes what insert created: first the sequencefoo row, then the sequence itself.
		DbUtils.genericUpdate(conn,	"delete from sequencefoo where seq_name='" + seqname + "'");
		// tolgo la sequence
		DbUtils.genericUpdate(conn,	"drop sequence " + seqname + " if exists");
		return true;
	}

	/**
	 * prossimo valore della sequence dell'area, 0 se l'area non ha sequenza
	 */
	public Integer getNextSequence(Connection conn) throws Exception {
		// Returns the next number from the sequence chosen by r_sequence; for SEQ_OFF or any other
		// value no sequence is touched and 0 is returned.
		if (getRSequence().intValue()==SEQ_AREASEQ) {
		  String seqname = "area" + getAreaKey() + "_seq";
		  return DbUtils.genericSelectFirstInt(conn,
		  		"select next value for "+seqname+" from sequencefoo where seq_name='" + seqname + "'",-1);
		}
		// SEQ_TICKEY and SEQ_TICSEQ read the same shared sequence, so areas in either mode consume
		// one common series of numbers.
		if (getRSequence().intValue()==SEQ_TICKEY) {
			String seqname = "areaticket_seq";
		  return DbUtils.genericSelectFirstInt(conn,
		  		"select next value for "+seqname+" from sequencefoo where seq_name='" + seqname + "'",-1);
		}
		if (getRSequence().intValue()==SEQ_TICSEQ) {
			String seqname = "areaticket_seq";
		  return DbUtils.genericSelectFirstInt(conn,
		  		"select next value for "+seqname+" from sequencefoo where seq_name='" + seqname + "'",-1);
		}
		return 0;
	}
	
	
	/** 
	 * piu che A CASO: devi fare fare il controllo farlo tu!
	 */
	public void resetSequence(Connection conn, int num) throws Exception {
		// Restarts the same sequence that getNextSequence reads, so with num 1 the next call
		// returns 1; in SEQ_OFF mode nothing happens.
		if (getRSequence().intValue()==SEQ_AREASEQ) {
			String seqname = "area" + getAreaKey() + "_seq";
			DbUtils.genericUpdate(conn, 
				String.format("alter sequence %s restart with " + num, seqname));
			return;
		}			
		if (getRSequence().intValue()==SEQ_TICKEY) {
			String seqname = "areaticket_seq";
			DbUtils.genericUpdate(conn, 
				String.format("alter sequence %s restart with " + num, seqname));
			return;
		}
		if (getRSequence().intValue()==SEQ_TICSEQ) {
			String seqname = "areaticket_seq";
			DbUtils.genericUpdate(conn, 
				String.format("alter sequence %s restart with " + num, seqname));
			return;
		}
	}
}
