package unnamed;

import java.util.List;

/** Stand-in for WorkManager's WorkContinuationImpl (unique work). */
public final class UniqueWorkContinuation {
    private final WorkScheduler scheduler;
    private final String name;
    private final int existingWorkPolicy;
    private final List<?> requests;

    /** @param existingWorkPolicy ordinal + 1: 1 REPLACE, 2 KEEP. */
    public UniqueWorkContinuation(WorkScheduler scheduler, String name, int existingWorkPolicy, List<?> requests, int unused) {
        this.scheduler = scheduler;
        this.name = name;
        this.existingWorkPolicy = existingWorkPolicy;
        this.requests = requests;
    }

    public void enqueue() {
        scheduler.enqueueUniqueWork(name, existingWorkPolicy, requests);
    }
}
