/*
 * Checks the verdict GeofenceTriggerGate.interrogate returns for enter, exit and dwell
 * transitions. Each verdict depends on the trigger fix, the last good fix, the geofence's stored
 * entry state and the recent fixes. setUp resets the SDK and sets a 500 m outlier limit, a 50 m
 * minimum margin and a 200 m worst accuracy. It then stores a 200 m circle g at the fixture
 * centre, and tests change g's state through the store before asking for a verdict.
 */
package com.dorbefen.locationmanager.geofence;

import static com.dorbefen.locationmanager.geofence.GeofenceTestSupport.*;
import static com.dorbefen.locationmanager.geofence.GeofenceTriggerGate.Verdict.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.location.Location;

import com.dorbefen.locationmanager.config.state.GeoState;
import com.dorbefen.locationmanager.history.GeofenceStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GeofenceTriggerGateTest {
    private GeofenceTriggerGate gate;
    private GeofenceStore store;
    private TSGeofence g;

    @Before
    public void setUp() throws Exception {
        store = GeofenceStore.getInstance(reset());
        GeofenceTriggerGate.Options o = new GeofenceTriggerGate.Options();
        o.outlierOutsideByM = 500f;
        o.minMarginM = 50f;
        o.maxAwfulAccuracyM = 200f;
        gate = new GeofenceTriggerGate(o, new GeoState());
        g = circle("g", 200);
        store.addAll(Collections.singletonList(g));
    }

    /**
     * Transition codes follow the Play services Geofence constants: 1 is enter, 2 is exit and 4 is
     * dwell. The recent fixes are passed on as a list.
     */
    private GeofenceTriggerGate.Verdict verdict(int transition, Location trigger, Location lastGood, Location... recent) {
        return gate.interrogate(transition, trigger, lastGood, g, false, Arrays.asList(recent)).verdict;
    }

    private static Location older(Location l) {
        // Moves the fix's time back one minute, so it dates from before the trigger and before any
        // state change made in the test. The same Location is returned, mutated.
        l.setTime(l.getTime() - 60_000);
        return l;
    }

    @Test
    public void enter() {
        // A 10 m fix at the centre is trusted. Three cases defer to a fresh location: no trigger
        // fix, accuracy 300 m (above the 200 m limit), and a fix 1000 m north. That last fix lies
        // 800 m outside the circle, beyond the 500 m outlier limit.
        assertEquals(TRUST_TRIGGER, verdict(1, fix(0, 0, 10), null));
        assertEquals(DEFER_CONFIRM_LOCATION, verdict(1, null, null));
        assertEquals(DEFER_CONFIRM_LOCATION, verdict(1, fix(0, 0, 300), null));
        assertEquals(DEFER_CONFIRM_LOCATION, verdict(1, fix(1000, 0, 10), null));
        // Once g is INSIDE or PENDING_EXIT, another enter is treated as a duplicate.
        g.setState(TSGeofence.EntryState.INSIDE, true, store);
        assertEquals(IGNORE_DUPLICATE_ENTER, verdict(1, fix(0, 0, 10), null));
        g.setState(TSGeofence.EntryState.PENDING_EXIT, false, store);
        assertEquals(IGNORE_DUPLICATE_ENTER, verdict(1, fix(0, 0, 10), null));
    }

    @Test
    public void exitWhenInside() {
        g.setState(TSGeofence.EntryState.INSIDE, true, store);
        // The fix is 300 m north with 30 m accuracy, so outsideByM = 300 − 200 − 30 = 70. That
        // clears the 50 m margin, and the exit is trusted. A fix 100 m north is still inside the
        // radius, so that exit is deferred.
        GeofenceTriggerGate.Result r = gate.interrogate(2, fix(300, 0, 30), null, g, false);
        assertEquals(TRUST_TRIGGER, r.verdict);
        assertEquals(300f, r.eval.distM, 1f);
        assertEquals(30f, r.eval.accM, 0f);
        assertEquals(200f, r.eval.radiusM, 0f);
        assertEquals(70f, r.eval.outsideByM, 1f);
        assertEquals(DEFER_CONFIRM_LOCATION, verdict(2, fix(100, 0, 10), null));
    }

    @Test
    public void exitWhenNeverEntered() {
        // g was never entered. Of the recent fixes, one is 600 m out and one is at the centre; the
        // centre fix becomes the enter candidate, and the exit is reported as a missed
        // enter-and-exit pair.
        Location inside = older(fix(0, 0, 10));
        GeofenceTriggerGate.Result r = gate.interrogate(2, fix(400, 0, 10), null, g, false,
                Arrays.asList(older(fix(600, 0, 10)), inside));
        assertEquals(MISSED_TRANSIT_PAIR, r.verdict);
        assertSame(inside, r.enterCandidate);
        // Near the edge is not inside by the margin; the last good fix inside still counts.
        assertEquals(MISSED_TRANSIT_EXIT, verdict(2, fix(400, 0, 10), older(fix(180, 0, 10)), older(fix(180, 0, 10))));
        // With only a fix 600 m out and no last good fix, nothing shows that g was ever entered,
        // so the exit is ignored.
        assertEquals(IGNORE_SPURIOUS_EXIT_NEVER_ENTERED, verdict(2, fix(400, 0, 10), older(fix(600, 0, 10))));
        // Fixes from before the last state change prove nothing.
        g.setState(TSGeofence.EntryState.OUTSIDE, false, store);
        // setState stamps the change with the current time, and these fixes are a minute older, so
        // even fixes at the centre do not count.
        assertEquals(IGNORE_SPURIOUS_EXIT_NEVER_ENTERED, verdict(2, fix(400, 0, 10), older(fix(0, 0, 10)), older(fix(0, 0, 10))));
    }

    @Test
    public void dwellAndPolygons() throws Exception {
        g.setState(TSGeofence.EntryState.INSIDE, true, store);
        // A dwell while g is INSIDE is trusted.
        assertEquals(TRUST_TRIGGER, verdict(4, fix(0, 0, 10), null));
        List<List<Double>> square = Arrays.asList(Arrays.asList(LAT, LNG), Arrays.asList(LAT, LNG + 0.01),
                Arrays.asList(LAT + 0.01, LNG + 0.01), Arrays.asList(LAT + 0.01, LNG));
        TSGeofence polygon = new TSGeofence.Builder().setIdentifier("p").setVertices(square).build();
        // For a polygon, an exit is trusted even without a trigger fix. With a circle, a missing
        // fix leads to a deferral instead, as the enter case shows.
        assertEquals(TRUST_TRIGGER, gate.interrogate(2, null, null, polygon, false).verdict);
    }
}
