/*
 * Delivers every stored geofence in one list; BackgroundGeolocation.getGeofences only ever calls
 * onSuccess.
 */
package com.dorbefen.locationmanager.adapter.callback;

import com.dorbefen.locationmanager.geofence.TSGeofence;

import java.util.List;

/**
 * Receives every stored geofence.
 */
public interface TSGetGeofencesCallback {
    void onSuccess(List<TSGeofence> geofences);

    void onFailure(String error);
}
