/*
 * Tests the single-location worker. Each run posts one "singleLocation" event on the shared bus,
 * carrying the action code, the location and the input data. A fresh fix within the requested
 * duration wins. Without one, the last known fix is used if it is recent enough; otherwise the
 * location is null. The shadow LocationManager supplies both the live fixes and the last known
 * locations.
 */
package com.dorbefen.locationmanager.workers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import androidx.work.Data;

import com.dorbefen.locationmanager.event.SingleLocationResult;
import com.dorbefen.locationmanager.util.TSEventBus;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;


/** One "singleLocation" result per run, falling back to the last known fix. */
@RunWith(RobolectricTestRunner.class)
public class SingleLocationJobTest {
    private Application app;
    private ShadowLocationManager lm;
    private final List<SingleLocationResult> results = new ArrayList<>();
    private String subscription;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        lm = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        // Keeping the subscription id lets tearDown remove this listener from the shared bus, so
        // it does not collect events from later tests.
        subscription = TSEventBus.get().on("singleLocation", data -> results.add((SingleLocationResult) data));
    }

    @After
    public void tearDown() {
        TSEventBus.get().off(subscription);
    }

    /**
     * ageMs backdates only the wall-clock time; the elapsed-realtime stamp is always now.
     */
    private static Location fix(String provider, double lat, long ageMs) {
        Location l = new Location(provider);
        l.setLatitude(lat);
        l.setLongitude(-73.0);
        l.setAccuracy(10);
        l.setTime(System.currentTimeMillis() - ageMs);
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return l;
    }

    /**
     * The duration travels in the worker's input Data under KEY_DURATION_MS.
     */
    private static Data input(long durationMs) {
        Map<String, Object> m = new HashMap<>();
        m.put(SingleLocationJob.KEY_DURATION_MS, durationMs);
        return new Data(m);
    }

    @Test
    public void aFreshFixIsTheOneResult() {
        // Action 7 must come back unchanged in the result.
        SingleLocationJob.enqueue(app, 7, input(30_000L));
        shadowOf(Looper.getMainLooper()).idle();
        lm.simulateLocation(fix("gps", 45.0, 0));
        // A minute covers the 30 s duration, and the single fix still yields exactly one result.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        assertEquals(1, results.size());
        assertEquals(7, results.get(0).action);
        assertEquals(45.0, results.get(0).location.getLatitude(), 0);
        // The result carries the input data the run started with.
        assertEquals(30_000L, results.get(0).inputData.getLong(SingleLocationJob.KEY_DURATION_MS, 0L));
    }

    @Test
    public void withoutAFreshFixTheLastKnownOneAnswers() {
        Location last = fix("network", 46.0, 20_000);
        // Only a 20 s old network fix exists, and the 1 s duration ends within the 2 s idle with
        // no fresh fix.
        lm.setLastKnownLocation("network", last);
        SingleLocationJob.enqueue(app, 3, input(1_000L));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(1, results.size());
        // The same Location instance is handed back.
        assertSame(last, results.get(0).location);
    }

    @Test
    public void aStaleLastKnownFixGivesANullResult() {
        // At 120 s old, the last known fix counts as stale. The result is still sent, but with a
        // null location.
        lm.setLastKnownLocation("network", fix("network", 46.0, 120_000));
        SingleLocationJob.enqueue(app, 4, input(1_000L));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(1, results.size());
        assertNull(results.get(0).location);
    }
}
