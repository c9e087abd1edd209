package com.dorbefen.locationmanager.adapter.callback;

import com.dorbefen.locationmanager.data.LocationModel;

import java.util.List;

/**
 * Receives stored location records, or an error code.
 */
public interface TSGetLocationsCallback {
    void onSuccess(List<LocationModel> locations);

    void onFailure(Integer error);
}
