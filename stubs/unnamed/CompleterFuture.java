package unnamed;

/** Stand-in for AndroidX CallbackToFutureAdapter.SafeFuture: the future a FutureCompleter completes. */
public class CompleterFuture extends ResultFuture {
    public final FutureCompleter completer;

    public CompleterFuture(FutureCompleter completer) {
        this.completer = completer;
    }

    public boolean fail(Throwable t) {
        return setException(t);
    }
}
