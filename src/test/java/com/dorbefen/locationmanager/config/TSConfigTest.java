package com.dorbefen.locationmanager.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;

import com.dorbefen.locationmanager.config.edit.Editor;
import com.dorbefen.locationmanager.location.TSLocation;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TSConfigTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private SharedPreferences prefs() {
        return context.getSharedPreferences(TSConfig.PREFS_NAME, Context.MODE_PRIVATE);
    }

    private TSConfig restart() {
        TSConfig.instance = null;
        return TSConfig.getInstance(context);
    }

    @Before
    public void setUp() {
        prefs().edit().clear().commit();
        WrappedKeyCipher.setProvider(new WrappedKeyCipher.CachingKeyProvider());
        TSConfig.instance = null;
    }

    @After
    public void tearDown() {
        prefs().edit().clear().commit();
        WrappedKeyCipher.setProvider(null);
        TSConfig.instance = null;
    }

    @Test
    public void runtimeFlagsDefaultAndPersist() {
        TSConfig config = TSConfig.getInstance(context);
        assertFalse(config.getEnabled());
        assertFalse(config.getIsMoving());
        assertTrue(config.isLocationTrackingMode());
        assertFalse(config.getSchedulerEnabled());

        config.setEnabled(true);
        config.setIsMoving(true);
        config.setTrackingMode(0);
        config.setSchedulerEnabled(true);

        config = restart();
        assertTrue(config.getEnabled());
        assertTrue(config.getIsMoving());
        assertEquals(0, config.getTrackingMode());
        assertFalse(config.isLocationTrackingMode());
        assertTrue(config.getSchedulerEnabled());
    }

    @Test
    public void resetKeepsRuntimeFlags() {
        TSConfig config = TSConfig.getInstance(context);
        config.setEnabled(true);
        Editor editor = config.edit();
        editor.geo().setStationaryRadius(99);
        editor.commit();
        assertEquals(99, config.geo().stationaryRadius);
        config.reset();
        assertTrue(config.getEnabled());
        assertEquals(25, config.geo().stationaryRadius);
    }

    @Test
    public void anUnchangedCommitStoresNothing() {
        TSConfig config = TSConfig.getInstance(context);
        config.edit().commit();
        assertNull(prefs().getString("config", null));
        assertTrue(restart().isFirstBoot());
    }

    @Test
    public void shouldPersistFollowsPersistMode() {
        TSConfig config = TSConfig.getInstance(context);
        TSLocation tracking = new TSLocation(context, TSLocation.TYPE_TRACKING, new Location("gps"));
        TSLocation geofence = new TSLocation(context, TSLocation.TYPE_GEOFENCE, new Location("gps"));
        int[][] cases = {{2, 1, 1}, {0, 0, 0}, {1, 1, 0}, {-1, 0, 1}};
        for (int[] c : cases) {
            Editor editor = config.edit();
            editor.persistence().setPersistMode(c[0]);
            editor.commit();
            assertEquals("mode " + c[0], c[1] == 1, config.shouldPersist(tracking));
            assertEquals("mode " + c[0], c[2] == 1, config.shouldPersist(geofence));
        }
    }

    @Test
    public void configIsAvailableAndRebootIsNotReportedOnTheFirstLoad() {
        TSConfig config = TSConfig.getInstance(context);
        assertFalse(config.ignoreWhileConfigUnavailable("test"));
        assertFalse(config.didDeviceReboot());
    }

    @Test
    public void storedJsonKeepsListsAndMapsAsJson() throws Exception {
        Editor editor = TSConfig.getInstance(context).edit();
        editor.app().setSchedule("1 08:00-09:00", "2 10:00-11:00");
        editor.auth().setRefreshPayload(java.util.Collections.singletonMap("token", "{refreshToken}"));
        editor.commit();
        JSONObject stored = new JSONObject(prefs().getString("config", null));
        assertEquals(2, stored.getJSONObject("app").getJSONArray("schedule").length());
        assertEquals("{refreshToken}", stored.getJSONObject("authorization").getJSONObject("refreshPayload").getString("token"));
        assertEquals("{refreshToken}", restart().auth().refreshPayload.get("token"));
    }

    @Test
    public void odometerErrorComesFromTheOdometer() {
        assertEquals(0.0, TSConfig.getInstance(context).getOdometerError(), 0.0);
    }
}
