package unnamed;

/** Stand-in for WorkManager's OneTimeWorkRequest.Builder. */
public final class OneShotWorkRequestBuilder extends WorkRequestBuilder {
    public OneShotWorkRequestBuilder(Class<? extends WorkerBase> workerClass) {
        super(workerClass);
    }

    @Override
    public OneShotWorkRequest build() {
        // The builder's spec object is passed on as it is; WorkManager's build instead gives the
        // builder a new id and a copied spec after each build.
        return new OneShotWorkRequest(spec);
    }
}
