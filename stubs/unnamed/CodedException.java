package unnamed;

/** Stand-in for the library's exception that carries a numeric error code. */
public class CodedException extends Exception {
    public final int code;

    public CodedException(int code) {
        super("Error code " + code);
        this.code = code;
    }
}
