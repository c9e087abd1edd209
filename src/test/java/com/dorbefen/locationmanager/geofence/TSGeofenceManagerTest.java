/*
 * Runs a full monitoring cycle through TSGeofenceManager with simulated fixes. Turning location
 * off while monitoring must drop the registered geofence and report it as deactivated without
 * emitting a geofence event. The next startMonitoringGeofences must then register the stored
 * geofence again. Listeners are attached with capture before the manager is used, so no event is
 * missed.
 */
package com.dorbefen.locationmanager.geofence;

import static com.dorbefen.locationmanager.geofence.GeofenceTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.LocationManager;

import com.dorbefen.locationmanager.event.GeofenceEvent;
import com.dorbefen.locationmanager.event.GeofencesChangeEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TSGeofenceManagerTest {

    @Test
    public void errorCode1000ResetsMonitoring() throws Exception {
        Context ctx = reset();
        List<GeofencesChangeEvent> changes = capture(ctx, "geofenceschange");
        List<GeofenceEvent> events = capture(ctx, "geofence");
        TSGeofenceManager manager = TSGeofenceManager.getInstance(ctx);
        manager.add(circle("g", 200), null);
        manager.startMonitoringGeofences();
        // The fix is 1000 m north, well outside the 200 m circle, so g starts out outside.
        simulate(ctx, fix(1000, 0, 10));

        // Location turned off: the service answers GEOFENCE_NOT_AVAILABLE and the SDK drops its set.
        LocationManager lm = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setLocationEnabled(false);
        simulate(ctx, fix(1000, 0, 10));
        shadowOf(lm).setLocationEnabled(true);
        // Moving to the centre after location is back on gives no enter, because the set was
        // dropped. The last geofenceschange event lists g as deactivated.
        simulate(ctx, fix(0, 0, 10));
        assertTrue(events.isEmpty());
        assertEquals(Collections.singletonList("g"), changes.get(changes.size() - 1).getDeactivatedGeofences());

        // The next start registers the stored geofences again.
        manager.startMonitoringGeofences();
        // After the restart, moving out and then back in produces an ENTER as the first geofence
        // event.
        simulate(ctx, fix(1000, 0, 10));
        simulate(ctx, fix(0, 0, 10));
        assertEquals("ENTER", events.get(0).getAction());
    }
}
