/*
 * Tests GeoEditor's record of explicitly set keys, which its second constructor argument turns on
 * or off.
 */
package com.dorbefen.locationmanager.config.edit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dorbefen.locationmanager.config.state.GeoState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EditorTest {

    @Test
    public void explicitKeysAreTrackedOnlyWhenAsked() {
        GeoEditor tracked = new GeoEditor(new GeoState(), true);
        assertFalse(tracked.userConfigured());
        // Two setters record two keys; before any setter runs, the editor does not count as
        // user-configured.
        tracked.setDistanceFilter(3f).setStopTimeout(2L);
        assertTrue(tracked.wasExplicitlySet("distanceFilter"));
        assertEquals(2, tracked.getExplicitKeys().size());

        GeoEditor untracked = new GeoEditor(new GeoState(), false);
        // With tracking off, a setter does not make the editor count as user-configured.
        untracked.setDistanceFilter(3f);
        assertFalse(untracked.userConfigured());
    }
}
