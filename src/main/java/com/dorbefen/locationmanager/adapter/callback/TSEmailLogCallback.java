package com.dorbefen.locationmanager.adapter.callback;

/**
 * Outcome of handing the log to an email app.
 */
public interface TSEmailLogCallback {
    void onSuccess();

    void onFailure(String error);
}
