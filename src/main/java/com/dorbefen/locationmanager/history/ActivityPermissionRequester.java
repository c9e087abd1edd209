package com.dorbefen.locationmanager.history;

import android.app.Activity;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Collections;
import java.util.List;

/**
 * Asks for permissions through an invisible platform fragment on any {@link Activity}.
 */
public class ActivityPermissionRequester implements PermissionHandler {
    @Nullable
    private final Activity activity;

    public ActivityPermissionRequester(@Nullable Activity activity) {
        this.activity = activity;
    }

    @Override
    public void requestPermissions(@NonNull List<String> permissions, @NonNull ResultCallback callback) {
        if (activity == null) {
            // No host to ask from: an empty map means no answer.
            callback.onResult(Collections.emptyMap());
            return;
        }
        PermissionHostFragment.PlatformHostFragment.obtain(activity).requestPermissions(permissions, callback);
    }
}
