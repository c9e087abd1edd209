package com.dorbefen.locationmanager.config.edit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.dorbefen.locationmanager.config.state.ConfigState;
import com.dorbefen.locationmanager.config.state.GeoState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EditorTest {

    @Test
    public void groupEditorsAreCreatedOncePerEditor() {
        Editor editor = new Editor(null, new ConfigState());
        assertSame(editor.app(), editor.app());
        assertSame(editor.geo().filter(), editor.geo().filter());
        assertSame(editor.auth(), editor.group("authorization"));
    }

    @Test
    public void untouchedGroupsKeepTheirBase() {
        ConfigState base = new ConfigState();
        Editor editor = new Editor(null, base);
        editor.geo().filter().setRollingWindow(9);
        ConfigState built = editor.build();
        assertSame(base.http, built.http);
        assertEquals(9, built.geo.filter.rollingWindow);
        assertEquals(base.geo.distanceFilter, built.geo.distanceFilter, 0f);
    }

    @Test
    public void explicitKeysAreTrackedOnlyWhenAsked() {
        GeoEditor tracked = new GeoEditor(new GeoState(), true);
        assertFalse(tracked.userConfigured());
        tracked.setDistanceFilter(3f).setStopTimeout(2L);
        assertTrue(tracked.wasExplicitlySet("distanceFilter"));
        assertEquals(2, tracked.getExplicitKeys().size());

        GeoEditor untracked = new GeoEditor(new GeoState(), false);
        untracked.setDistanceFilter(3f);
        assertFalse(untracked.userConfigured());
    }

    @Test
    public void propertyEditorsReadTheStagedValueElseTheBase() {
        Editor editor = new Editor(null, new ConfigState());
        assertEquals(2, editor.persistence().getPersistMode());
        editor.persistence().setPersistMode(0);
        assertEquals(0, editor.persistence().getPersistMode());
        editor.logger().setDebug(true);
        assertTrue(editor.logger().isDebug());
        assertEquals(0, editor.build().persistence.persistMode);
    }
}
