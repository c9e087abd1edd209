/*
 * Unlike WorkManager's builder, this one offers no tags, constraints or backoff settings.
 */
package unnamed;

import java.util.UUID;

/** Stand-in for WorkManager's WorkRequest.Builder. */
public abstract class WorkRequestBuilder {
    public WorkSpecification spec;

    protected WorkRequestBuilder(Class<? extends WorkerBase> workerClass) {
        spec = new WorkSpecification(UUID.randomUUID(), workerClass);
    }

    public abstract Object build();
}
