/*
 * Exposes only input data, id and context from its parameters, while ListenableWorker also gives
 * tags, the run attempt count and a background executor.
 */
package unnamed;

import android.content.Context;

import androidx.work.Data;
import androidx.work.WorkerParameters;

import java.util.UUID;

/** Stand-in for WorkManager's ListenableWorker, run by {@link WorkScheduler}. */
public abstract class WorkerBase {
    private final Context appContext;
    private final WorkerParameters params;
    private volatile boolean stopped;

    public WorkerBase(Context context, WorkerParameters params) {
        this.appContext = context.getApplicationContext();
        this.params = params;
    }

    public abstract AsyncResult startWork();

    public AsyncResult getForegroundInfoAsync() {
        ResultFuture future = new ResultFuture();
        future.setException(new IllegalStateException("Expedited work requires getForegroundInfoAsync()"));
        return future;
    }

    public void onStopped() {
    }

    public final boolean isStopped() {
        return stopped;
    }

    final void stop() {
        stopped = true;
        onStopped();
    }

    public final Data getInputData() {
        return params.getInputData();
    }

    public final UUID getId() {
        return params.getId();
    }

    public final Context getApplicationContext() {
        return appContext;
    }
}
