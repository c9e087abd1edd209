package unnamed;

/** Stand-in for WorkManager's OneTimeWorkRequest. */
public final class OneShotWorkRequest {
    /**
     * Only the spec is kept here; WorkManager's request also carries its own UUID id and a tag
     * set.
     */
    public final WorkSpecification spec;

    public OneShotWorkRequest(WorkSpecification spec) {
        this.spec = spec;
    }
}
