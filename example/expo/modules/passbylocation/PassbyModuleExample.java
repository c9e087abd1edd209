/*
 * Plays the host side of the app's location module under Robolectric: the module is created, its
 * functions are called by name through call(), and each result is printed. Robolectric only
 * records started services, so the test starts the TrackingService the module asked for, using the
 * recorded Intent. One simulated GPS fix is then fed in. The extras of the last started-service
 * Intent are printed key by key as the values handed on to the script side.
 */
package expo.modules.passbylocation;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import unnamed.PassbyLocationModule;

/** The host's side of the app's location module: create it, call its functions by name, feed one fix. */
@RunWith(RobolectricTestRunner.class)
public class PassbyModuleExample {

    @Test
    public void run() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager lm = app.getSystemService(LocationManager.class);
        // Marks the gps provider enabled in the shadow LocationManager, the provider that the
        // simulated fix below reports from.
        shadowOf(lm).setProviderEnabled("gps", true);

        PassbyLocationModule module = new PassbyLocationModule(app);
        System.out.println("isPlayServicesAvailable() -> " + module.call("isPlayServicesAvailable"));
        System.out.println("startTracking(true, false) -> " + module.call("startTracking", true, false));
        // The system starts the service the module asked for.
        Intent start = shadowOf(app).peekNextStartedService();
        // startCommand(0, 1) passes flags 0 and start id 1, so the service runs its start path
        // with the module's own Intent.
        Robolectric.buildService(TrackingService.class, start).create().startCommand(0, 1);
        System.out.println("isTracking() -> " + module.call("isTracking"));
        System.out.println("setMode(\"idle\") -> " + module.call("setMode", "idle"));
        System.out.println("getMode() -> " + module.call("getMode"));

        Location fix = new Location("gps");
        fix.setLatitude(48.8584);
        fix.setLongitude(2.2945);
        fix.setAccuracy(12f);
        fix.setTime(System.currentTimeMillis());
        // Delivered through the shadow to the listener the running service registered.
        shadowOf(lm).simulateLocation(fix);
        // Runs the main-looper work that handles the fix.
        shadowOf(Looper.getMainLooper()).idle();
        // The newest started-service Intent is read as the fix's hand-off; a key it lacks prints
        // as null.
        List<Intent> started = shadowOf(app).getAllStartedServices();
        Bundle toJs = started.get(started.size() - 1).getExtras();
        System.out.println("handed to JS:");
        for (String key : new String[] {"type", "lat", "lon", "accuracy", "at", "mode"}) {
            System.out.println("  " + key + " = " + toJs.get(key));
        }

        // The names go in as one JSON array string.
        System.out.println("updateWidget([\"Ann\",\"Bob\"]) -> " + module.call("updateWidget", "[\"Ann\",\"Bob\"]"));
        System.out.println("stopTracking() -> " + module.call("stopTracking"));
        System.out.println("isEnabled() -> " + module.call("isEnabled"));
    }
}
