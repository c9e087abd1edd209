package unnamed;

import android.os.CancellationSignal;

/** Stand-in for Play services' CancellationToken; wraps the framework CancellationSignal. */
public final class CancelToken {
    public final CancellationSignal signal = new CancellationSignal();
}
