/*
 * Checks that a TSGeofence's entry state is persisted through GeofenceStore, that a stale
 * PENDING_EXIT is turned back into INSIDE, and that a polygon geofence derives its monitored
 * circle and survives a JSON round trip. Each test starts from reset, so the store is rebuilt for
 * the current application.
 */
package com.dorbefen.locationmanager.geofence;

import static com.dorbefen.locationmanager.geofence.GeofenceTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dorbefen.locationmanager.history.GeofenceStore;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TSGeofenceTest {
    private GeofenceStore store;

    @Before
    public void setUp() throws Exception {
        store = GeofenceStore.getInstance(reset());
    }

    @Test
    public void theEntryStateIsPersisted() throws Exception {
        store.addAll(Collections.singletonList(circle("g", 100)));
        TSGeofence g = store.getGeofence("g");
        g.setState(TSGeofence.EntryState.INSIDE, true, store);
        // reset drops the store and database singletons, so the reload reads the saved state.
        // Setting the state with true counted one hit, and stateUpdatedAt is in seconds, within 5
        // s of now.
        TSGeofence reloaded = GeofenceStore.getInstance(reset()).getGeofence("g");
        assertEquals(TSGeofence.EntryState.INSIDE.value(), reloaded.getEntryState());
        assertEquals(1, reloaded.getHits());
        assertEquals(System.currentTimeMillis() / 1000.0, reloaded.getStateUpdatedAt(), 5);
        // 7 is not a defined entry state, and fromInt maps it to OUTSIDE.
        assertEquals(TSGeofence.EntryState.OUTSIDE, TSGeofence.EntryState.fromInt(7));
    }

    @Test
    public void aStalePendingExitReturnsInside() throws Exception {
        // The two copies differ only in how old their PENDING_EXIT state is: 9 s and 2 s. Only the
        // 9 s copy, which is the one in the store, goes back to INSIDE, and that change is written
        // to the store. The cut-off therefore lies between 2 and 9 s.
        JSONObject json = circle("g", 100).toJson();
        json.put("entryState", TSGeofence.EntryState.PENDING_EXIT.value());
        json.put("stateUpdatedAt", System.currentTimeMillis() / 1000.0 - 9);
        TSGeofence stale = TSGeofence.fromJson(json);
        json.put("stateUpdatedAt", System.currentTimeMillis() / 1000.0 - 2);
        TSGeofence fresh = TSGeofence.fromJson(json);
        store.addAll(Collections.singletonList(stale));

        fresh.normalizePendingExitIfStale(store, "test");
        assertEquals(TSGeofence.EntryState.PENDING_EXIT.value(), fresh.getEntryState());
        stale.normalizePendingExitIfStale(store, "test");
        assertEquals(TSGeofence.EntryState.INSIDE.value(), stale.getEntryState());
        assertEquals(TSGeofence.EntryState.INSIDE.value(), store.getGeofence("g").getEntryState());
    }

    @Test
    public void aPolygonIsMonitoredThroughItsContainer() throws Exception {
        // The centre is the vertex average: (0 + 0.002 + 0.001) / 3 = 0.001 in latitude and (0 + 0
        // + 0.003) / 3 = 0.001 in longitude. The third vertex lies 0.002° east of that centre,
        // about 0.002 × 77,940 ≈ 156 m. The other two vertices are only about 136 m away.
        List<List<Double>> triangle = Arrays.asList(Arrays.asList(LAT, LNG), Arrays.asList(LAT + 0.002, LNG),
                Arrays.asList(LAT + 0.001, LNG + 0.003));
        TSGeofence p = new TSGeofence.Builder().setIdentifier("p").setNotifyOnEntry(true)
                .setExtras(new JSONObject().put("k", "v")).setVertices(triangle).build();
        assertTrue(p.isPolygon());
        assertEquals(LAT + 0.001, p.getLatitude(), 1e-9);
        assertEquals(LNG + 0.001, p.getLongitude(), 1e-9);
        assertEquals(155.9, p.getRadius(), 1); // the farthest vertex

        TSGeofence copy = TSGeofence.fromJson(p.toJson());
        // The copy's JSON text matches the original's, including the extras and vertices.
        assertEquals(p.toJson().toString(), copy.toJson().toString());
        // The centre point is inside the triangle. A point 0.001° west of the western edge, where
        // two vertices sit on LNG, is outside.
        assertTrue(TSGeofenceManager.contains(triangle, LAT + 0.001, LNG + 0.001));
        assertFalse(TSGeofenceManager.contains(triangle, LAT + 0.001, LNG - 0.001));
    }
}
