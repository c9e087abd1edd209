package com.dorbefen.locationmanager.location.filter;

import android.location.Location;

import java.util.Locale;

/** A fix measured against the last accepted one. */
public class LocationMetrics {
    public Location location;
    /** Meters; -1 when the fix has none. */
    public double accuracy = -1;
    /** Meters from the last accepted fix (0 without one). */
    public double distance;
    /** Seconds since the last accepted fix (0 without one). */
    public double dt;
    /** distance / dt, m/s. */
    public double impliedSpeed;
    public boolean isStationary;

    @Override
    public String toString() {
        return String.format(Locale.US, "{acc=%.1f dist=%.1f dt=%.1f v=%.2f stationary=%b}",
                accuracy, distance, dt, impliedSpeed, isStationary);
    }
}
