/*
 * Robolectric tests of how TSConfig persists: each test starts from cleared config and odometer
 * preferences, and restart drops the singleton so the next getInstance reloads from storage,
 * showing which values survive.
 */
package com.dorbefen.locationmanager.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.provider.Settings;

import com.dorbefen.locationmanager.config.edit.Editor;
import com.dorbefen.locationmanager.location.Odometer;
import com.dorbefen.locationmanager.location.TSLocation;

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

    private SharedPreferences odometerPrefs() {
        return context.getSharedPreferences(Odometer.prefsName, Context.MODE_PRIVATE);
    }

    private TSConfig restart() {
        // Clearing the shared instance makes getInstance build a new one from whatever the
        // preferences now hold.
        TSConfig.instance = null;
        return TSConfig.getInstance(context);
    }

    @Before
    public void setUp() {
        prefs().edit().clear().commit();
        odometerPrefs().edit().clear().commit();
        // Installs the caching key provider for WrappedKeyCipher before any config is built;
        // tearDown removes it again.
        WrappedKeyCipher.setProvider(new WrappedKeyCipher.CachingKeyProvider());
        TSConfig.instance = null;
        // Both singletons are dropped so no state carries over from an earlier test.
        Odometer.clearInstance();
    }

    @After
    public void tearDown() {
        prefs().edit().clear().commit();
        WrappedKeyCipher.setProvider(null);
        TSConfig.instance = null;
        Odometer.clearInstance();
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
        // Tracking mode 0 is the mode in which isLocationTrackingMode turns false, as checked
        // after the restart.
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
        // reset restores the stationary radius to its default of 25 but leaves the enabled flag as
        // it was set.
        config.reset();
        assertTrue(config.getEnabled());
        assertEquals(25, config.geo().stationaryRadius);
    }

    @Test
    public void anUnchangedCommitStoresNothing() {
        TSConfig config = TSConfig.getInstance(context);
        config.edit().commit();
        // A commit with no changes writes no config entry, so the next instance still sees a first
        // boot.
        assertNull(prefs().getString("config", null));
        assertTrue(restart().isFirstBoot());
    }

    @Test
    public void shouldPersistFollowsPersistMode() {
        TSConfig config = TSConfig.getInstance(context);
        TSLocation tracking = new TSLocation(context, TSLocation.TYPE_TRACKING, new Location("gps"));
        TSLocation geofence = new TSLocation(context, TSLocation.TYPE_GEOFENCE, new Location("gps"));
        // Each row is persist mode, whether a tracking location is kept, whether a geofence
        // location is kept: 2 keeps both, 0 neither, 1 only tracking, -1 only geofence.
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
    public void rebootIsReportedOnceAfterTheBootCountChanges() {
        Settings.Global.putInt(context.getContentResolver(), Settings.Global.BOOT_COUNT, 1);
        // The first instance reports no reboot; after the boot count moves from 1 to 2 the next
        // instance reports one, and the instance after that no longer does.
        assertFalse(TSConfig.getInstance(context).didDeviceReboot());
        Settings.Global.putInt(context.getContentResolver(), Settings.Global.BOOT_COUNT, 2);
        assertTrue(restart().didDeviceReboot());
        assertFalse(restart().didDeviceReboot());
    }

    @Test
    public void anUnreadableStoredConfigIsIgnoredUntilACommitReplacesIt() {
        // Stored text that does not parse as a config.
        prefs().edit().putString("config", "{broken").commit();
        TSConfig config = TSConfig.getInstance(context);
        assertTrue(config.ignoreWhileConfigUnavailable("test"));
        Editor editor = config.edit();
        editor.geo().setStationaryRadius(60);
        editor.commit();
        // After a successful commit, calls are no longer ignored, and the new radius is what the
        // next instance loads.
        assertFalse(config.ignoreWhileConfigUnavailable("test"));
        assertEquals(60, restart().geo().stationaryRadius);
    }

    @Test
    public void odometerErrorIsTheOdometersStoredError() {
        // The legacy key holds the float's bits as an int, so 12.5f stored this way reads back as
        // 12.5.
        odometerPrefs().edit().putInt(Odometer.legacyOdometerErrorKey, Float.floatToIntBits(12.5f)).commit();
        assertEquals(12.5, TSConfig.getInstance(context).getOdometerError(), 1e-6);
    }
}
