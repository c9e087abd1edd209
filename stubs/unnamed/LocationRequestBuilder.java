package unnamed;

import com.google.android.gms.location.LocationRequest;

/** Stand-in for the renamed LocationRequest.Builder of play-services-location. */
public final class LocationRequestBuilder {
    private final int priority;
    private final long intervalMillis;
    private long minIntervalMillis = -1;
    private float minDistanceMeters;
    public boolean waitForAccurateFix;

    public LocationRequestBuilder(int priority, long intervalMillis) {
        this.priority = priority;
        this.intervalMillis = intervalMillis;
    }

    public LocationRequestBuilder setMinIntervalMillis(long millis) {
        minIntervalMillis = millis;
        return this;
    }

    public LocationRequestBuilder setMinDistanceMeters(float meters) {
        minDistanceMeters = meters;
        return this;
    }

    public LocationRequest build() {
        return new LocationRequest.Builder(priority, intervalMillis)
                .setMinUpdateIntervalMillis(minIntervalMillis)
                .setMinUpdateDistanceMeters(minDistanceMeters)
                .setWaitForAccurateLocation(waitForAccurateFix)
                .build();
    }
}
