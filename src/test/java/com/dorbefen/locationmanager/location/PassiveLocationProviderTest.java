/*
 * Tests PassiveLocationProvider against Robolectric's shadow LocationManager. Fixes simulated on
 * the passive provider are filtered, and accepted ones are published on TSEventBus as
 * "locationUpdate", which setUp collects into emitted. The second test shows that setPriority(100)
 * moves the registration from the passive provider to gps, and that setInterval re-registers
 * without adding a second listener. tearDown unsubscribes and stops the provider so the singleton
 * leaves no listener behind for the next test.
 */
package com.dorbefen.locationmanager.location;

import static com.dorbefen.locationmanager.location.LocationTestSupport.await;
import static com.dorbefen.locationmanager.location.LocationTestSupport.fix;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.location.Location;
import android.os.Looper;

import com.dorbefen.locationmanager.event.LocationUpdate;
import com.dorbefen.locationmanager.util.TSEventBus;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLocationManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The passive provider registers with its PendingIntent; the receiver filters and emits. */
@RunWith(RobolectricTestRunner.class)
public class PassiveLocationProviderTest {
    private Application app;
    private ShadowLocationManager lm;
    private final List<Location> emitted = new ArrayList<>();
    /**
     * The token returned by on() is the only handle tearDown has to remove this subscription.
     */
    private String subscription;

    @Before
    public void setUp() {
        app = LocationTestSupport.freshApp();
        lm = LocationTestSupport.shadowLm(app);
        subscription = TSEventBus.get().on("locationUpdate", data -> emitted.add(((LocationUpdate) data).location));
    }

    @After
    public void tearDown() {
        TSEventBus.get().off(subscription);
        PassiveLocationProvider.getInstance(app).stop();
    }

    @Test
    public void acceptedFixesAreEmittedAndAJumpIsRejected() throws Exception {
        PassiveLocationProvider provider = PassiveLocationProvider.getInstance(app);
        provider.start();
        assertTrue(provider.isRunning());
        // Exactly one passive listener shows that start registered once.
        assertEquals(1, lm.getLocationUpdateListeners("passive").size());

        lm.simulateLocation(fix("gps", 45.0, -73.0, 10));
        // The first fix has no earlier accepted fix to be measured against, and it is emitted.
        await(() -> emitted.size() == 1);

        // Idling moves the clock that fix() reads, so the next fix is stamped five minutes later.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        // 60 km in 5 minutes: 200 m/s, a jump the conservative policy rejects.
        lm.simulateLocation(fix("gps", 45.54, -73.0, 10));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        // 200 m from the accepted fix after 10 minutes: accepted.
        lm.simulateLocation(fix("gps", 45.0018, -73.0, 10));
        // The rejected jump does not become the reference: the third fix is 200 m from the first
        // one, and it is the second emission.
        await(() -> emitted.size() == 2);
        assertEquals(45.0018, emitted.get(1).getLatitude(), 1e-9);
    }

    @Test
    public void setPriorityAndSetIntervalRestartARunningProvider() {
        PassiveLocationProvider provider = PassiveLocationProvider.getInstance(app);
        provider.start();
        provider.setPriority(100);
        assertTrue(provider.isRunning());
        assertTrue(lm.getLocationUpdateListeners("passive").isEmpty());
        // With priority 100 the listener moves from the passive provider to gps, and the provider
        // keeps running through the restart.
        assertEquals(1, lm.getLocationUpdateListeners("gps").size());
        provider.setInterval(60_000L);
        assertEquals(60_000L, provider.getInterval());
        // Still one gps listener after setInterval: the old registration is removed before the new
        // one is added.
        assertEquals(1, lm.getLocationUpdateListeners("gps").size());
        provider.stop();
        assertFalse(provider.isRunning());
        // stop removes the gps registration that the priority change created.
        assertTrue(lm.getLocationUpdateListeners("gps").isEmpty());
    }
}
