/*
 * Orders cards by free slots, most first: a card with 3 free sorts before one with 1, and equal
 * counts compare as 0.
 */
package zenvirix.tombola;

import java.util.Comparator;

class ReverseCreazioneSchedaComparator implements Comparator<CreazioneScheda> {

	@Override
	public int compare(CreazioneScheda cs1, CreazioneScheda cs2) {
		Integer s1 = cs1.elementiLiberi;
		Integer s2 = cs2.elementiLiberi;
		if (s1.equals(s2))
			return 0; // Neither val is less than the other
		else if (cs1.elementiLiberi > cs2.elementiLiberi) {
			return -1;
		} else
			return 1;
	}
}
