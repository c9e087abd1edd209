/*
 * Sends a permission request from an AndroidX activity to the PermissionHostFragment obtained for
 * that activity. That fragment asks the system and passes the answer to the caller's callback. The
 * activity must not be null.
 */
package com.dorbefen.locationmanager.history;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;

import java.util.List;

/**
 * Asks for permissions through an invisible {@link PermissionHostFragment} on an AndroidX activity.
 */
public class FragmentPermissionRequester implements PermissionHandler {
    private final FragmentActivity activity;

    public FragmentPermissionRequester(@NonNull FragmentActivity activity) {
        this.activity = activity;
    }

    @Override
    public void requestPermissions(@NonNull List<String> permissions, @NonNull ResultCallback callback) {
        PermissionHostFragment.obtain(activity).requestPermissions(permissions, callback);
    }
}
