/*
 * Tests TSLocationManager's one-shot position requests and its handling of location updates.
 * getCurrentPosition takes a request from TSCurrentPositionRequest.Builder, and a worker registers
 * on the gps provider. The test feeds fixes through feedGps, and the outcome reaches the shared
 * callback, landing in located or errors. Updates published on TSEventBus as "locationUpdate"
 * become the last good location, are written to the database and history, feed the Odometer and
 * are emitted as "location" events. The last tests cover the static helpers for extras, fix age
 * and reading a fused LocationResult from an Intent.
 */
package com.dorbefen.locationmanager.location;

import static com.dorbefen.locationmanager.location.LocationTestSupport.await;
import static com.dorbefen.locationmanager.location.LocationTestSupport.fix;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.Looper;

import com.dorbefen.locationmanager.adapter.callback.TSLocationCallback;
import com.dorbefen.locationmanager.config.TSConfig;
import com.dorbefen.locationmanager.config.edit.Editor;
import com.dorbefen.locationmanager.event.EventManager;
import com.dorbefen.locationmanager.event.LocationEvent;
import com.dorbefen.locationmanager.event.LocationUpdate;
import com.dorbefen.locationmanager.history.LocationDatabase;
import com.dorbefen.locationmanager.history.LocationHistoryDAO;
import com.dorbefen.locationmanager.util.TSEventBus;
import com.google.android.gms.location.LocationResult;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLocationManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TSLocationManagerTest {
    private Application app;
    private ShadowLocationManager lm;
    private final List<LocationEvent> located = new ArrayList<>();
    private final List<Integer> errors = new ArrayList<>();
    /**
     * One callback is shared by every request in a test; results and error codes pile up in
     * arrival order.
     */
    private final TSLocationCallback callback = new TSLocationCallback() {
        @Override
        public void onLocation(LocationEvent event) {
            located.add(event);
        }

        @Override
        public void onError(Integer code) {
            errors.add(code);
        }
    };

    @Before
    public void setUp() {
        app = LocationTestSupport.freshApp();
        lm = LocationTestSupport.shadowLm(app);
    }

    private TSCurrentPositionRequest.Builder request() {
        return new TSCurrentPositionRequest.Builder(app).setCallback(callback);
    }

    private void feedGps(Location location) throws InterruptedException {
        // Waiting for the listener first matters: a fix simulated before the worker registers
        // reaches no listener.
        await(() -> lm.getLocationUpdateListeners("gps").size() == 1);
        lm.simulateLocation(location);
        // 100 ms of looper time lets the listener's delivery and any work it posts run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    @Test
    public void desiredAccuracyEndsSamplingEarly() throws Exception {
        // Five samples are asked for, but the 9 m fix meets the desired accuracy of 10, so the
        // answer comes after only two samples.
        TSLocationManager.getInstance(app).getCurrentPosition(request().setSamples(5).setDesiredAccuracy(10).setPersist(false).build());
        feedGps(fix("gps", 45.0, -73.0, 50));
        feedGps(fix("gps", 45.0, -73.0, 9));
        await(() -> located.size() == 1);
        assertEquals(9f, located.get(0).getLocation().getAccuracy(), 0f);
        // The first request after freshApp is found under id 1 (see the timeout test); here it is
        // gone once answered.
        assertNull(TSLocationManager.getInstance(app).getRequest(1));
        // setPersist(false) keeps the answered fix out of the database.
        assertEquals(0, LocationDatabase.getInstance(app).count());
    }

    @Test
    public void aFreshLastGoodFixAnswersAtOnceAndIsPersistedWithItsExtras() throws Exception {
        Location last = fix("gps", 45.0, -73.0, 5);
        // getInstance runs before the emit so the manager is already subscribed when the update
        // arrives.
        TSLocationManager.getInstance(app);
        TSEventBus.get().emit("locationUpdate", new LocationUpdate(last, false));
        TSLocationManager.getInstance(app).getCurrentPosition(request().setMaximumAge(60_000).setExtras(new JSONObject().put("k", "v")).build());
        // Waiting for the database rows as well as the callback makes sure the writes have
        // finished before the assertions.
        await(() -> located.size() == 1 && LocationDatabase.getInstance(app).count() == 2);
        assertEquals(last.getLatitude(), located.get(0).getLocation().getLatitude(), 0);
        // Extras given to the request appear under "extras" in the event's JSON.
        assertEquals("v", located.get(0).toJson().getJSONObject("extras").getString("k"));
        // No gps listener was registered: the cached fix, younger than the 60 000 maximum age,
        // answered the request without starting the provider.
        assertTrue(lm.getLocationUpdateListeners("gps").isEmpty());
    }

    @Test
    public void theTimeoutAnswersWithTheBestSampleSoFar() throws Exception {
        TSLocationManager.getInstance(app).getCurrentPosition(request().setSamples(3).setTimeout(2).setPersist(false).build());
        feedGps(fix("gps", 45.0, -73.0, 40));
        // The worker took the sample and waits for the next fix: only the timeout is left to run.
        await(() -> lm.getLocationUpdateListeners("gps").size() == 1);
        // One sample is held while more are awaited; three were asked for.
        assertEquals(1, TSLocationManager.getInstance(app).getRequest(1).getSamples().size());
        // Three seconds of looper time runs past setTimeout(2), so the request must answer with
        // what it has.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        await(() -> located.size() == 1);
        // The answer is the best sample so far, which is the single 40 m fix.
        assertEquals(40f, located.get(0).getLocation().getAccuracy(), 0f);
    }

    @Test
    public void withoutPermissionTheRequestIsDenied() throws Exception {
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        TSLocationManager.getInstance(app).getCurrentPosition(request().build());
        await(() -> errors.size() == 1);
        // A denied permission is reported through onError with LOCATION_ERROR_DENIED, not thrown.
        assertEquals(TSLocationManager.LOCATION_ERROR_DENIED, (int) errors.get(0));
    }

    @Test
    public void aLocationUpdateIsRecordedCountedPersistedAndEmitted() throws Exception {
        EventManager events = EventManager.getInstance(app);
        events.ready();
        List<LocationEvent> emitted = new ArrayList<>();
        events.addListener("location", (EventManager.EventListener<LocationEvent>) emitted::add);
        TSLocationManager.getInstance(app);

        Location a = fix("gps", 45.0, -73.0, 5);
        a.setSpeed(10);
        TSEventBus.get().emit("locationUpdate", new LocationUpdate(a, true));

        await(() -> emitted.size() == 1 && LocationDatabase.getInstance(app).count() == 1);
        // The update also lands in the application history, one entry.
        assertEquals(1, LocationHistoryDAO.getApplicationInstance(app).count());
        // assertSame shows the Location object itself is kept as the last good location.
        assertSame(a, TSLocationManager.getInstance(app).getLastGoodLocationNow());
        assertEquals(1, emitted.get(0).getTSLocation().getLocationType());
        assertEquals(a.getLatitude(), Odometer.getInstance(app).getPositionOdometer().getLastAcceptedFix().latitude, 0);

        // The same fix from a second producer is dropped unless geo.allowIdenticalLocations.
        TSEventBus.get().emit("locationUpdate", new LocationUpdate(new Location(a), true));
        Editor editor = TSConfig.getInstance(app).edit();
        editor.geo().setAllowIdenticalLocations(true);
        editor.commit();
        TSEventBus.get().emit("locationUpdate", new LocationUpdate(new Location(a), true));
        // Waiting for at least two and then asserting exactly two shows the first duplicate was
        // dropped and the one after the config change got through.
        await(() -> emitted.size() >= 2 && LocationDatabase.getInstance(app).count() == 2);
        assertEquals(2, emitted.size());
    }

    // Rules
    @Test
    public void materializeExtrasAcceptsNullAndKeepsReadableExtras() {
        // materializeExtras returns null for null and the same Location object otherwise, with its
        // extras still readable.
        assertNull(TSLocationManager.materializeExtras(null));
        Location l = fix("gps", 1, 2, 3);
        Bundle extras = new Bundle();
        extras.putInt("satellites", 7);
        l.setExtras(extras);
        assertSame(l, TSLocationManager.materializeExtras(l));
        assertEquals(7, l.getExtras().getInt("satellites"));
    }

    @Test
    public void locationAgeUsesElapsedRealtimeWhenPresent() {
        Location l = fix("gps", 1, 2, 3);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        // Elapsed realtime advanced by exactly 1500 ms of idling, so the age is exactly 1500.
        assertEquals(1500, TSLocationManager.locationAge(l));
        // With elapsed nanos cleared to 0, age falls back to wall-clock time; a fix stamped 60 s
        // ago is between 60 and 61 s old, allowing for run time.
        l.setElapsedRealtimeNanos(0);
        l.setTime(System.currentTimeMillis() - 60_000);
        long age = TSLocationManager.locationAge(l);
        assertTrue(age >= 60_000 && age < 61_000);
    }

    @Test
    public void extractResultReadsTheFusedExtraOrGivesNull() {
        // An Intent without the extra gives null rather than throwing.
        assertNull(TSLocationManager.extractResult(new Intent()));
        Intent intent = new Intent();
        // The fused provider's result extra key, read by extractResult.
        intent.putExtra("com.google.android.gms.location.EXTRA_LOCATION_RESULT",
                LocationResult.create(Collections.singletonList(fix("fused", 3, 4, 5))));
        LocationResult result = TSLocationManager.extractResult(intent);
        assertNotNull(result);
        assertEquals(3, result.getLastLocation().getLatitude(), 0);
    }
}
