package unnamed;

import android.content.Context;

/** Stand-in for WorkManager.getInstance(Context). */
public final class WorkSchedulerProvider {
    private static WorkScheduler instance;

    private WorkSchedulerProvider() {
    }

    public static synchronized WorkScheduler getInstance(Context context) {
        // Unlike WorkManager's single instance, a new application context replaces it.
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new WorkScheduler(context.getApplicationContext());
        }
        return instance;
    }
}
