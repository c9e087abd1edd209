package com.dorbefen.locationmanager.adapter.callback;

/**
 * Outcome of an operation that returns no value.
 */
public interface TSCallback {
    void onSuccess();

    void onFailure(String error);
}
