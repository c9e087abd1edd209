/*
 * Gives the host a name-keyed table of the module's functions: each name in NAMES maps to a
 * PassbyLocationActions holding this module and that name's index, and call looks a name up and
 * invokes it with the arguments.
 */
package unnamed;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import kotlin.jvm.functions.Function1;

/** The app's location module as the host sees it: its 11 functions, called by name as JS calls them. */
public final class PassbyLocationModule {

    private static final String[] NAMES = {
        "startTracking", "setMode", "updateWidget", "stopTracking", "getMode", "isEnabled",
        "isPlayServicesAvailable", "isTracking", "isBackgroundRestricted", "isIgnoringBatteryOptimizations",
        "openAppSettings"
    };

    private final Context context;
    private final Map<String, Function1> functions = new HashMap<>();

    public PassbyLocationModule(Context context) {
        this.context = context;
        for (int i = 0; i < NAMES.length; i++) {
            // Only the index is passed, not the name, so the position in NAMES is all that tells
            // one entry's action from another.
            functions.put(NAMES[i], new PassbyLocationActions(this, i));
        }
    }

    public static Context requireContext(PassbyLocationModule module) {
        if (module.context == null) {
            throw new IllegalStateException("The React context is gone");
        }
        return module.context;
    }

    public Object call(String name, Object... args) {
        Function1 function = functions.get(name);
        if (function == null) {
            throw new IllegalArgumentException("PassbyLocation has no function " + name);
        }
        // All arguments reach the function together as one Object array.
        return function.invoke(args);
    }
}
