package unnamed;

import android.util.Log;

/** Stand-in for CameraX's Logger: hands on to android.util.Log. */
public final class CameraLog {
    private CameraLog() {
    }

    public static void debug(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void warn(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void error(String tag, String msg) {
        Log.e(tag, msg);
    }
}
