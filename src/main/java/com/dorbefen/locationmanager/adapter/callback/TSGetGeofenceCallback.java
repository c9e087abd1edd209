/*
 * Delivers the outcome of one geofence lookup: the stored geofence, or an error message.
 */
package com.dorbefen.locationmanager.adapter.callback;

import com.dorbefen.locationmanager.geofence.TSGeofence;

/**
 * Receives one stored geofence.
 */
public interface TSGetGeofenceCallback {
    void onSuccess(TSGeofence geofence);

    void onFailure(String error);
}
