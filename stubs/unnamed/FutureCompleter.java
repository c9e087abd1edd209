package unnamed;

/** Stand-in for AndroidX CallbackToFutureAdapter.Completer. */
public final class FutureCompleter {
    public Object tag;
    public CompleterFuture future;
    /** Cancellation future; resolved when the completer is used. */
    public ResultFuture delegate;

    public boolean complete(Object value) {
        CompleterFuture f = future;
        boolean ok = f != null && f.set(value);
        if (ok && delegate != null) delegate.set(null);
        return ok;
    }
}
