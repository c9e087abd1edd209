package unnamed;

import android.util.Log;

/** Stand-in for a lost SDK logging helper: logs a warning with its throwable. */
public final class DiagnosticLog {
    private DiagnosticLog() {}

    public static void log(String message, Throwable t) {
        Log.w("TSLocationManager", message, t);
    }
}
