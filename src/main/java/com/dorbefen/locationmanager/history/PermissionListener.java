package com.dorbefen.locationmanager.history;

/**
 * Outcome of one queued permission request (see {@link PermissionManager}).
 */
public interface PermissionListener {
    void onGranted();

    void onDenied(DenialReport report);

    /** No dialog result arrived; {@link #onDenied} follows with the permissions not held. */
    void onAbandoned();
}
