package unnamed;

import android.os.WorkSource;

/** Stand-in for Play services' CurrentLocationRequest. */
public final class CurrentLocationSpec {
    private final long maxUpdateAgeMillis;
    private final int granularity;
    private final int priority;
    private final long durationMillis;
    private final boolean bypass;
    private final int throttleBehavior;
    private final WorkSource workSource;
    private final Object impersonation;

    public CurrentLocationSpec(long maxUpdateAgeMillis, int granularity, int priority, long durationMillis,
                               boolean bypass, int throttleBehavior, WorkSource workSource, Object impersonation) {
        this.maxUpdateAgeMillis = maxUpdateAgeMillis;
        this.granularity = granularity;
        this.priority = priority;
        this.durationMillis = durationMillis;
        this.bypass = bypass;
        this.throttleBehavior = throttleBehavior;
        this.workSource = workSource;
        this.impersonation = impersonation;
    }

    public long getMaxUpdateAgeMillis() { return maxUpdateAgeMillis; }

    public int getGranularity() { return granularity; }

    public int getPriority() { return priority; }

    public long getDurationMillis() { return durationMillis; }

    public boolean isBypass() { return bypass; }

    public int getThrottleBehavior() { return throttleBehavior; }

    public WorkSource getWorkSource() { return workSource; }

    public Object getImpersonation() { return impersonation; }
}
