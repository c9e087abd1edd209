package com.dorbefen.locationmanager.geofence;

import android.content.Context;
import android.location.Location;

/** Handles an EXIT of a stationary geofence; {@code location} may be null. */
public interface StationaryExitStrategy {
    void onStationaryExit(Context context, Location location);
}
