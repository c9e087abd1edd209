package unnamed;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.work.Data;
import androidx.work.WorkerParameters;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for WorkManagerImpl: runs each request's worker at once, built by reflection with a real
 * WorkerParameters, calling startWork() on the main looper. One worker per unique name.
 */
public final class WorkScheduler {
    final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<String, WorkerBase> running = new HashMap<>();
    /** Last outcome per unique name: a WorkResult, or the Throwable the worker failed with. */
    private final Map<String, Object> results = new HashMap<>();

    WorkScheduler(Context context) {
        this.context = context;
    }

    void enqueueUniqueWork(String name, int existingWorkPolicy, List<?> requests) {
        WorkerBase existing;
        synchronized (this) {
            existing = running.get(name);
            if (existing != null && existingWorkPolicy == 2) return;
            running.remove(name);
        }
        if (existing != null) existing.stop();
        for (Object request : requests) {
            start(name, ((OneShotWorkRequest) request).spec);
        }
    }

    public synchronized WorkerBase getRunningWorker(String name) {
        return running.get(name);
    }

    public synchronized Object getLastResult(String name) {
        return results.get(name);
    }

    /** Stops the unfinished worker under this name, if any. */
    public void cancelUniqueWork(String name) {
        WorkerBase worker;
        synchronized (this) {
            worker = running.remove(name);
        }
        if (worker != null) worker.stop();
    }

    private void start(String name, WorkSpecification spec) {
        WorkerParameters params = new WorkerParameters(spec.id, new Data.Builder().putAll(spec.input.values).build(),
                Collections.<String>emptySet(), new WorkerParameters.RuntimeExtras(), 0, 0, Runnable::run,
                null, null, null, null);
        WorkerBase worker;
        try {
            worker = spec.workerClass.getConstructor(Context.class, WorkerParameters.class).newInstance(context, params);
        } catch (ReflectiveOperationException e) {
            record(name, null, e);
            return;
        }
        synchronized (this) {
            running.put(name, worker);
        }
        handler.post(() -> {
            if (worker.isStopped()) return;
            try {
                AsyncResult future = worker.startWork();
                future.addListener(() -> {
                    try {
                        record(name, worker, future.get());
                    } catch (Exception e) {
                        record(name, worker, e.getCause() != null ? e.getCause() : e);
                    }
                }, Runnable::run);
            } catch (RuntimeException e) {
                record(name, worker, e);
            }
        });
    }

    private synchronized void record(String name, WorkerBase worker, Object outcome) {
        if (worker == null || running.get(name) == worker) {
            running.remove(name);
        }
        results.put(name, outcome);
    }
}
