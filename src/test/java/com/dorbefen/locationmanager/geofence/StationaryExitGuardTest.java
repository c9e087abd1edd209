/*
 * Checks StationaryExitGuard.evaluate, which compares a stationary fix with a later fix against
 * the configured stationaryRadius. It decides whether an apparent exit is spurious and whether the
 * later fix had poor accuracy. Each test starts from a reset SDK and uses its TSConfig.
 */
package com.dorbefen.locationmanager.geofence;

import static com.dorbefen.locationmanager.geofence.GeofenceTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dorbefen.locationmanager.config.TSConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The default stationaryRadius is 25 m. */
@RunWith(RobolectricTestRunner.class)
public class StationaryExitGuardTest {
    private TSConfig config;

    @Before
    public void setUp() throws Exception {
        config = TSConfig.getInstance(reset());
    }

    @Test
    public void aFixWhoseErrorCircleReachesTheRegionIsSpurious() {
        // The later fix is 20 m away with 10 m accuracy, within the 25 m radius, so the exit is
        // spurious but accuracy is not flagged.
        StationaryExitGuard.Verdict v = StationaryExitGuard.evaluate(config, fix(0, 0, 5), fix(20, 0, 10));
        assertTrue(v.spurious);
        assertFalse(v.poorAccuracy);
        assertEquals(25f, v.radius, 0f);

        // At 60 m with 50 m accuracy, minPossibleDistance is 60 − 50 = 10 m, which is inside 25 m.
        // The exit is therefore spurious, and the 50 m accuracy is flagged as poor.
        v = StationaryExitGuard.evaluate(config, fix(0, 0, 5), fix(60, 0, 50));
        assertTrue(v.spurious);
        assertTrue(v.poorAccuracy);
        assertEquals(60f, v.distance, 1f);
        assertEquals(10f, v.minPossibleDistance, 1f);
    }

    @Test
    public void aFixClearlyOutsideIsGenuine() {
        // At 100 m with 50 m accuracy, the closest possible position is 50 m away, beyond 25 m, so
        // the exit is genuine. A missing fix on either side never counts as spurious.
        StationaryExitGuard.Verdict v = StationaryExitGuard.evaluate(config, fix(0, 0, 5), fix(100, 0, 50));
        assertFalse(v.spurious);
        assertFalse(v.poorAccuracy);
        assertFalse(StationaryExitGuard.evaluate(config, null, fix(0, 0, 5)).spurious);
        assertFalse(StationaryExitGuard.evaluate(config, fix(0, 0, 5), null).spurious);
    }
}
