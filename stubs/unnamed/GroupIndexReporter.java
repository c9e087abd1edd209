package unnamed;

import android.util.Log;

import java.util.Collection;

/** Stand-in for a lost SDK logging helper: warns about config groups missing from the FieldIndex. */
public final class GroupIndexReporter {
    private GroupIndexReporter() {}

    public static void report(Collection<String> groups, String message) {
        Log.w("TSLocationManager", message + groups);
    }
}
