/*
 * Holds the immutable location-filter and Kalman settings nested under geo. The no-argument
 * constructor supplies defaults through the full constructor by position.
 */
package com.dorbefen.locationmanager.config.state;

/** The nested "geo.filter" group. Constructor parameters follow the field names in alphabetical order. */
public final class LocationFilterState {
    /** Seconds. */
    public final double burstWindow;
    public final boolean filterDebug;
    public final boolean kalmanDebug;
    /** A KalmanProfile id. */
    public final int kalmanProfile;
    public final double maxBurstDistance;
    public final double maxImpliedSpeed;
    public final double odometerAccuracyThreshold;
    /** A LocationFilterPolicy id. */
    public final int odometerPolicy;
    public final boolean odometerUseKalmanFilter;
    /** A LocationFilterPolicy id. */
    public final int policy;
    public final int rollingWindow;
    public final double trackingAccuracyThreshold;
    public final boolean useKalman;

    public LocationFilterState() {
        // Defaults are burstWindow 10 s, both debug flags off, kalmanProfile 0, maxBurstDistance
        // 300, maxImpliedSpeed 60, odometer accuracy 20, odometerPolicy 1, odometer Kalman on,
        // policy 1, rollingWindow 5, tracking accuracy 100 and useKalman off.
        this(10d, false, false, 0, 300d, 60d, 20d, 1, true, 1, 5, 100d, false);
    }

    /**
     * Doubles and ints alternate through the parameters in alphabetical order, so a caller who
     * swaps two numeric arguments gets no compile error. Values are stored without checks.
     */
    public LocationFilterState(double burstWindow, boolean filterDebug, boolean kalmanDebug, int kalmanProfile, double maxBurstDistance, double maxImpliedSpeed, double odometerAccuracyThreshold, int odometerPolicy, boolean odometerUseKalmanFilter, int policy, int rollingWindow, double trackingAccuracyThreshold, boolean useKalman) {
        this.burstWindow = burstWindow;
        this.filterDebug = filterDebug;
        this.kalmanDebug = kalmanDebug;
        this.kalmanProfile = kalmanProfile;
        this.maxBurstDistance = maxBurstDistance;
        this.maxImpliedSpeed = maxImpliedSpeed;
        this.odometerAccuracyThreshold = odometerAccuracyThreshold;
        this.odometerPolicy = odometerPolicy;
        this.odometerUseKalmanFilter = odometerUseKalmanFilter;
        this.policy = policy;
        this.rollingWindow = rollingWindow;
        this.trackingAccuracyThreshold = trackingAccuracyThreshold;
        this.useKalman = useKalman;
    }
}
