/*
 * Unit tests of LocationFilter decisions and LocationMetricsEngine. metrics() builds
 * LocationMetrics by hand, so each test sets accuracy, distance and interval directly, and
 * filter() makes a Tracking filter with a chosen policy. The accuracy gate runs before jump
 * detection. A jump is flagged by implied speed or by a distance burst within a short window, and
 * the policy then passes, caps or rejects it. Further tests cover clamping of the speed limit,
 * fallback for unknown enum ids, and how the engine measures a fix against the previous one.
 */
package com.dorbefen.locationmanager.location.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.location.Location;

import com.dorbefen.locationmanager.config.state.LocationFilterState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Policies, thresholds and metrics of the location filter. */
@RunWith(RobolectricTestRunner.class)
public class LocationFilterTest {

    private static LocationMetrics metrics(double accuracy, double distance, double dt) {
        LocationMetrics m = new LocationMetrics();
        m.location = new Location("gps");
        m.accuracy = accuracy;
        m.distance = distance;
        m.dt = dt;
        // A zero interval gives speed 0 rather than dividing by zero.
        m.impliedSpeed = dt > 0 ? distance / dt : 0;
        return m;
    }

    private static LocationFilter filter(LocationFilterPolicy policy) {
        LocationFilter f = new LocationFilter(LocationFilter.Type.Tracking);
        f.setPolicy(policy);
        return f;
    }

    @Test
    public void theAccuracyGateRejectsFirstAndZeroDisablesIt() {
        LocationFilter f = filter(LocationFilterPolicy.PassThrough);
        f.setAccuracyThreshold(50);
        // 80 m accuracy is over the threshold of 50, so even PassThrough rejects it, with status
        // "accuracy" and no location.
        LocationFilterResult r = f.evaluate(metrics(80, 10, 10));
        assertEquals(LocationFilterResult.Decision.REJECTED, r.decision);
        assertEquals("accuracy", r.status);
        assertNull(r.location);
        // A threshold of 0 turns the gate off, and the same metrics are accepted.
        f.setAccuracyThreshold(0);
        assertEquals(LocationFilterResult.Decision.ACCEPTED, f.evaluate(metrics(80, 10, 10)).decision);
    }

    @Test
    public void aJumpIsPassedCappedOrRejectedByPolicy() {
        // 1000 m in 10 s = 100 m/s, above the default 60 m/s.
        LocationMetrics jump = metrics(5, 1000, 10);
        assertEquals(LocationFilterResult.Decision.ACCEPTED, filter(LocationFilterPolicy.PassThrough).evaluate(jump).decision);
        LocationFilterResult adjusted = filter(LocationFilterPolicy.Adjust).evaluate(jump);
        assertEquals(LocationFilterResult.Decision.ADJUSTED, adjusted.decision);
        // Adjust caps the added distance at the speed limit: 60 m/s × 10 s = 600 m instead of
        // 1000.
        assertEquals(600, adjusted.added, 1e-9);
        assertEquals(LocationFilterResult.Decision.REJECTED, filter(LocationFilterPolicy.Conservative).evaluate(jump).decision);
    }

    @Test
    public void aBurstWithinTheWindowIsAJumpAndSlowMovesAreNot() {
        LocationFilter f = filter(LocationFilterPolicy.Conservative);
        // 350 m in 8 s: 43.75 m/s is under the speed limit, but a burst over 300 m within 10 s.
        assertEquals(LocationFilterResult.Decision.REJECTED, f.evaluate(metrics(5, 350, 8)).decision);
        // 350 m in 20 s: outside the burst window and under the speed limit.
        LocationFilterResult ok = f.evaluate(metrics(5, 350, 20));
        assertEquals(LocationFilterResult.Decision.ACCEPTED, ok.decision);
        // An accepted fix adds its full measured distance.
        assertEquals(350, ok.added, 0);
    }

    @Test
    public void limitsAreClamped() {
        LocationFilter f = filter(LocationFilterPolicy.Conservative);
        // The field is set directly; the clamp is applied when evaluate runs.
        f.maxImpliedSpeed = 1000;
        // Clamped to 200 m/s: 250 m/s is still a jump.
        assertEquals(LocationFilterResult.Decision.REJECTED, f.evaluate(metrics(5, 2500, 10)).decision);
        f.maxImpliedSpeed = 0;
        // Clamped to 1 m/s: 2 m/s is a jump.
        assertEquals(LocationFilterResult.Decision.REJECTED, f.evaluate(metrics(5, 40, 20)).decision);
    }

    @Test
    public void unknownIdsFallBackToTheDefaults() {
        assertEquals(LocationFilterPolicy.Conservative, LocationFilterPolicy.fromId(2));
        assertEquals(LocationFilterPolicy.Adjust, LocationFilterPolicy.fromId(99));
        assertEquals(KalmanProfile.Aggressive, KalmanProfile.fromId(1));
        assertEquals(KalmanProfile.Default, KalmanProfile.fromId(-1));
    }

    @Test
    public void metricsMeasureAgainstTheLastAcceptedFixAndAverageSpeed() {
        // A fresh engine with empty state has no speed history to average.
        LocationMetricsEngine engine = new LocationMetricsEngine(new LocationFilterState());
        Location a = new Location("gps");
        a.setLatitude(45);
        a.setLongitude(-73);
        // Nanos of 1e9 and 11e9 give the 10 s dt checked below.
        a.setElapsedRealtimeNanos(1_000_000_000L);
        Location b = new Location(a);
        b.setLatitude(45.001);
        b.setElapsedRealtimeNanos(11_000_000_000L);
        b.setAccuracy(7);

        LocationMetrics first = engine.computeFor(a, null, 0.0);
        assertEquals(0, first.distance, 0);
        // a has no accuracy set, so the metric reports -1; with no previous fix the distance is 0
        // and the fix counts as stationary.
        assertEquals(-1, first.accuracy, 0);
        assertTrue(first.isStationary);

        LocationMetrics second = engine.computeFor(b, a, 0.0);
        // 0.001° of latitude is about 111.2 m.
        assertEquals(111.2, second.distance, 0.5);
        assertEquals(10, second.dt, 1e-9);
        assertEquals(7, second.accuracy, 0);
        // Mean of 0 and ~11 m/s.
        assertFalse(second.isStationary);
        engine.reset();
        b.setSpeed(0.1f);
        // reset clears the averaging, so b's own speed of 0.1 m/s now makes it stationary.
        assertTrue(engine.computeFor(b, a, 0.0).isStationary);
    }
}
