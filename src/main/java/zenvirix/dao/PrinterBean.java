/*
 * Represents one row of the printer table as an ordered array of FieldInfo slots that the
 * DaoBaseBean insert, update and delete methods work on. Each typed getter and setter reads or
 * writes a fixed slot index, and the ResultSet constructor fills every slot from its column before
 * calling resetDirty. prn_bitopt packs on/off options into one integer whose bits are the
 * PRN_BITOPT constants. prn_plang holds a file name whose prefix tells the printer language
 * family.
 */
package zenvirix.dao;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.logging.Logger;

public final class PrinterBean extends DaoBaseBean {
    private static Logger log = Logger.getLogger(PrinterBean.class.getName());

    // flags per prn_bitopt
    public static final int PRN_BITOPT_ONLYTICKET = 0x0001;
    public static final int PRN_BITOPT_SYSTEM = 0x0002;
    public static final int PRN_BITOPT_DEBUGMODE = 0x0004;
    public static final int PRN_BITOPT_PARTYNAME = 0x0008;
    public static final int PRN_BITOPT_WITHPRICE = 0x0010;
    public static final int PRN_BITOPT_FORCECUT2 = 0x0020;
    public static final int PRN_BITOPT_FORCEDRAWER = 0x0040;
    public static final int PRN_BITOPT_ENABLED = 0x0080;
    public static final int PRN_BITOPT_WITHAREA = 0x0100;
    /**
     * Each flag is a distinct single bit, so flags combine with | and are tested with &.
     */
    public static final int PRN_BITOPT_PRICEONDESC = 0x0200;

    /**
     * isPrnGd and isPrnPos test the prefix of the chosen entry, so both esc_pos entries count as
     * POS.
     */
    public static final String PRN_PLANG_LIST[] = { "esc_gd.properties",
            "esc_pos.properties", "esc_pos_base.properties",
            "esc_ascii.properties", 
            "esc_p2.properties", 
            };

    // lista di tickets possibili di uscita
    public static final String PRN_BREAK_LIST[] = { "ticket_continue.jssp",
            "ticket_area.jssp", "ticket_article.jssp", "ticket_unit.jssp" };

    /**
     * Slot order is fixed: every accessor below uses a hard-coded index into this array, so index
     * 0 must stay prn_key, and inserting a name in the middle shifts every later accessor. The
     * names match the columns created in createTableHsqldb.
     */
    private FieldInfo fields[] = {
                new FieldInfo("prn_key"),
                new FieldInfo("prn_namedesc"),
                new FieldInfo("prn_driver"),
                new FieldInfo("prn_hostname"),
                new FieldInfo("prn_plang"),
                new FieldInfo("prn_break"),
                new FieldInfo("prn_areas"),
                new FieldInfo("prn_seats"),
                new FieldInfo("prn_notice"),
                new FieldInfo("prn_cyclefoot"),
                new FieldInfo("prn_lines"),
                new FieldInfo("prn_height"),
                new FieldInfo("prn_hexinit"),
                new FieldInfo("prn_fontjson"),
                new FieldInfo("prn_pagejson"),
                new FieldInfo("prn_gdlines"), 
                new FieldInfo("prn_bitopt"), 
                new FieldInfo("prn_logopos_json"), 
    };

    public PrinterBean() {
        setPrnKey(null);
        // The default bits 0x0100|0x0010|0x0080|0x0008 give 0x0198 (408): enabled, with area,
        // price and party name, and only-ticket off.
        setPrn_Bitopt(PRN_BITOPT_WITHAREA|PRN_BITOPT_WITHPRICE
                         |PRN_BITOPT_ENABLED|PRN_BITOPT_PARTYNAME);
    }

    public PrinterBean(ResultSet rs) throws Exception {
        // JDBC getInt and getBoolean return 0 and false for SQL NULL, so the numeric and boolean
        // fields are never null after a load.
        setPrnKey(rs.getInt("prn_key"));
        setPrimaryKey("prn_key", getPrnKey());
        setPrn_namedesc(rs.getString("prn_namedesc"));
        setPrn_driver(rs.getString("prn_driver"));
        setPrn_hostname(rs.getString("prn_hostname"));
        setPrn_plang(rs.getString("prn_plang"));
        setPrn_break(rs.getString("prn_break"));
        setPrn_areas(rs.getString("prn_areas"));
        setPrn_seats(rs.getString("prn_seats"));
        setNotice(rs.getString("prn_notice"));
        setPrnCyclefoot(rs.getBoolean("prn_cyclefoot"));
        setLines(rs.getInt("prn_lines"));
        setHeight(rs.getInt("prn_height"));
        setPrn_fontjson(rs.getString("prn_fontjson"));
        setPrn_pagejson(rs.getString("prn_pagejson"));
        setPrn_gdlines(rs.getInt("prn_gdlines"));
        setPrn_Hexinit(rs.getString("prn_hexinit"));
        setPrn_Bitopt(rs.getInt("prn_bitopt"));
        setPrn_logopos_json(rs.getString("prn_logopos_json"));
        // Runs after every slot has been set, so it receives the fully loaded row.
        resetDirty(fields);
    }

    public PrinterBean(PrinterBean ob) throws Exception {
        // The key stays null and the loop starts at slot 1, so the copy has the same settings, and
        // insert gives it a fresh key.
        setPrnKey(null);
        for (int icnt = 1; icnt < fields.length; icnt++) 
            fields[icnt].set(ob.fields[icnt].value);
    }

    public void setPrnKey(Integer iv) {
        fields[0].set( iv);
    }

    public Integer getPrnKey() {
        return ((Integer) fields[0].value);
    }

    public void setPrn_namedesc(String iv) {
        fields[1].set( iv);
    }

    public String getPrn_namedesc() {
        return ((String) fields[1].value);
    }

    public void setPrn_driver(String iv) {
        fields[2].set( iv);
    }

    public String getPrn_driver() {
        return ((String) fields[2].value);
    }

    public void setPrn_hostname(String iv) {
        fields[3].set( iv);
    }

    public String getPrn_hostname() {
        return ((String) fields[3].value);
    }

    public void setPrn_plang(String iv) {
        fields[4].set( iv);
    }

    public String getPrn_plang() {
        return ((String) fields[4].value);
    }

    public void setPrn_break(String iv) {
        fields[5].set( iv);
    }

    public String getPrn_break() {
        return ((String) fields[5].value);
    }

    public void setPrn_areas(String iv) {
        fields[6].set( iv);
    }

    public String getPrn_areas() {
        return ((String) fields[6].value);
    }

    public void setPrn_seats(String iv) {
        fields[7].set( iv);
    }

    public String getPrn_seats() {
        return ((String) fields[7].value);
    }

    public void setNotice(String iv) {
        fields[8].set( iv);
    }

    public String getNotice() {
        return ((String) fields[8].value);
    }

    public void setPrnCyclefoot(Boolean iv) {
        fields[9].set( iv);
    }

    public Boolean isPrnCyclefoot() {
        return ((Boolean) fields[9].value);
    }

    public void setLines(Integer iv) {
        fields[10].set( iv);
    }

    public Integer getLines() {
        return ((Integer) fields[10].value);
    }

    public void setHeight(Integer iv) {
        fields[11].set( iv);
    }

    public Integer getHeight() {
        return ((Integer) fields[11].value);
    }

    public void setPrn_Hexinit(String iv) {
        fields[12].set( iv);
    }

    public String getPrn_Hexinit() {
        return ((String) fields[12].value);
    }

    public void setPrn_fontjson(String iv) {
        fields[13].set( iv);
    }

    public String getPrn_fontjson() {
        return ((String) fields[13].value);
    }

    public void setPrn_pagejson(String iv) {
        fields[14].set( iv);
    }

    public String getPrn_pagejson() {
        return ((String) fields[14].value);
    }

    public void setPrn_gdlines(Integer iv) {
        fields[15].set( iv);
    }

    public Integer getPrn_gdlines() {
        return ((Integer) fields[15].value);
    }

    public void setPrn_Bitopt(Integer iv) {
        fields[16].set( iv);
    }

    public Integer getPrn_Bitopt() {
        return ((Integer) fields[16].value);
    }

    public void setPrn_logopos_json(String iv) {
        fields[17].set( iv);
    }

    public String getPrn_logopos_json() {
        return ((String) fields[17].value);
    }

    public boolean hasPrn_Bitopt(int opt) {
        // True when any bit of opt is set: with bitopt 408,
        // hasPrn_Bitopt(PRN_BITOPT_ENABLED|PRN_BITOPT_ONLYTICKET) is true because 408 & 0x81 =
        // 0x80. A null prn_bitopt throws NullPointerException, as it does in the two tests below.
        return (getPrn_Bitopt().intValue() & opt) > 0;
    }
    
    public boolean isPrn_Onlyticket() {
        // With the default 408, 408 & 0x0001 = 0, so a new printer is not only-ticket.
        return (getPrn_Bitopt().intValue() & PRN_BITOPT_ONLYTICKET) > 0;
    }

    public boolean isPrn_Enabled() {
        // With the default 408, 408 & 0x0080 = 128, so a new printer is enabled.
        return (getPrn_Bitopt().intValue() & PRN_BITOPT_ENABLED) > 0;
    }

    public boolean isPrnGd() {
        // Throws NullPointerException when prn_plang is null, as the default constructor leaves
        // it.
        return (getPrn_plang().startsWith("esc_gd"));
    }

    public boolean isPrnPos() {
        // Matches both esc_pos.properties and esc_pos_base.properties.
        return (getPrn_plang().startsWith("esc_pos"));
    }


    public static void createTableHsqldb(Connection dbcon) throws Exception {
        // Column order follows the fields array; prn_hexinit is the only text column limited to
        // 256 characters.
        DbUtils.genericUpdate(dbcon, "create table printer (" + "   prn"
                + "_key integer primary key," + "    prn_namedesc varchar(1024),"
                + "    prn_driver varchar(1024)," + "    prn_hostname varchar(1024),"
                + "    prn_plang varchar(1024)," + "    prn_break varchar(1024),"
                + "    prn_areas varchar(1024)," + "    prn_seats varchar(1024),"
                + "    prn_notice varchar(1024)," + "    prn_cyclefoot boolean,"
                + "    prn_lines integer," + "    prn_height integer,"
                + "    prn_hexinit varchar(256)," + "    prn_fontjson varchar(1024),"
                + "    prn_pagejson varchar(1024),"
                + "    prn_gdlines integer,"+ "    prn_bitopt integer," 
                + "    prn_logopos_json varchar(1024)"
                + " )");
    }

    public boolean insert(Connection dbcon) throws Exception {
        // With no key set, the new key is one more than the current maximum; a key that is already
        // set, as after the ResultSet constructor, is kept.
        if (getPrnKey() == null) {
            int max = DbUtils.genericSelectFirstInt(dbcon,
                    "select max(prn_key) from printer", -1);
            setPrnKey(new Integer(max + 1));
        }
        if (!insert(dbcon, "printer", fields)) return false;
        // Reached only when the base insert reports success; a failed insert returns false before
        // this step.
        setPrimaryKey("prn_key", getPrnKey());
        return true;
    }

    public boolean update(Connection dbcon) throws Exception {
        if (!update(dbcon, "printer", fields)) return false;
        // As with insert, this step is skipped when the base update reports failure.
        setPrimaryKey("prn_key", getPrnKey());
        return true;
    }

    public boolean delete(Connection dbcon) throws Exception {
        return delete(dbcon, "printer", fields);
    }
}
