package zenvirix.util;

/**
 * Error with a numeric code; the message is shown to the user as it is, through I18n.
 */
public class ZenvirixException extends Exception {

    private final int code;

    public ZenvirixException(int code, String message) {
        // The message goes to Exception unchanged; the code is kept beside it.
        super(message);
        this.code = code;
    }
}
