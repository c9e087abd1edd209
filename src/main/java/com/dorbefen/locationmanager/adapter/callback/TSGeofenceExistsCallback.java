package com.dorbefen.locationmanager.adapter.callback;

/**
 * Answers whether a geofence is stored.
 */
@FunctionalInterface
public interface TSGeofenceExistsCallback {
    void onResult(boolean exists);
}
