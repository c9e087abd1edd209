package unnamed;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;

/** Stand-in for AndroidX's ResolvableFuture: a future set once from outside. */
public class ResultFuture implements AsyncResult {
    private final CountDownLatch done = new CountDownLatch(1);
    private final List<Runnable> listeners = new ArrayList<>();
    private Object value;
    private Throwable failure;

    public boolean set(Object v) {
        return resolve(v, null);
    }

    /**
     * A null throwable resolves this future successfully with a null value, whereas AndroidX's
     * ResolvableFuture rejects a null throwable with a NullPointerException.
     */
    public boolean setException(Throwable t) {
        return resolve(null, t);
    }

    private boolean resolve(Object v, Throwable t) {
        List<Runnable> run;
        synchronized (this) {
            if (done.getCount() == 0) return false;
            value = v;
            failure = t;
            done.countDown();
            run = new ArrayList<>(listeners);
            listeners.clear();
        }
        for (Runnable r : run) r.run();
        return true;
    }

    @Override
    public Object get() throws InterruptedException, ExecutionException {
        done.await();
        return result();
    }

    private synchronized Object result() throws ExecutionException {
        if (failure != null) throw new ExecutionException(failure);
        return value;
    }

    @Override
    public void addListener(Runnable listener, Executor executor) {
        Runnable r = () -> executor.execute(listener);
        synchronized (this) {
            if (done.getCount() != 0) {
                listeners.add(r);
                return;
            }
        }
        r.run();
    }
}
