package zenvirix.util;

import java.util.Random;
import java.util.logging.Logger;

/** generate a 4 chars random code, string[XXXX]
 * no : zero O O (cifra zero o, lettera o o)
 * no : uno I (cifra uno, lettera i)
 **/
public final class Code32 {
    private static Logger log = Logger.getLogger(Code32.class.getName());
    private static final char[] a1p =
	"ABCDEFGHJKLMNPQR23456789STUVWXYZ".toCharArray();
    public static final String CODEMATCH =
	"[ABCDEFGHJKLMNPQR][ABCDEFGHJKLMNPQR23456789STUVWXYZ]{3}";
    Random rnd = null;

    public Code32() {
	rnd = new Random();
    }

    public String generate() throws Exception {
	while(true) {
	char[] res = new char[4];
	int a1 = rnd.nextInt(16); // 0 .. 15
	res[0] = a1p[a1];
	log.fine("a1="+a1+" res[0]="+res[0]);
	int n3 = rnd.nextInt(32768); // 0 .. 32767 // 15 bit
	log.fine("n3="+n3);
	for(int ii=1; ii<res.length; ii++) {
	    res[ii] = a1p[n3 & 31]; // 5 bit
	    log.fine("n3="+n3+" res[ii]="+res[ii]);
	    n3 >>= 5;
	}
	String s = new String(res);
	// Codes are drawn again until the word lists do not censor them, which needs zenvirixCfg set up
	// in Helper.
	if(! Censorer.isCensorable(s)) return s;
	}
    }

}
