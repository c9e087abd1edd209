package unnamed;

import androidx.work.ExistingWorkPolicy;

import java.util.List;

/** Stand-in for WorkManager's WorkContinuationImpl (unique work). */
public final class UniqueWorkContinuation {
    private final WorkScheduler scheduler;
    private final String name;
    private final ExistingWorkPolicy existingWorkPolicy;
    private final List<?> requests;

    public UniqueWorkContinuation(WorkScheduler scheduler, String name, ExistingWorkPolicy existingWorkPolicy, List<?> requests) {
        this.scheduler = scheduler;
        this.name = name;
        this.existingWorkPolicy = existingWorkPolicy;
        this.requests = requests;
    }

    /**
     * Returns nothing, unlike WorkManager's enqueue, which returns an Operation.
     */
    public void enqueue() {
        scheduler.enqueueUniqueWork(name, existingWorkPolicy, requests);
    }
}
