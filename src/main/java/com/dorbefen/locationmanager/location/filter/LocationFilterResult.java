/*
 * Immutable verdict built only through the three factories. reject clears the fix and credits 0;
 * accept and adjusted carry the fix and the credited meters, which for adjusted can be less than
 * the measured distance. The metrics travel along for logging and for the caller.
 */
package com.dorbefen.locationmanager.location.filter;

import android.location.Location;

/** A filter's verdict on one fix. */
public final class LocationFilterResult {
    public enum Decision { ACCEPTED, ADJUSTED, REJECTED }

    public final Decision decision;
    /** The fix; null when rejected. */
    public final Location location;
    /** Status, or the reason of a rejection. */
    public final String status;
    /** Meters credited. */
    public final double added;
    public final LocationMetrics metrics;

    private LocationFilterResult(Decision decision, Location location, String status, double added, LocationMetrics metrics) {
        this.decision = decision;
        this.location = location;
        this.status = status;
        this.added = added;
        this.metrics = metrics;
    }

    /**
     * A rejection always has a null location and credits nothing, so callers must check decision
     * before they use location.
     */
    public static LocationFilterResult reject(String reason, LocationMetrics metrics) {
        return new LocationFilterResult(Decision.REJECTED, null, reason, 0, metrics);
    }

    public static LocationFilterResult accept(Location location, String status, double added, LocationMetrics metrics) {
        return new LocationFilterResult(Decision.ACCEPTED, location, status, added, metrics);
    }

    public static LocationFilterResult adjusted(Location location, String status, double added, LocationMetrics metrics) {
        return new LocationFilterResult(Decision.ADJUSTED, location, status, added, metrics);
    }

    @Override
    public String toString() {
        return decision + "(" + status + ", added=" + added + ")";
    }
}
