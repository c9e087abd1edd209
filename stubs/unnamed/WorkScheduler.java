package unnamed;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.work.ExistingWorkPolicy;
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

    WorkScheduler(Context context) {
        this.context = context;
    }

    void enqueueUniqueWork(String name, ExistingWorkPolicy existingWorkPolicy, List<?> requests) {
        WorkerBase existing;
        synchronized (this) {
            existing = running.get(name);
            // Every other policy stops the old worker and starts anew, so APPEND is not chained
            // after it as in WorkManager.
            if (existing != null && existingWorkPolicy == ExistingWorkPolicy.KEEP) return;
            running.remove(name);
        }
        if (existing != null) existing.stop();
        for (Object request : requests) {
            start(name, ((OneShotWorkRequest) request).spec);
        }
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
        WorkerParameters params = new WorkerParameters(spec.id, spec.input,
                Collections.<String>emptySet(), new WorkerParameters.RuntimeExtras(), 0, 0, Runnable::run,
                null, null, null, null);
        WorkerBase worker;
        try {
            worker = spec.workerClass.getConstructor(Context.class, WorkerParameters.class).newInstance(context, params);
        } catch (ReflectiveOperationException e) {
            // The work is dropped silently, where WorkManager would mark it failed.
            return;
        }
        synchronized (this) {
            running.put(name, worker);
        }
        handler.post(() -> {
            if (worker.isStopped()) return;
            try {
                // Any result only frees the name; no retry is scheduled.
                worker.startWork().addListener(() -> finished(name, worker), Runnable::run);
            } catch (RuntimeException e) {
                finished(name, worker);
            }
        });
    }

    private synchronized void finished(String name, WorkerBase worker) {
        running.remove(name, worker);
    }
}
