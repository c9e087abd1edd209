package com.dorbefen.locationmanager.history;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.pm.PackageManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Invisible fragment hosts for runtime permission requests.
 *
 * <p>{@link PermissionHostFragment} is attached to an AndroidX {@link FragmentActivity};
 * {@link PlatformHostFragment} is a plain {@code android.app.Fragment} for any other
 * {@link Activity}.  Both deliver the results to a {@link PermissionHandler.ResultCallback}.
 */
public class PermissionHostFragment extends androidx.fragment.app.Fragment {

    /**
     * The tag and request code differ from the platform host's, so each host finds only its own
     * fragment and accepts only its own results.
     */
    public static final String FRAGMENT_TAG = "TSPermissionHost";
    public static final int    REQUEST_CODE = 9911;

    /**
     * Set by requestPermissions and cleared after a matching result is delivered; null means no
     * request is waiting, and later results are ignored.
     */
    @Nullable
    public PermissionHandler.ResultCallback mCallback;

    // ==================================================================================
    // Platform-Fragment host
    // ==================================================================================

    /**
     * A plain {@link Fragment} that hosts runtime permission requests on the
     * {@link Activity} it is added to.  It is retained across Activity recreation via
     * {@link #setRetainInstance(boolean)}.
     */
    public static class PlatformHostFragment extends Fragment {

        public static final String FRAGMENT_TAG = "TS_PermissionHost_Platform";
        public static final int REQUEST_CODE = 9912;

        @Nullable
        public PermissionHandler.ResultCallback mCallback;

        /**
         * Obtain (or create) a {@link PlatformHostFragment} on the given Activity.
         */
        @NonNull
        public static PlatformHostFragment obtain(@NonNull Activity activity) {
            final FragmentManager fm = activity.getFragmentManager();
            // Reuses the host already added under this tag, so repeated calls never stack several
            // invisible fragments on one Activity.
            android.app.Fragment existing = fm.findFragmentByTag(FRAGMENT_TAG);
            if (existing instanceof PlatformHostFragment) {
                return (PlatformHostFragment) existing;
            }
            final PlatformHostFragment host = new PlatformHostFragment();
            // setRetainInstance: fragment survives Activity recreation (screen rotation,
            // config changes).
            host.setRetainInstance(true);
            // commitAllowingStateLoss lets the add go through even after the Activity's state has
            // been saved, where a plain commit would throw.
            fm.beginTransaction().add(host, FRAGMENT_TAG).commitAllowingStateLoss();
            // executePendingTransactions ensures the fragment is *attached* (has a host
            // Activity) before we return.
            fm.executePendingTransactions();
            return host;
        }

        @Override
        public void onRequestPermissionsResult(int requestCode,
                                               @NonNull String[] permissions,
                                               @NonNull int[] grantResults) {
            // Results for other request codes belong to other requesters and are left alone.
            if (requestCode != REQUEST_CODE || mCallback == null) return;
            Map<String, Boolean> results = new HashMap<>();
            // The system delivers permissions and grantResults as parallel arrays. A cancelled
            // request yields empty arrays, so the callback gets an empty map. A repeated name
            // keeps its last result.
            for (int i = 0; i < permissions.length; i++) {
                results.put(permissions[i], grantResults[i] == PackageManager.PERMISSION_GRANTED);
            }
            mCallback.onResult(results);
            // Clearing the callback makes each request report exactly once.
            mCallback = null;
        }

        /**
         * Request permissions on the currently-attached Activity.
         */
        public void requestPermissions(@NonNull List<String> permissions,
                                       @NonNull PermissionHandler.ResultCallback callback) {
            // Only one request per host can be outstanding; a new call replaces any callback still
            // waiting.
            mCallback = callback;
            // The result arrives in onRequestPermissionsResult above.
            requestPermissions(permissions.toArray(new String[0]), REQUEST_CODE);
        }
    }

    // ==================================================================================
    // AndroidX FragmentActivity host
    // ==================================================================================

    /**
     * Obtain (or create) a {@link PermissionHostFragment} attached to the given Activity.
     */
    @NonNull
    public static PermissionHostFragment obtain(@NonNull FragmentActivity activity) {
        final androidx.fragment.app.FragmentManager fm = activity.getSupportFragmentManager();
        // Reuses the host already added under FRAGMENT_TAG, so repeated calls attach one fragment
        // per Activity.
        PermissionHostFragment host = (PermissionHostFragment) fm.findFragmentByTag(FRAGMENT_TAG);
        if (host == null) {
            host = new PermissionHostFragment();
            host.setRetainInstance(true);
            // Add without a container view, committed now so the host is attached before it is
            // returned and asked to request permissions.
            fm.beginTransaction().add(host, FRAGMENT_TAG).commitNow();
        }
        return host;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        // Only results carrying this host's own request code, with a callback waiting, are
        // handled.
        if (requestCode != REQUEST_CODE || mCallback == null) return;

        Map<String, Boolean> results = new HashMap<>();
        for (int i = 0; i < permissions.length; i++) {
            results.put(permissions[i], grantResults[i] == PackageManager.PERMISSION_GRANTED);
        }
        mCallback.onResult(results);
        // Cleared so a late or repeated result can't invoke the same callback twice.
        mCallback = null;
    }

    /**
     * Request permissions through this invisible Fragment.
     */
    public void requestPermissions(@NonNull List<String> permissions,
                                   @NonNull PermissionHandler.ResultCallback callback) {
        // Replaces any earlier waiting callback; callers must run one request at a time per host.
        mCallback = callback;
        // The result arrives in onRequestPermissionsResult above.
        requestPermissions(permissions.toArray(new String[0]), REQUEST_CODE);
    }
}
