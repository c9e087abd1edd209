package unnamed;

/** Stand-in for WorkManager's Result.Failure. */
public final class WorkFailure extends WorkResult {
}
