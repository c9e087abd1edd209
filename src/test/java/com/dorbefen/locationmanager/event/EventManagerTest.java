/*
 * Checks EventManager's backlog of events emitted before ready() and their delivery on the main
 * looper. setUp clears the LifecycleManager and EventManager singletons, creates a fresh manager
 * and starts an Activity through Robolectric. Events emitted before ready() wait in the backlog,
 * and idling the main looper delivers them to the listeners.
 */
package com.dorbefen.locationmanager.event;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.dorbefen.locationmanager.lifecycle.LifecycleManager;
import com.dorbefen.locationmanager.util.TSEventBus;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class EventManagerTest {
    private EventManager events;

    @Before
    public void setUp() {
        LifecycleManager.instance = null;
        EventManager.instance = null;
        events = EventManager.getInstance(RuntimeEnvironment.getApplication());
        Robolectric.buildActivity(Activity.class).setup();
    }

    @Test
    public void aBacklogKeepsTheNewestPerTypeAndAThrowingListenerStopsNoOther() {
        List<Object> delivered = new ArrayList<>();
        // This listener always throws, yet the second listener registered for the same type must
        // still receive every event.
        events.addListener("location", data -> { throw new IllegalStateException("bad listener"); });
        events.addListener("location", delivered::add);

        // Emits the values 0 to MAX_BUFFERED_EVENTS, one more than the cap. The backlog keeps the
        // newest MAX_BUFFERED_EVENTS, so 0 is dropped; with a cap of N, the listener sees 1 to N.
        for (int i = 0; i <= EventManager.MAX_BUFFERED_EVENTS; i++) events.emit("location", i);
        events.ready();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(EventManager.MAX_BUFFERED_EVENTS, delivered.size());
        assertEquals(1, delivered.get(0));
        assertEquals(EventManager.MAX_BUFFERED_EVENTS, delivered.get(delivered.size() - 1));
    }

    @Test
    public void aPauseDuringADrainKeepsTheRestOfTheBatchForTheResume() {
        List<Object> delivered = new ArrayList<>();
        events.addListener("heartbeat", data -> {
            delivered.add(data);
            // The pause is emitted from inside the first delivery. Events 1 and 2 from the same
            // drain must be held back rather than delivered.
            if (delivered.size() == 1) TSEventBus.get().emit("tslm:event_delivery:pause", null);
        });

        for (int i = 0; i < 3; i++) events.emit("heartbeat", i);
        events.ready();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(0), delivered);

        // Resuming delivers the held events in their original order after the one already
        // delivered.
        TSEventBus.get().emit("tslm:event_delivery:resume", null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(0, 1, 2), delivered);
    }
}
