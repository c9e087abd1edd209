package com.dorbefen.locationmanager.event;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.dorbefen.locationmanager.lifecycle.LifecycleManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class EventManagerTest {

    @Test
    public void aBacklogKeepsTheNewestPerTypeAndAThrowingListenerStopsNoOther() {
        LifecycleManager.instance = null;
        EventManager.instance = null;
        EventManager events = EventManager.getInstance(RuntimeEnvironment.getApplication());
        Robolectric.buildActivity(Activity.class).setup();
        List<Object> delivered = new ArrayList<>();
        events.addListener("location", data -> { throw new IllegalStateException("bad listener"); });
        events.addListener("location", delivered::add);

        for (int i = 0; i <= EventManager.MAX_BUFFERED_EVENTS; i++) events.emit("location", i);
        events.ready();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(EventManager.MAX_BUFFERED_EVENTS, delivered.size());
        assertEquals(1, delivered.get(0));
        assertEquals(EventManager.MAX_BUFFERED_EVENTS, delivered.get(delivered.size() - 1));
    }
}
