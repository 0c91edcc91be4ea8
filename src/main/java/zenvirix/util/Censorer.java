/*
 * Finds banned words in a message and masks them with "***", using two newline-separated word
 * lists read from Helper's zenvirixCfg on every call. A "black" list and a "grey" list are used.
 * isCensorable sets the threshold for acting, and censore then replaces matches from the black
 * list first and the grey list second. Both the counting and the replacing turn each list entry
 * into a regex through interPunct, so stretched letters and separators between letters still
 * match.
 */
package zenvirix.util;

import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** parolacce **/
public final class Censorer {
    private static Logger log = Logger.getLogger(Censorer.class.getName());

    public static String censore(String msg) throws Exception {
	// Below the threshold the message comes back untouched, so a single grey word stays visible.
	if(!isCensorable(msg)) return msg;
	return badWordReplace(
	    badWordReplace(msg, Helper.singleton().zenvirixCfg.
		getRegProperty("sms.cupido.words.black")),
	    Helper.singleton().zenvirixCfg.
		getRegProperty("sms.cupido.words.grey"));
    }

    // one black word or two grey words make a message censorable
    public static boolean isCensorable(String msg) throws Exception {
	if(badWordCounter(msg, Helper.singleton().zenvirixCfg.
	getRegProperty("sms.cupido.words.black")) >= 1) return true;
	if(badWordCounter(msg, Helper.singleton().zenvirixCfg.
	getRegProperty("sms.cupido.words.grey")) >= 2) return true;
	return false;
    }

    /**
     * Counts list entries, not occurrences: find() runs once per entry, so "bad bad" adds 1 for
     * the entry "bad". A null list counts 0.
     */
    private static int badWordCounter(String msg, String banList) throws Exception {
	if(banList == null) return 0;
	String[] wl = banList.split("\\n");
	int cnt = 0;
	log.fine("msg="+msg);
	for(String w1 : wl) {
	String w = w1.trim();
	if(!w.equals("")) {
	    String iw = interPunct(w);
	    // Only the start is anchored, so an entry also matches at the beginning of a longer word.
	    final String re = "(^|\\b)(" + iw + ")";
	    Matcher m = Pattern.compile(re, 
	    Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(msg);
	    if(m.find()) {
		log.info("match word=" + w + " re=" + re + " msg=" + msg);
		cnt++;
	    }
	}
	}
	log.fine("cnt="+cnt);
	return cnt;
    }

    private static String badWordReplace(String msg, String banList) throws Exception {
	if(banList == null) return msg;
	String[] wl = banList.split("\\n");
	int cnt = 0;
	for(String w1 : wl) {
	String w = w1.trim();
	if(!w.equals("")) {
	    String iw = interPunct(w);
	    final String re = "(^|\\b)(" + iw + ")";
	    Matcher m = Pattern.compile(re,
	    	Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(msg);
	    // The whole match is replaced, including repeated letters and separators, so "b-a-a-d" for
	    // the entry "bad" becomes "***".
	    msg = m.replaceAll("***");
	}
	}
	log.fine("ok msg="+msg);
	return msg;
    }

    // each letter may repeat and may be followed by non-word chars
    private static String interPunct(String w) {
	// Example: "ab" gives "a+\W*b+". Each letter gets "+", and a "\W*" is put before the next
	// character. Non-letters are appended unescaped and get no separator after them.
	char[] ca = w.toCharArray();
	StringBuffer s = new StringBuffer();
	String punctSep = null;
	for(char c : ca) {
	    if(punctSep != null) {
		s.append(punctSep);
		punctSep = null;
	    }
	    s.append(c);
	    if(Character.isLetter(c)) {
		s.append("+"); // one or more
		punctSep = "\\W*";
	    }
	}
	return s.toString();
    }
}
