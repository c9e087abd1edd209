package unnamed;

/** Stand-in for the unchecked exception a resumed suspend step may raise. */
public class SuspendException extends RuntimeException {
}
