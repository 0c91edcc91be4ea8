/*
 * Converts between an int amount in cents and text with ',' as the decimal separator and optional
 * '.' thousands groups. Negative amounts get a leading minus sign.
 */
package zenvirix.util;

public final class CentInteger {
	public static final char DECIMAL_SEP = ',';
	public static final char GROUP_SET = '.';

	public static String toString(Integer c1, boolean group) {
		if(c1 == null) return "";
		return toString(c1.intValue(), group);
	}

	/**
	 * Example: -123456 with group set gives l=1234. The low group gives "234", then "." is added,
	 * then the high group gives "1", and ",56" is appended, for "-1.234,56".
	 */
	public static String toString(int c0, boolean group) {
		StringBuffer s = new StringBuffer(16);
		boolean neg = c0 < 0;
		if(neg) c0 = - c0;
		long l = c0 / 100;
		while(true) {
		    long ll = l / 1000;
		    String entire;
		    // Only groups with a higher group before them are zero-padded, so 1005 becomes "1.005"
		    // while 5 stays "5".
		    if(ll > 0 && l % 1000 < 10) entire = "00" + (l % 1000);
		    else if(ll > 0 && l % 1000 < 100) entire = "0" + (l % 1000);
		    else entire = "" + (l % 1000);
		    s.insert(0, entire);
		    l = ll;
		    if(l != 0) {
			if(group) s.insert(0, '.');
		    } else break;
		}
		s.append(',');

		int i = c0 % 100;
		if(i < 10) s.append("0" + i); else s.append(i);
		if(neg) s.insert(0, '-');
		return s.toString();
	}

	public static String toString(Integer c1) {
		return toString(c1, true);
	}

	public static int parseInt(String s1) throws Exception {
		// Only the first ',' or '.' splits the text. Fraction digits beyond two are dropped and
		// one digit is padded, so "12,5" gives 1200+50=1250.
		String[] c = s1.trim().split("[,.]", 2);

		// The sign comes only from a leading '-', and the next line strips it along with every
		// other non-digit.
		boolean neg = c[0].startsWith("-");
		c[0] = c[0].replaceAll("\\D", "");
		int i1 = 0;
		if(! "".equals(c[0])) i1 = Integer.parseInt(c[0]) * 100;

		if(c.length > 1) {
			c[1] = c[1].replaceAll("\\D", "") + "00";
			i1 += Integer.parseInt(c[1].substring(0, 2));
		}
		return (neg ? -i1 : i1);
	}
}
