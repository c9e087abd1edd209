package com.dorbefen.locationmanager.adapter.callback;

/**
 * Receives the log text.
 */
public interface TSGetLogCallback {
    void onSuccess(String log);

    void onFailure(String error);
}
