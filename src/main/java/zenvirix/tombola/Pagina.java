/*
 * Holds the six card builders of one page and hands out their finished cards.
 */
package zenvirix.tombola;

import java.util.ArrayList;

class Pagina {
	
	public static final int NUMERO_SCHEDE = 6;
	
	CreazioneScheda[] schede;

	public Pagina() {
		schede = new CreazioneScheda[NUMERO_SCHEDE];
		for (int i = 0; i < NUMERO_SCHEDE; i++) {
			schede[i] = new CreazioneScheda();
		}
	}

	/**
	 * Each call returns a new array holding the cards themselves, so a change to a card shows in
	 * every returned array.
	 */
	public Scheda[] getSchede() {
		Scheda[] createdSchede = new Scheda[NUMERO_SCHEDE];
		for (int i = 0; i < NUMERO_SCHEDE; i++) {
			createdSchede[i] = schede[i].getScheda();
		}
		return createdSchede;
	}

	public ArrayList<Scheda> getSchedeList() {
		ArrayList<Scheda> createdSchede = new ArrayList<Scheda>(NUMERO_SCHEDE);
		for (int i = 0; i < NUMERO_SCHEDE; i++) {
			createdSchede.add(schede[i].getScheda());
		}
		return createdSchede;
	}

	/**
	 * Returns the internal array, not a copy.
	 */
	public CreazioneScheda[] getSchedeDaCreare() {
		return schede;
	}
}
