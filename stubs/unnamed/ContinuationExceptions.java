package unnamed;

/** Stand-in for the AndroidX concurrent-futures class used as the completer's default tag. */
public final class ContinuationExceptions {
    private ContinuationExceptions() {
    }
}
