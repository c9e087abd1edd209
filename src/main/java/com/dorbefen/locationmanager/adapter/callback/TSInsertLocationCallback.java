package com.dorbefen.locationmanager.adapter.callback;

/**
 * Receives the uuid of an inserted location record.
 */
public interface TSInsertLocationCallback {
    void onSuccess(String uuid);

    void onFailure(String error);
}
