/*
 * Checked exception raised when card numbers cannot be placed on the grid.
 */
package zenvirix.tombola;

public class GenerationError extends Exception {
	public GenerationError(String message) {
        super(message);
    }

}
