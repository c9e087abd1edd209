/*
 * Static helpers shared by the location tests. freshApp grants fine-location permission, clears
 * every singleton the location stack keeps and opens FgsLaunchGate, so it must run before any
 * getInstance call in a test. fix builds a Location stamped with both the wall clock and the
 * elapsed-realtime clock. await polls a condition while idling the main looper, so both
 * looper-posted work and background-thread work can finish before an assertion.
 */
package com.dorbefen.locationmanager.location;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import com.dorbefen.locationmanager.config.TSConfig;
import com.dorbefen.locationmanager.data.DataStore;
import com.dorbefen.locationmanager.event.EventManager;
import com.dorbefen.locationmanager.history.LocationDatabase;
import com.dorbefen.locationmanager.history.LocationHistoryDAO;
import com.dorbefen.locationmanager.service.FgsLaunchGate;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;

import java.util.function.BooleanSupplier;

/** Shared set-up of the location tests: fresh singletons, granted permission, fixes, waiting. */
final class LocationTestSupport {
    private LocationTestSupport() {
    }

    static Application freshApp() {
        Application app = RuntimeEnvironment.getApplication();
        // The denial test revokes this grant afterwards to get LOCATION_ERROR_DENIED.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        TSLocationManager.clearInstance();
        Odometer.clearInstance();
        LocationHistoryDAO.INSTANCE = null;
        LocationDatabase.instance = null;
        DataStore.instance = null;
        TSConfig.instance = null;
        EventManager.instance = null;
        PassiveLocationProvider.instance = null;
        FgsLaunchGate.open("test");
        return app;
    }

    static ShadowLocationManager shadowLm(Application app) {
        return shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
    }

    /** A fix taken now (wall and elapsed-realtime clocks). */
    static Location fix(String provider, double lat, double lon, float accuracy) {
        Location l = new Location(provider);
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setAccuracy(accuracy);
        l.setTime(System.currentTimeMillis());
        // Under Robolectric this clock moves only when the looper is idled, so idleFor ages a fix
        // by an exact amount, as the age test relies on.
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return l;
    }

    /** Idles the main looper until the condition holds (background pool work included). */
    static void await(BooleanSupplier condition) throws InterruptedException {
        // The 5-second deadline is real wall time: background threads need real time to run, so
        // the loop sleeps 10 ms between idles rather than spinning.
        long until = System.currentTimeMillis() + 5_000;
        while (System.currentTimeMillis() < until) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            Thread.sleep(10);
        }
        // The condition is checked once more after the deadline, so a success that arrives late
        // still passes; otherwise the test fails with this message.
        assertTrue("condition not reached in time", condition.getAsBoolean());
    }
}
