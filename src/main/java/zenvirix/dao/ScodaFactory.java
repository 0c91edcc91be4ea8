/*
 * Turns ticket numbers and per-area sequences into scannable codes and tracks them in
 * ticket_scoda. scoda_next_sequence picks a sequence for a ticket and area and inserts a row with
 * its creation time. make_ean13_by_tk_sq packs ticket, letter and number into an EAN13 string.
 * scoda_barcode parses a scanned EAN13 or a typed sequence, finds the row with the highest ticket
 * key for it, stamps the consumption or last-scan time, and sends a TYPE_READY_DISH message.
 * BAR_PREFIX and the letter table are shared by encoding and decoding.
 */
package zenvirix.dao;

import zenvirix.msg.Sender;
import zenvirix.util.Helper;

import java.sql.Connection;
import java.util.Date;
import java.util.Random;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.SOLRONO.EAN13;

/**
 * Scoda barcodes: generates the sequence for a ticket and area, builds the
 * EAN13 code and records creation and consumption in the ticket_scoda table.
 */
public final class ScodaFactory {

    private static Logger log=Logger.getLogger(ScodaFactory.class.getName());
    
   /**
    * This is the leading digit of every generated code and the digit reg_bar requires when
    * scanning, so codes printed with another value would no longer be recognised.
    */
   public static int BAR_PREFIX=2; /// not to be changed please
    
   /**
    * A letter is stored in the barcode as its index plus one (1..9), and 0 means no letter. The
    * order of this array therefore fixes the meaning of printed codes.
    */
   public static String[]BARCODE_ALFA_SAFE_PREFIX=
   {"A","C","F","H","L","M","R","S","Z"};
    
   
    /**
     * scoda barcode in format
     * 
     *      1       6      1       4  
     *  +-------+--------+-------+--------+
     *  | pr    | ticket | letter| 0..9999
     *  +-------+--------+-------+--------+
     *  or a progressive: optional letter and 1..4 digits
     */
    private static Pattern reg_bar=null;
    private static Pattern reg_progr=null;
    
    public static String scoda_barcode(String barcode) throws Exception{
        
        log.info("scoda_barcode barcode="+barcode);
        
        //preprocess string with pattern  
        String sequ=null;
        
        Matcher m=null;
        
        // The patterns are compiled on first use, so BAR_PREFIX is read only once. The trailing .*
        // lets the EAN13 check digit follow the twelve parsed digits.
        if( reg_bar==null) reg_bar=Pattern.compile("^"+BAR_PREFIX+"(\\d{6})(\\d)(\\d{4}).*"); // for barcode ean13
        if( reg_progr==null) reg_progr=Pattern.compile("^(\\D?\\d{1,4})"); // for progr
        
        m=reg_bar.matcher(barcode);
        
        // Example: 2, 000123, 3, 0045 plus a check digit gives ticket 000123, letter digit 3 and
        // number 45. parseInt drops the leading zeros and digit 3 selects F, so sequ becomes F45.
        if( m.matches()) {
            
            Integer.parseInt(m.group(1));// ticket
            sequ=Integer.parseInt(m.group(3))+""; // seq
            int prefix=Integer.parseInt(m.group(2));
            
            if( prefix>0){
                sequ=""+BARCODE_ALFA_SAFE_PREFIX[prefix-1]+sequ;
            }
            
        }else{
            // Typed input is upper-cased and must consist entirely of one optional non-digit
            // followed by one to four digits, e.g. a12 becomes A12. Anything else returns the
            // error text.
            m=reg_progr.matcher(barcode.toUpperCase());
            if(m.matches()) {
                sequ=m.group(1);
            }else{
                log.info("ERR: not match "+barcode.toUpperCase());
                return "ERR: not match"; 
            }
        }
        
        String sql=null;
        
        //check scoda sequence in the database
        sql="select * from ticket_scoda where ts_scoda_seq="+DbUtils.quoteSql(sequ)+" order by ts_ticket_key desc";
        
        
        DbSelect db=new DbSelect(sql);
        
        int matching=-1;
        int area_key=0;
        
        long ts_crea=0;
        long ts_cons=0;
        
        // Rows come newest ticket first, and only the first row is read, so a sequence given again
        // after the counter wraps finds the current ticket.
        try {
            if(db.rs.next()) {
            
                matching=db.rs.getInt("ts_ticket_key");
                area_key=db.rs.getInt("ts_scoda_area"); 
            
                db.rs.getTimestamp("ts_crea_ts");
                if( !db.rs.wasNull())
                    ts_crea=db.rs.getTimestamp("ts_crea_ts").getTime();
            
                db.rs.getTimestamp("ts_cons_ts");
                if( !db.rs.wasNull())
                    ts_cons=db.rs.getTimestamp("ts_cons_ts").getTime();
            
            }
        } finally {
            db.close();
        }
        
        // A sequence with no row gives the same error text as an unparseable code.
        if( matching==-1 ){
            return "ERR: not match";
        }
        
        Connection dbu=DbUtils.getConnection();
        
        //set scoda
        int rowaffecu=0;
        
        // A row whose ts_last_ts is already set has been scanned before, so only the last-scan
        // time moves and the first consumption time is kept.
        rowaffecu=DbUtils.genericUpdate(dbu,
                String.format("update ticket_scoda set ts_last_ts=now() where ts_ticket_key=%d and ts_scoda_seq=%s and ts_last_ts is not null",
                matching,
                DbUtils.quoteSql(sequ)));
        
        // Zero rows updated means a first scan. Consumption and last-scan are both stamped now,
        // and ts_cons is set locally to match so the elapsed time below uses it.
        if( rowaffecu<=0){
            rowaffecu=DbUtils.genericUpdate(dbu,
                    String.format("update ticket_scoda set ts_cons_ts=now(),ts_last_ts=now() where ts_ticket_key=%d and ts_scoda_seq=%s",
                    matching,
                    DbUtils.quoteSql(sequ)));
            log.fine("rows="+rowaffecu);
            ts_cons=new Date().getTime();
        }
        
        String mess = "READY: "+matching+" "+sequ;
        String timemess="";
        
        // notify listeners with area description and elapsed time
        AreaBean ab=AreaCache.singleton().areaData(area_key);
        // Listeners are notified only when the area is known. The returned text never carries the
        // area or the time, only the ticket and sequence.
        if( ab!=null ){
            String area_desc=ab.getAreaDesc();
            mess += " "+area_desc;

            // Elapsed whole seconds from creation to consumption are shown as minutes:seconds
            // without zero padding: 125000 ms gives 125 s and the text 2:5 min. A null creation
            // time leaves ts_crea at 0.
            long timesec=(ts_cons-ts_crea)/1000;
            timemess=timesec/60+":"+timesec%60+" min.";
            mess += " "+timemess;
            fireListeners(mess);        
            
        }
        
        DbUtils.closeConnection(null,null,dbu);
        return "READY: "+matching+" "+sequ;
    }

    /**
     * return next sequence relatively to the area and tick
     * @param tick ticket key
     * @param ab area
     * @return sequence as a string
     * @throws Exception
     */
    
    Integer tic_seq=null;
    /**
     * These instance fields keep the letter and number of a SEQ_TICSEQ sequence once chosen. Later
     * calls on the same ScodaFactory object reuse them whatever ticket and area are passed.
     */
    String tic_prefix=null;
    
    public String scoda_next_sequence(int tick,AreaBean ab) throws Exception{

        
        // When the printer.sequence.useprefix property is set, the letter is drawn at random from
        // the safe set. Otherwise the area's own prefix is used, with null turned into empty.
        boolean useprefix=Helper.singleton().zenvirixCfg.isRegProperty("printer.sequence.useprefix");
        
        int seqType=ab.getRSequence();
        String prefix=null;
        
        String sequ_result=null;
        
        if(seqType==AreaBean.SEQ_AREASEQ){
            
            prefix="";
            if( useprefix ){
                prefix=get_random_prefix();
            }else{
                prefix=DbUtils.nvl(ab.getArea_prefix_seq(),"");
            }
            
            AreaFactory af=new AreaFactory();
            Integer seq=af.getNextSequence(ab,ab.getArea_Maxseq());
            
            sequ_result=prefix+seq;
            
        }else if(seqType==AreaBean.SEQ_TICKEY){
            
            prefix="";
            if( useprefix ){
                prefix=get_random_prefix();
            }else{
                prefix=DbUtils.nvl(ab.getArea_prefix_seq(),"");
            }
            
            AreaFactory af=new AreaFactory();
            Integer seq=af.getNextSequence(ab,ab.getArea_Maxseq());
            
            sequ_result=prefix+seq;
            
        }else if(seqType==AreaBean.SEQ_TICSEQ){
            
            // In this branch, without useprefix no area prefix is applied, unlike the two cases
            // above.
            prefix="";
            if( useprefix ){

                if(tic_prefix==null){
                    tic_prefix=get_random_prefix();
                }
                
                prefix=tic_prefix;
            }
            
            if( tic_seq==null ){
                AreaFactory af=new AreaFactory();
                tic_seq=af.getNextSequence(ab,ab.getArea_Maxseq());
            }
            
            
            
            sequ_result=prefix+tic_seq;
            
        }else{
            
            return null;
            
        }
        
        
        // now write the database
        Connection dbu=DbUtils.getConnection();
        // Each call inserts a new row with the creation time, even when SEQ_TICSEQ reuses the
        // cached sequence, so scoda_barcode may later find several rows for one sequence.
        int rowaffecu=DbUtils.genericUpdate(dbu,
                String.format("insert into ticket_scoda(ts_ticket_key,ts_scoda_area,ts_scoda_seq,ts_crea_ts) values(%d,%s,%s,now())",
                tick,
                ab.getAreaKey(),
                DbUtils.quoteSql(sequ_result)));
        log.fine("rows="+rowaffecu);
        DbUtils.closeConnection(null,null,dbu);
        
        return sequ_result;
    }

    private static String get_random_prefix(){
        // random letter from the safe prefix set
        Random r=new Random();
        return BARCODE_ALFA_SAFE_PREFIX[r.nextInt(BARCODE_ALFA_SAFE_PREFIX.length)];
    }

    
    /**
     * Inverse of the letter table: returns the 1-based index of the letter, ignoring case. Null,
     * empty, or a letter outside the table all give 0, the same as no letter.
     */
    private static int scoda_prefix_to_digit(String prefix){

        if(prefix==null || prefix.equals("")) 
            return 0;
        else{
            // reverse 
            for(int i=0;i<BARCODE_ALFA_SAFE_PREFIX.length;i++){
                if( BARCODE_ALFA_SAFE_PREFIX[i].equalsIgnoreCase(prefix)){
                    return i+1;
                }
            }
            
            return 0;
            
        }    
    }
    
    /**
     * generate ean13 by tk / sq
     * @param tk
     * @param sq
     * @return ean13 code or null on failure
     */
    static Pattern reg_subsq=null;
    public static String make_ean13_by_tk_sq(String tk,String sq){
        try{
        
            // Matches a case-insensitive optional letter followed by digits. A sequence that does
            // not match leaves both letter and number at 0.
            if(reg_subsq==null) reg_subsq=Pattern.compile("(?i)([a-z]?)(\\d+)");
            
            int tk_int=Integer.parseInt(tk);
            
            // split sq into optional letter and number
            int seq=0;
            int letter_seq=0;
            
            if( sq!=null ){
                Matcher sq_matcher=reg_subsq.matcher(sq);
                if( sq_matcher.matches()){
                    letter_seq=scoda_prefix_to_digit(sq_matcher.group(1));
                    seq=Integer.parseInt(sq_matcher.group(2));
                }
            }
            
            
            
            // Builds twelve digits: BAR_PREFIX, the ticket padded to six, the letter digit, and
            // the number padded to four. For example, tk 123 and sq F45 give 200012330045, then
            // the check digit is appended. Padding never truncates, so a ticket over 999999 or a
            // number over 9999 lengthens the code.
            String prebarcode=String.format(""+BAR_PREFIX+"%06d%d%04d", tk_int,letter_seq,seq);
            
            return prebarcode+EAN13.calculateKey(prebarcode);
        }catch( Exception ex){
            log.warning("make_ean13_by_tk_sq tk="+tk+" sq="+sq+" failure="+ex);
        }
        return null;
    }
    
    
    /**
     * table creation script hsqldb
     * 
     * @param db
     * @throws Exception
     */
    public static void createTableHsqldb(Connection db) throws Exception {
        DbUtils.genericUpdate(db, //
                "create cached table ticket_scoda ("+ // 
                        "   ts_ticket_key integer not null," +
                        "    ts_scoda_seq varchar(1024)," +
                        "    ts_scoda_area integer,"+ // area given
                        "    ts_crea_ts timestamp,"+ // date created
                        "    ts_cons_ts timestamp,"+ // date consegnato
                        "    ts_last_ts timestamp"+ // last scan
                        
                        " )");

    }
    

    /**
     * reset all scoda barcodes, deleting every row of ticket_scoda
     * @throws Exception
     */
    public static void resetAllBarcodes() throws Exception{
        
        Connection db = DbUtils.getConnection();
        int rowaffecu=0;
        
        try{
            // Removes every row; the reset message is sent only if the delete did not throw.
            rowaffecu = DbUtils.genericUpdate(db,"delete from ticket_scoda");
            log.info(""+rowaffecu+ " ticket_scoda deleted");
            
            fireListeners("reset");
            
        }catch(Exception ex){
            log.severe("exc="+ex);
            throw ex;
        }finally{
            DbUtils.closeConnection(null,null,db);
        }
        
    }
    
    public static void fireListeners(String msg) throws Exception{
        Helper.singleton().sender.sendMessage(Sender.TYPE_READY_DISH,msg);
    }
    
}
