package unnamed;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

/** Stand-in for Play services' TaskExecutors.MAIN_THREAD: runs each command on the main looper. */
public final class MainThreadExecutors {
    public static final Executor main = command -> new Handler(Looper.getMainLooper()).post(command);

    private MainThreadExecutors() {
    }
}
