/*
 * Static helpers around TrackingService: one starts it, one reports it running when its static
 * instance is set, and one checks the activity-recognition permission.
 */
package unnamed;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import expo.modules.passbylocation.TrackingService;

/** Starts the tracking service and answers whether it runs and whether motion may be detected. */
public final class TrackingControl {
    private TrackingControl() {
    }

    public static boolean startTracking(Context context) {
        Intent intent = new Intent(context, TrackingService.class);
        try {
            // From API 26 the service is started as a foreground service; earlier versions use a
            // plain start.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent);
            } else {
                context.startService(intent);
            }
            return true;
        } catch (RuntimeException e) {
            Log.w("PassbyLoc", "Could not start tracking: " + e.getMessage());
            return false;
        }
    }

    public static boolean isTrackingActive(Context context) {
        return TrackingService.instance != null;
    }

    public static boolean canDetectMotion(Context context) {
        // Below API 29 no runtime permission is checked, so the answer is always true there.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
                || context.checkSelfPermission(Manifest.permission.ACTIVITY_RECOGNITION) == PackageManager.PERMISSION_GRANTED;
    }
}
