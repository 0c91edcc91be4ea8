/*
 * Converts a card grid to and from Base64 text holding its fifteen numbers, read row by row and
 * left to right, one byte each.
 */
package zenvirix.tombola;

import java.io.IOException;

import net.iharder.Base64;

public class TombolaEncorder {

	public static String encode(int[][] matrice) {
		return Base64.encodeBytes(estraiNumeri(matrice));
	}
	public static int[][] decode(String token){
		try{
			int[][] schede = new int[3][9];
			byte[] decoded = Base64.decode(token);
			
			for (int i = 0; i < 15; i++) {
				// Number i goes to row i/5, assuming five per row, and its column is recomputed
				// from its value.
				posiziona(schede,decoded[i], i/5 );
			}
			return schede;
		}catch(IOException ex){
			System.out.println(ex.getMessage());
			ex.printStackTrace();
		}
		return null;
	}
	
	private static byte[] estraiNumeri(int[][] schede) {
		byte[] numeri = new byte[15];
		int index = 0;
		for (int r = 0; r < 3; r++) {
			for (int c = 0; c < 9; c++) {
				if (schede[r][c] != 0) {
					numeri[index]=(byte)schede[r][c];
					index++;
				}
			}
		}
		return numeri;
	}

	private static void posiziona(int[][] matrice, byte value, int row) {
		matrice[row][CreazioneScheda.getColonna(value)]=value;
	}
}
