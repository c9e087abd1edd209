package unnamed;

/** Stand-in for the lost precondition helper (message first, then the condition). */
public final class Checks {
    private Checks() {
    }

    public static void checkState(String msg, boolean ok) {
        if (!ok) {
            throw new IllegalStateException(msg);
        }
    }

    public static void checkArgument(String msg, boolean ok) {
        require(msg, ok);
    }

    public static void require(String msg, boolean ok) {
        if (!ok) {
            throw new IllegalArgumentException(msg);
        }
    }
}
