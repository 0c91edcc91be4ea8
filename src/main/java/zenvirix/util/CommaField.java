/*
 * Holds a set of Integers built from a string of numbers separated by anything that is not a
 * digit, and renders the set back as comma-separated text. With inPlace false, add and sub work on
 * a copy and leave this object unchanged.
 */
package zenvirix.util;

import java.util.HashSet;

/** For now it is a set of Integers **/
public final class CommaField {
    public HashSet<Integer> ilist;

    public CommaField(String bins) {
	ilist = new HashSet<Integer>();
	if(bins == null || bins.equals("")) return;
	// Example: "3, 7;3" gives {3,7}. A leading separator yields an empty first token, which is
	// skipped, and a minus sign is dropped, so "-5" gives 5.
	for(String a : bins.split("\\D+")) {
	    if(a != null && !a.equals(""))
	    ilist.add(new Integer(a));
	}
    }

    /** clone **/
    public CommaField(CommaField p) {
	// A shallow copy is enough because Integer values are immutable.
	ilist = (HashSet) p.ilist.clone();
    }

    public CommaField() {
	ilist = new HashSet<Integer>();
    }

    public boolean contains(Integer i) {
	return ilist.contains(i);
    }

    public CommaField add(Integer i, boolean inPlace) {
	if(! inPlace) {
	    return new CommaField(this).add(i, true);
	}
	ilist.add(i);
	return this;
    }

    public CommaField sub(Integer i, boolean inPlace) {
	if(! inPlace) {
	    return new CommaField(this).sub(i, true);
	}
	ilist.remove(i);
	return this;
    }

    public String getCsv() {
	StringBuffer s = new StringBuffer();
	// The order follows HashSet iteration, not the order in which values were added.
	for(Integer i : ilist) {
	    if(s.length() > 0) s.append(',');
	    s.append(i);
	}
	return s.toString();
    }

    public Integer[] getIntegerList() {
	Integer[] a = new Integer[ilist.size()];
	ilist.toArray(a);
	return a;
    }

}
