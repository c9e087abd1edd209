/*
 * Measures each fix against the previous one and keeps a rolling window of speeds to judge whether
 * the device is stationary. Each call adds one speed, so the window holds the speeds of the last
 * rollingWindow fixes seen by this engine; synchronization keeps it consistent across threads.
 */
package com.dorbefen.locationmanager.location.filter;

import android.location.Location;

import com.dorbefen.locationmanager.config.state.LocationFilterState;

import java.util.ArrayDeque;

/** Computes {@link LocationMetrics}; stationary = mean speed over the rolling window below 0.3 m/s. */
public class LocationMetricsEngine {
    private static final double V_STILL = 0.3;

    private final int rollingWindow;
    private final ArrayDeque<Double> speeds = new ArrayDeque<>();

    public LocationMetricsEngine(LocationFilterState state) {
        // At least 1, so a setting of 0 or less still keeps one speed.
        this.rollingWindow = Math.max(1, state.rollingWindow);
    }

    /** @param unused passed as 0.0 by the only caller; ignored. */
    public synchronized LocationMetrics computeFor(Location current, Location lastAccepted, double unused) {
        LocationMetrics m = new LocationMetrics();
        m.location = current;
        if (current.hasAccuracy()) m.accuracy = current.getAccuracy();
        if (lastAccepted != null) {
            m.distance = current.distanceTo(lastAccepted);
            m.dt = seconds(current) - seconds(lastAccepted);
            m.impliedSpeed = m.dt > 0 ? m.distance / m.dt : 0;
        }
        // A reported speed wins over the implied one, and a first fix with no speed adds 0.
        // Example: with a window of 3 and speeds 0.1, 0.2 and 0.9, the mean is 0.4, so the fix is
        // not stationary.
        speeds.addLast(current.hasSpeed() ? current.getSpeed() : m.impliedSpeed);
        while (speeds.size() > rollingWindow) speeds.removeFirst();
        double sum = 0;
        for (double s : speeds) sum += s;
        m.isStationary = sum / speeds.size() < V_STILL;
        return m;
    }

    public synchronized void reset() {
        speeds.clear();
    }

    private static double seconds(Location l) {
        long nanos = l.getElapsedRealtimeNanos();
        // The realtime nanosecond stamp is used when present; otherwise the wall-clock
        // milliseconds are used, both converted to seconds.
        return nanos != 0L ? nanos / 1E9 : l.getTime() / 1000.0;
    }
}
