package unnamed;

import java.util.Collections;
import java.util.UUID;

/** Stand-in for WorkManager's WorkSpec. */
public final class WorkSpecification {
    public final UUID id;
    public final Class<? extends WorkerBase> workerClass;
    public WorkData input = new WorkData(Collections.<String, Object>emptyMap());
    public boolean expedited;
    public int outOfQuotaPolicy;

    public WorkSpecification(UUID id, Class<? extends WorkerBase> workerClass) {
        this.id = id;
        this.workerClass = workerClass;
    }
}
