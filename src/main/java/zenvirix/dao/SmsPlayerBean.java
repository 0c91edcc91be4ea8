/*
 * Maps one smsplayer row onto a DaoBaseBean by holding its eight columns in a FieldInfo array,
 * with each getter and setter bound to a fixed array index. Rows are loaded through the ResultSet
 * constructor. insert, update and delete pass the table name and the array to the matching
 * DaoBaseBean methods, and insert first assigns a key when none is set. createTableHsqldb creates
 * the table with the same column names as the array.
 */
package zenvirix.dao;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.logging.Logger;

public final class SmsPlayerBean extends DaoBaseBean
{
    private static Logger log=Logger.getLogger(SmsPlayerBean.class.getName());
    /**
     * The index order here is what every accessor below relies on, for example player_key at 0 and
     * special_suggest at 7. Reordering the entries without changing those indexes would swap
     * columns.
     */
    private FieldInfo[] fields = {
        new FieldInfo("player_key"),
        new FieldInfo("player_password"),
        new FieldInfo("player_ctag"),
	new FieldInfo("player_sex"),        
	new FieldInfo("astro_sign"),
	new FieldInfo("eyes_suggest"),   
	new FieldInfo("hairs_suggest"),        
	new FieldInfo("special_suggest")        
      };

    /**
     * Leaves the key null, so insert will compute the next one.
     */
    public SmsPlayerBean()
    {
        setPlayerKey(null);            
    }

    /**
     * Loads every column of the current row and records player_key as the primary key. rs.getInt
     * turns a SQL NULL key into 0.
     */
    public SmsPlayerBean(ResultSet rs) throws Exception {
         setPlayerKey(new Integer(rs.getInt("player_key")));
         setPrimaryKey("player_key", getPlayerKey());
         setPlayerPassword(rs.getString("player_password"));
         setPlayerCtag(rs.getString("player_ctag"));
         setPlayerSex(rs.getString("player_sex"));
         setAstroSign(rs.getString("astro_sign"));       
         setEyesSuggest(rs.getString("eyes_suggest"));
         setHairsSuggest(rs.getString("hairs_suggest"));       
         setSpecialSuggest(rs.getString("special_suggest"));       
                  
        // Called after all the setters, so it applies to every value just loaded.
        resetDirty(fields);
    }
    
    // mandatory setter and getter

    public void setPlayerKey(Integer aPlayerkey)
    {
        fields[0].set(aPlayerkey);
    }
    public Integer getPlayerKey()
    {
        return (Integer)(fields[0].value);
    }
    
    public void setPlayerPassword(String str)
    {
        fields[1].set(str);
    }
    public String getPlayerPassword()
    {
        return (String)(fields[1].value);
    }
    
    public void setPlayerCtag(String str)
    {
        fields[2].set(str);
    }
    public String getPlayerCtag()
    {
        return (String)(fields[2].value);
    }
    
    public void setPlayerSex(String str)
    {
        fields[3].set(str);
    }
    public String getPlayerSex()
    {
        return (String)(fields[3].value);
    }
    

    public void setAstroSign(String aData)
    {
        fields[4].set(aData);
    }
    public String getAstroSign()
    {
        return (String)(fields[4].value);
    }
    
     public void setEyesSuggest(String str)
    {
        fields[5].set(str);
    }
    public String getEyesSuggest()
    {
        return (String)(fields[5].value);
    }
    
     public void setHairsSuggest(String str)
    {
        fields[6].set(str);
    }
    public String getHairsSuggest()
    {
        return (String)(fields[6].value);
    }
    
     public void setSpecialSuggest(String str)
    {
        fields[7].set(str);
    }
    public String getSpecialSuggest()
    {
        return (String)(fields[7].value);
    }
    
    /**
     * The column names must match the FieldInfo names above, since those names are what the
     * generic insert, update and delete receive.
     */
    public static void createTableHsqldb(Connection conn) throws Exception
    {
        DbUtils.genericUpdate(conn, "create cached table smsplayer ("
            +"   player_key integer primary key, "
            +"   player_password varchar(1024), "
            +"   player_ctag varchar(1024), "
            +"   player_sex varchar(1024), "
            +"   astro_sign varchar(1024), "
            +"   eyes_suggest varchar(1024), "
            +"   hairs_suggest varchar(1024), "
            +"   special_suggest varchar(1024) )");
    }
    
    public boolean insert(Connection conn) throws Exception
    {
        // With no key set, the new key is max(player_key)+1, for example 41 becomes 42. -1 is the
        // fallback passed to genericSelectFirstInt, which would give key 0 if it were returned.
        if (getPlayerKey()== null)
        {   // prende l'ultimo codice
            int maxPlayerKey;
            String qry = "select "
                    + "max(player_key) "
                    + "from smsplayer";
            maxPlayerKey = DbUtils.genericSelectFirstInt(conn, qry, -1);
            // assegna nuovo sequential number
            maxPlayerKey ++ ;
            setPlayerKey(new Integer(maxPlayerKey));
        }
        
        // The primary key is recorded only after the generic insert succeeds; on false this
        // returns false and leaves it unchanged.
        if (! insert(conn, "smsplayer", fields)) return false;
        setPrimaryKey("player_key", getPlayerKey());
        return true;
    }
    
    /**
     * Re-records player_key as the primary key after a successful update.
     */
    public boolean update(Connection conn) throws Exception
    {
        if (! update(conn, "smsplayer", fields)) return false;
        setPrimaryKey("player_key", getPlayerKey());
        return true;
    }
    
    /**
     * Returns the generic delete's result unchanged.
     */
    public boolean delete(Connection conn) throws Exception
    {
        if (! delete(conn, "smsplayer", fields)) return false;
        return true;
    }
  
        
}
