/*
 * Draws the numbers 1 to 90 without repetition and deals them out to the six cards of a page. The
 * pools are filled once per instance and emptied by removal, so one instance serves one page, and
 * primaAssegnazione must run before secondaAssegnazione.
 */
package zenvirix.tombola;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

class GeneratoreDiNumeri {

	private static final int N_DECINE = 9;

	private ArrayList<Integer>[] valoriPerDecina;

	private Random generatore = new Random();

	public GeneratoreDiNumeri() {
		valoriPerDecina = new ArrayList[N_DECINE];
		ArrayList<Integer> values = new ArrayList<Integer>(91);
		for (int i = 0; i < 91; i++) {
			values.add(i);
		}

		// Pool 0 holds 1 to 9 and pool 8 holds 80 to 90, so the nine pools hold 9, seven times 10,
		// and 11 numbers, 90 in all.
		valoriPerDecina[0] = new ArrayList<Integer>(values.subList(1, 10));
		valoriPerDecina[1] = new ArrayList<Integer>(values.subList(10, 20));
		valoriPerDecina[2] = new ArrayList<Integer>(values.subList(20, 30));
		valoriPerDecina[3] = new ArrayList<Integer>(values.subList(30, 40));
		valoriPerDecina[4] = new ArrayList<Integer>(values.subList(40, 50));
		valoriPerDecina[5] = new ArrayList<Integer>(values.subList(50, 60));
		valoriPerDecina[6] = new ArrayList<Integer>(values.subList(60, 70));
		valoriPerDecina[7] = new ArrayList<Integer>(values.subList(70, 80));
		valoriPerDecina[8] = new ArrayList<Integer>(values.subList(80, 91));
	}

	void primaAssegnazione(Pagina pagina) throws GenerationError {
		for (int row = 0; row < Pagina.NUMERO_SCHEDE; row++) {
			for (int decina = 0; decina < N_DECINE; decina++) {
				// Each card gets one number from every tens, 54 in all, leaving pools of 3, seven
				// of 4, and 5 for the second pass.
				pagina.schede[row].addNumero(estraiNumeroCasuale(valoriPerDecina[decina]));
			}
		}
	}

	private Integer estraiNumeroCasuale(ArrayList<Integer> decina) {
		// Removing the drawn index keeps every number unique across the page.
		return decina.remove(generatore.nextInt(decina.size()));
	}

	void secondaAssegnazione(Pagina pagina) throws GenerationError {
		for (int decina = 0; decina < N_DECINE; decina++) {
			ArrayList<Integer> tmp = valoriPerDecina[decina];

			List<CreazioneScheda> schede = selezionaSchede(pagina, tmp.size());
			Collections.shuffle(schede);
			for (CreazioneScheda creazioneScheda : schede) {
				creazioneScheda.addNumero(estraiNumeroCasuale(tmp));
			}
		}

	}

	private List<CreazioneScheda> selezionaSchede(Pagina pagina, int length) {
		// preferire le schede con minor numero di elementi validi
		// preferire le schede con massimo numero di elementi nulli

		ArrayList<CreazioneScheda> schede = new ArrayList<CreazioneScheda>();
		for (int i = 0; i < Pagina.NUMERO_SCHEDE; i++) {
			schede.add(pagina.schede[i]);
		}

		Collections.shuffle(schede);
		Collections.sort(schede, new ReverseCreazioneSchedaComparator());
		// Sorting is stable, so the earlier shuffle randomises the order among cards with equal
		// free slots; the first length cards are those with the most free slots.
		List<CreazioneScheda> subList = schede.subList(0, length);
		return subList;
	}
}
