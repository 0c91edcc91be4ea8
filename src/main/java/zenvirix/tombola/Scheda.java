/*
 * Stores one card as a 3x9 grid where 0 marks an empty cell, along with a sorted cache of its
 * nonzero values that is rebuilt lazily after setNumero. valida checks the card's shape, and
 * getEncodedString turns the grid into a token.
 */
package zenvirix.tombola;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;

class Scheda {

	public static final String DELIMITATORE = ";";

	private int[][] matrice;

	private ArrayList<Integer> valori;

	/**
	 * Cleared by setNumero; getValori rebuilds valori only when it is false.
	 */
	private boolean isValoriUpToDate;

	Scheda() {
		init();
	}

	private void init() {
		valori = new ArrayList<Integer>(15);
		matrice = new int[3][9];
		for (int i = 0; i < 3; i++) {
			Arrays.fill(matrice[i],0);
		}
	}

	boolean setNumero(int row, int col, int value) {
		matrice[row][col] = value;
		isValoriUpToDate = false;
		return true;
	}
	
	int getNumero(int row, int col) {
		return matrice[row][col];
	}
	
	private void aggiornaValori(){
		valori.clear();
		for (int i = 0; i < 3; i++)
			for (int j = 0; j < 9; j++)
				if(matrice[i][j] != 0)valori.add(matrice[i][j]);
		
		Collections.sort(valori);
		
		isValoriUpToDate = true;
	}

	/**
	 * Returns the live row array, not a copy, so later setNumero calls show up in it.
	 */
	int[] getRiga(int row) {
		return matrice[row];
	}

	String getValori() {
		if(!isValoriUpToDate)aggiornaValori();
		String stringa = "";
		Iterator<Integer> iterator = valori.iterator();
		while (iterator.hasNext()) {
			Integer v = iterator.next();
			// Each value is followed by the delimiter, so 3, 17 and 90 give "3;17;90;".
			stringa = stringa.concat(v + DELIMITATORE);
		}
		return stringa;
	}

	boolean valida() {
		aggiornaValori();
		// A card must hold 15 numbers, exactly 5 per row and 1 to 3 per column.
		if(valori.size()!=15)return false;

		for (int row=0; row< 3; row++) {
			int count = 0;
			for (int col=0; col<9; col++) {
				if(matrice[row][col] != 0)count++; 
			}
			if(count!=5)return false;
		}
		for (int col = 0; col < 9; col++) {
			int count = 0;
			for (int row = 0; row < 3; row++) {
				if (matrice[row][col] != 0)
					count++;
			}
			if (count <1 || count > 3)
				return false;
		}
		return true;
	}

	String getEncodedString() {
		return TombolaEncorder.encode(matrice);
	}
	
	/**
	 * stampa la scheda
	 */
	void printMatrice() {
		System.out.println("|----------------------|");
		for (int i = 0; i < 3; i++) {
			for (int j = 0; j < 9; j++) {
				
				System.out.print("|"+matrice[i][j]);
			}
			System.out.println();
		}
		 System.out.println("|----------------------|\n\n");
	}
}
