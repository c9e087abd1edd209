package unnamed;

/** Stand-in for Play services' CancellationTokenSource. */
public final class CancellationSource {
    public final CancelToken token = new CancelToken();

    public void cancel() {
        token.signal.cancel();
    }
}
