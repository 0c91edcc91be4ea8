/*
 * Builds a complete page of six cards by dealing numbers and then placing each card's grid,
 * starting over from a fresh page whenever a GenerationError occurs.
 */
package zenvirix.tombola;

import java.util.logging.Level;
import java.util.logging.Logger;

class GeneratoreDiSchede {

	private static final int MAX_ERROR = 15;

	private static final Logger logger = Logger.getLogger(GeneratoreDiSchede.class.getName());

	private GeneratoreDiNumeri numeri;

	private Pagina pagina;

	/**
	 * Counts failures over the instance's lifetime, not per call; the sixteenth failure ends the
	 * retries with an Exception.
	 */
	private int errors = 0;

	/**
	 * Crea schede.
	 *
	 * @return the pagina
	 * @throws Exception the exception
	 */
	Pagina creaSchede() throws Exception {
		numeri = new GeneratoreDiNumeri();
		pagina = new Pagina();
		try {
			numeri.primaAssegnazione(pagina);
			numeri.secondaAssegnazione(pagina);

			for (int i = 0; i < Pagina.NUMERO_SCHEDE; i++) {
				pagina.schede[i].posizionaElementi();
			}
		} catch (GenerationError e) {
			logger.log(Level.SEVERE, e.getMessage());

			if (++errors > MAX_ERROR)
				throw new Exception("Impossbile creare una nuova schada");
			
			// riparte da capo
			return creaSchede();
		}

		return pagina;
	}
}
