package com.dorbefen.locationmanager.history;

import android.app.Activity;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import java.util.List;
import java.util.Map;

/**
 * Requests Android runtime permissions via the most appropriate host available.
 */
public interface PermissionHandler {

    interface ResultCallback {
        void onResult(@NonNull Map<String, Boolean> results);
    }

    /**
     * The callback receives one entry per answered permission; an empty map means no answer
     * arrived.
     */
    void requestPermissions(@NonNull List<String> permissions,
                            @NonNull ResultCallback callback);

    /**
     * Factory: uses the FragmentActivity path when available, otherwise the plain Activity path.
     */
    @NonNull
    static PermissionHandler create(@Nullable Activity activity) {
        // A null activity fails this instanceof test and takes the plain Activity path below.
        if (activity instanceof FragmentActivity) {
            return new FragmentPermissionRequester((FragmentActivity) activity);
        }
        return new ActivityPermissionRequester(activity);
    }
}
