package unnamed;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/** Stand-in for Guava's ListenableFuture. */
public interface AsyncResult {
    Object get() throws InterruptedException, ExecutionException;

    Object get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException;

    boolean isDone();

    void addListener(Runnable listener, Executor executor);
}
