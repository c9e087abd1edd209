package unnamed;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

/** Stand-in for Play services' TaskImpl. Only the first completion counts. */
public class LocationTaskImpl extends LocationTask {
    private final List<Runnable> pending = new ArrayList<>();
    private boolean complete;
    private Object result;
    private Exception exception;

    public static LocationTaskImpl forResult(Object result) {
        LocationTaskImpl task = new LocationTaskImpl();
        task.setResult(result);
        return task;
    }

    public static LocationTaskImpl forException(Exception e) {
        LocationTaskImpl task = new LocationTaskImpl();
        task.setException(e);
        return task;
    }

    @Override
    public LocationTask addSuccessListener(Executor executor, SuccessListener listener) {
        return whenComplete(() -> {
            if (exception == null) executor.execute(() -> listener.onSuccess(result));
        });
    }

    @Override
    public LocationTask addFailureListener(Executor executor, kl4 listener) {
        return whenComplete(() -> {
            if (exception != null) executor.execute(() -> listener.onFailure(exception));
        });
    }

    @Override
    public void setResult(Object result) {
        complete(result, null);
    }

    @Override
    public void setException(Exception e) {
        complete(null, e);
    }

    private LocationTask whenComplete(Runnable r) {
        synchronized (this) {
            if (!complete) {
                pending.add(r);
                return this;
            }
        }
        r.run();
        return this;
    }

    private void complete(Object value, Exception e) {
        List<Runnable> run;
        synchronized (this) {
            if (complete) return;
            complete = true;
            result = value;
            exception = e;
            run = new ArrayList<>(pending);
            pending.clear();
        }
        for (Runnable r : run) r.run();
    }
}
