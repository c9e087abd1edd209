package unnamed;

import android.content.Context;

import expo.modules.passbylocation.TrackingService;

/** Stores a motion mode reported by the phone and lets the running service pick the matching rate. */
public final class MotionMode {
    private MotionMode() {
    }

    public static void update(Context context, String mode) {
        context.getSharedPreferences("passby_location", Context.MODE_PRIVATE).edit().putString("mode", mode).apply();
        TrackingService service = TrackingService.instance;
        if (service != null) {
            service.logDebug("motion " + mode);
            service.restartUpdates(false);
        }
    }
}
