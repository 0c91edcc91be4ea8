/*
 * Holds one row of the logo table, with the image kept as Base64 text in logo_data, and writes it
 * back with literal SQL. Image bytes enter through setLogo_ByInputStream, which setLogo_ByFilename
 * also uses; it encodes the bytes and drops any decoded copy. getLogo_Image decodes the text once
 * and caches both the raw bytes and the BufferedImage, and getLogo_Bytes relies on that cache.
 * insert, update and delete each broadcast a logo-table change through LogoFactoryCache after
 * running their statement.
 */
package zenvirix.dao;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.logging.Logger;

import javax.imageio.ImageIO;

import net.iharder.Base64;

public final class LogoBean {
    private static Logger log = Logger.getLogger(LogoBean.class
            .getName());

    Integer logo_key;
    String logo_name;
    String logo_data;

    // byte dell'immagine decodificati
    byte[] bbuf=null;
    // immagine grafica
    BufferedImage bimage=null;

    // Bean isolato: non estende DaoBaseBean

    public LogoBean() {
        setLogo_Key(null);
    }

    public LogoBean(ResultSet rs) throws Exception {
        // rs.getInt gives 0 for a SQL NULL key, so such a row gets key 0 rather than null.
        setLogo_Key( rs.getInt("logo_key") );
        setLogo_Name( rs.getString("logo_name") );
        setLogo_Data( rs.getString("logo_data") );
    }

    public void setLogo_Key(Integer iv) {
        logo_key = iv;
    }

    public Integer getLogo_Key() {
        return (logo_key);
    }

    public void setLogo_Name(String iv) {
        logo_name = iv;
    }

    public String getLogo_Name() {
        return (logo_name);
    }

    public void setLogo_Data(String iv) {
        logo_data = iv;
    }

    public String getLogo_Data() {
        return (logo_data);
    }

    public void setLogo_ByFilename(String path) throws Exception {
        try (FileInputStream fin = new FileInputStream(path)) {
            setLogo_ByInputStream(fin);
        }
    }

    // dimensione massima 107000 byte
    public void setLogo_ByInputStream(InputStream fin) throws Exception {
        // Reads until the stream ends or 107000 bytes are in, however many chunks the stream
        // delivers them in.
        byte[] buffer = new byte[107000];
        int icnt = fin.readNBytes(buffer, 0, buffer.length);
        // A stream that fills the whole buffer may hold more, so exactly 107000 bytes is refused,
        // and so is an empty stream; the largest accepted image is 106999 bytes. For example, a
        // 50000-byte file gives icnt 50000 and a 50000-byte array below.
        if (icnt == 0  ||  icnt>=buffer.length)  
            throw new Exception("File too big (max "+buffer.length + " bytes)");
        byte[] data = new byte[icnt];
        System.arraycopy(buffer,0,data,0,icnt);
        log.info("write img data.length="+data.length);
        setLogo_Data(Base64.encodeBytes(data));
        // Clearing both caches makes the next getLogo_Image decode the new data instead of
        // returning the previous picture.
        bimage = null;
        bbuf = null;
    }


    public BufferedImage getLogo_Image() throws Exception {
        // On a cache hit, bbuf was already filled by the same call that set bimage.
        if (bimage != null) {
            log.info("cache ok "+getLogo_Name());
            return bimage; 
        }
        byte[] data = getLogo_Data().getBytes();
        log.info("read img data.length="+data.length);
        bbuf = Base64.decode(data);
        // ImageIO.read yields null for bytes it cannot parse; bimage then stays null, so every
        // later call decodes again, while bbuf still holds the decoded bytes.
        bimage = ImageIO.read(new ByteArrayInputStream(bbuf));
        return bimage; 
    }

    public byte[] getLogo_Bytes() throws Exception {
        // Called only for its side effect of filling bbuf.
        getLogo_Image();
        return bbuf;
    }

    public static void createTableHsqldb(Connection dbcon) throws Exception {
        DbUtils.genericUpdate(dbcon,
            "create cached table logo (" +
            "   logo_key integer primary key," +
            "    logo_name varchar(1024)," +
            "    logo_data longvarchar" +
            " )");
    }

    public boolean insert(Connection dbcon) throws Exception {
        if (getLogo_Key() == null) {
            // max() of an empty table is NULL, read as 0, so the first key is 1.
            int max = DbUtils.genericSelectFirstInt(dbcon,
                    "select max(logo_key) from logo", -1);
            // The key is computed only when none was set; an explicit key is inserted as it is.
            setLogo_Key(new Integer(max + 1));
        }
        // Values are embedded in the SQL text: the name and the data pass through
        // DbUtils.quoteSql, while the key is formatted with %d.
        String sql = String.format(
            "insert into logo(logo_key,logo_name,logo_data)" +
                " values(%d,%s,%s)",
                getLogo_Key(),  
                DbUtils.quoteSql(getLogo_Name()),
                DbUtils.quoteSql(getLogo_Data()));
        int icnt = DbUtils.genericUpdate(dbcon, sql);
        log.fine("rows=" + icnt);
        // Sent whatever the row count, so every insert call triggers a cache clear.
        LogoFactoryCache.singleton().fireListeners();
        return (icnt > 0);
    }

    public boolean update(Connection dbcon) throws Exception {
        String sql = String.format(
            "update logo set logo_name=%s,logo_data=%s where logo_key=%d",
                DbUtils.quoteSql(getLogo_Name()), 
                DbUtils.quoteSql(getLogo_Data()), 
                getLogo_Key());
        int icnt = DbUtils.genericUpdate(dbcon, sql);
        log.fine("rows=" + icnt);
        // As in insert, the change message goes out even when no row matched the key.
        LogoFactoryCache.singleton().fireListeners();
        return (icnt > 0);
    }

    public boolean delete(Connection dbcon) throws Exception {
        String sql = String.format(
            "delete from logo where logo_key=%d", getLogo_Key()); 
        log.fine("sql="+sql);
        int icnt = DbUtils.genericUpdate(dbcon, sql);
        log.fine("rows=" + icnt);
        LogoFactoryCache.singleton().fireListeners();
        return (icnt > 0);
    }
}
