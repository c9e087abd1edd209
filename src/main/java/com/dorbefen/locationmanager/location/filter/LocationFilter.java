/*
 * Decides whether one measured fix is accepted, capped or rejected. Settings come from configure
 * or the setters, and evaluate reads only those fields and the LocationMetrics passed in, logging
 * the verdict when debug is on.
 */
package com.dorbefen.locationmanager.location.filter;

import com.dorbefen.locationmanager.config.TSConfig;
import com.dorbefen.locationmanager.config.state.LocationFilterState;
import com.dorbefen.locationmanager.logger.TSLog;

/**
 * Accuracy gate, then the jump test (implied speed, or a burst within the burst window), resolved
 * by the policy: PassThrough accepts, Adjust caps, Conservative rejects.
 */
public class LocationFilter {
    public enum Type { Tracking }

    public final Type type;
    /**
     * These defaults hold until configure or a setter replaces them.
     */
    public LocationFilterPolicy policy = LocationFilterPolicy.Adjust;
    /** Meters; 0 = no accuracy gate. */
    public double accuracyThreshold;
    public double maxImpliedSpeed = 60;
    public double maxBurstDistance = 300;
    public double burstWindow = 10;
    public boolean debug;

    public LocationFilter(Type type) {
        this.type = type;
    }

    public void configure(TSConfig config) {
        LocationFilterState f = config.geo().filter;
        policy = LocationFilterPolicy.fromId(f.policy);
        // The accuracy threshold is taken only for the Tracking type, which is currently the only
        // value of Type.
        if (type == Type.Tracking) accuracyThreshold = f.trackingAccuracyThreshold;
        maxImpliedSpeed = f.maxImpliedSpeed;
        maxBurstDistance = f.maxBurstDistance;
        burstWindow = f.burstWindow;
        debug = f.filterDebug;
    }

    public void setPolicy(LocationFilterPolicy policy) {
        this.policy = policy;
    }

    public void setAccuracyThreshold(double meters) {
        this.accuracyThreshold = meters;
    }

    public LocationFilterResult evaluate(LocationMetrics m) {
        LocationFilterResult result = decide(m);
        if (debug) TSLog.logger.debug(TSLog.info("LocationFilter " + policy + " " + m + " -> " + result));
        return result;
    }

    private LocationFilterResult decide(LocationMetrics m) {
        // A fix with no accuracy carries -1 and always passes this gate.
        if (accuracyThreshold > 0 && m.accuracy > accuracyThreshold) {
            return LocationFilterResult.reject("accuracy", m);
        }
        // Config values are clamped before use: speed to 1..200 m/s, burst distance to 5..2000 m,
        // burst window to 0.2..120 s.
        double speedLimit = clamp(maxImpliedSpeed, 1, 200);
        // A jump is either an implied speed over the limit once time has passed, or a long move
        // inside the burst window. Example: 500 m in 4 s is 125 m/s, over 60, so it is a jump, and
        // 400 m in 0 s is a jump by burst.
        boolean jump = (m.dt > 0 && m.impliedSpeed > speedLimit)
                || (m.distance > clamp(maxBurstDistance, 5, 2000) && m.dt <= clamp(burstWindow, 0.2, 120));
        if (!jump) return LocationFilterResult.accept(m.location, "accepted", m.distance, m);
        switch (policy) {
            case PassThrough:
                return LocationFilterResult.accept(m.location, "jump", m.distance, m);
            case Adjust:
                // At most speedLimit × dt meters are credited, e.g. 500 m over 4 s with limit 60
                // credits 240 m; a burst with dt 0 credits 0.
                return LocationFilterResult.adjusted(m.location, "jump-capped", Math.min(m.distance, speedLimit * m.dt), m);
            default:
                // Reached only by Conservative, the remaining policy.
                return LocationFilterResult.reject("jump", m);
        }
    }

    /** The filter keeps no history of its own (that is in {@link LocationMetricsEngine}). */
    public void reset() {
    }

    static double clamp(double value, double low, double high) {
        return value < low ? low : value > high ? high : value;
    }
}
