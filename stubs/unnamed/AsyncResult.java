/*
 * Declares only get and addListener, unlike Guava's ListenableFuture, which also inherits cancel,
 * isDone and a timed get from Future.
 */
package unnamed;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;

/** Stand-in for Guava's ListenableFuture. */
public interface AsyncResult {
    Object get() throws InterruptedException, ExecutionException;

    void addListener(Runnable listener, Executor executor);
}
