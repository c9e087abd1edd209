package com.dorbefen.locationmanager.geofence;

import android.location.Location;

import com.dorbefen.locationmanager.config.TSConfig;

/**
 * Judges a stationary-region EXIT fix against the anchor: an exit whose error circle still reaches
 * into the region is spurious.
 */
public final class StationaryExitGuard {

    public static class Verdict {
        /** The fix may still lie inside the region. */
        public boolean spurious;
        /** Spurious only because of the fix's error circle (its centre lies outside). */
        public boolean poorAccuracy;
        public float distance, accuracy, radius, minPossibleDistance;
    }

    private StationaryExitGuard() {}

    public static Verdict evaluate(TSConfig config, Location anchor, Location fix) {
        Verdict v = new Verdict();
        int stationaryRadius = config.geo().stationaryRadius;
        v.radius = stationaryRadius > 0 ? stationaryRadius : StationaryGeofenceMonitor.DEFAULT_RADIUS;
        if (anchor == null || fix == null) return v;
        v.distance = fix.distanceTo(anchor);
        v.accuracy = fix.hasAccuracy() ? fix.getAccuracy() : 0f;
        v.minPossibleDistance = Math.max(0f, v.distance - v.accuracy);
        v.spurious = v.minPossibleDistance <= v.radius;
        v.poorAccuracy = v.spurious && v.distance > v.radius;
        return v;
    }
}
