package unnamed;

import android.os.WorkSource;

/** Stand-in for Play services' CurrentLocationRequest; keeps what the fetch reads. */
public final class CurrentLocationSpec {
    private final long maxUpdateAgeMillis;
    private final int priority;
    private final long durationMillis;

    /**
     * This stub ignores granularity, bypass, throttle behaviour, work source and impersonation,
     * all of which Play services' CurrentLocationRequest carries.
     */
    public CurrentLocationSpec(long maxUpdateAgeMillis, int granularity, int priority, long durationMillis,
                               boolean bypass, int throttleBehavior, WorkSource workSource, Object impersonation) {
        this.maxUpdateAgeMillis = maxUpdateAgeMillis;
        this.priority = priority;
        this.durationMillis = durationMillis;
    }

    public long getMaxUpdateAgeMillis() { return maxUpdateAgeMillis; }

    public int getPriority() { return priority; }

    public long getDurationMillis() { return durationMillis; }
}
