package unnamed;

import androidx.work.Data;
import androidx.work.OutOfQuotaPolicy;

import java.util.UUID;

/** Stand-in for WorkManager's WorkSpec. */
public final class WorkSpecification {
    public final UUID id;
    /**
     * Holds the class itself; WorkManager's WorkSpec holds its name as a string.
     */
    public final Class<? extends WorkerBase> workerClass;
    public Data input = Data.EMPTY;
    public boolean expedited;
    public OutOfQuotaPolicy outOfQuotaPolicy;

    public WorkSpecification(UUID id, Class<? extends WorkerBase> workerClass) {
        this.id = id;
        this.workerClass = workerClass;
    }
}
