package com.dorbefen.locationmanager.adapter.callback;

import com.dorbefen.locationmanager.data.LocationModel;

import java.util.List;

/**
 * Receives the records a sync uploaded.
 */
public interface TSSyncCallback {
    void onSuccess(List<LocationModel> records);

    void onFailure(String error);
}
