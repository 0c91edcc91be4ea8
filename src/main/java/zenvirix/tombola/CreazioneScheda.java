/*
 * Collects the fifteen numbers of one card and places them on its 3x9 grid. addNumero must be
 * called fifteen times before posizionaElementi, which reads indexes 0 to 14. The first nine go
 * three per row. The last six go two per row and are reshuffled until none lands on a taken cell,
 * and GenerationError is thrown when the attempts run out. The column of each value comes from
 * getColonna.
 */
package zenvirix.tombola;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

class CreazioneScheda {
	private Scheda scheda;
	private static final int MAX_TENTATIVI = 1000;
	private ArrayList<Integer> numeri;
	
	/**
	 * Slots still to fill; the comparator reads it so that emptier cards are served first.
	 */
	int elementiLiberi = 15;
	
	public CreazioneScheda() {
		numeri = new ArrayList<Integer>(15);
		scheda = new Scheda();
	}
	
	Scheda getScheda(){
		return scheda;
	}
	
	void addNumero(Integer numero){
		numeri.add(numero);
		elementiLiberi--;
	}

    /**
     * Posiziona elementi.
     *
     * @throws GenerationError the generation error
     */
	void posizionaElementi() throws GenerationError{
		// Both are views on numeri, so the shuffles below reorder numeri itself and
		// getValoriInseriti shows the shuffled order.
		List<Integer> primi = numeri.subList(0, 9);
		List<Integer> ultimi = numeri.subList(9, 15);
		posizionaPrimiNumeri(primi);
		posizionaUltimiNumeri(ultimi);
	}
	
	private void posizionaPrimiNumeri(List<Integer> primi) {
		Collections.shuffle(primi);
		for (int row = 0; row < 3; row++) {
			for(int i=row*3; i<row*3+3; i++){
				int value = primi.get(i);
				int col = getColonna(value);
				scheda.setNumero(row, col, value);
			}
		}
	}
	
	String getValoriInseriti(){
		String valori = "";
		for (Iterator iterator = numeri.iterator(); iterator.hasNext();) {
			Integer n = (Integer) iterator.next();
			valori = valori.concat(n + " ");
		}
		return valori;
	}
	
	private void posizionaUltimiNumeri(List<Integer> ultimi) throws GenerationError{
		Collections.shuffle(ultimi);
		int[] row = scheda.getRiga(0);
		int[] row2 = scheda.getRiga(1);
		int[] row3 = scheda.getRiga(2);
		int tentativi = 0;
		do{
			if(isValid(row, ultimi.get(0), ultimi.get(1)) &&
					isValid(row2, ultimi.get(2), ultimi.get(3)) &&
					isValid(row3, ultimi.get(4), ultimi.get(5))){
				

				scheda.setNumero(0, getColonna(ultimi.get(0)), ultimi.get(0));
				scheda.setNumero(0, getColonna(ultimi.get(1)), ultimi.get(1));
				
				scheda.setNumero(1, getColonna(ultimi.get(2)), ultimi.get(2));
				scheda.setNumero(1, getColonna(ultimi.get(3)), ultimi.get(3));

				scheda.setNumero(2, getColonna(ultimi.get(4)), ultimi.get(4));
				scheda.setNumero(2, getColonna(ultimi.get(5)), ultimi.get(5));
				
				return;
			}
			Collections.shuffle(ultimi);
		}while(++tentativi <= MAX_TENTATIVI);
		throw new GenerationError("Non Ã¨ possibile posizionare gli elementi");
	}

	private boolean isValid(int[] row, int value, int value2) {
		int col = getColonna(value);
		int col2 = getColonna(value2);
		
		if(row[col]!=0 || row[col2]!=0){
			return false;
		}
		return true;
	}
	
	/**
	 * Gets the colonna.
	 *
	 * @param value the value
	 * @return the colonna
	 */
	public static int getColonna(final int value){
		// Ninety joins the 80s column: 7 gives 0, 45 gives 4, and 90 gives 8 rather than 9.
		if(value ==90 ) return 8;
		return value / 10;
	}
}
