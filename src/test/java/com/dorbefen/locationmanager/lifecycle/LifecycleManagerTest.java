/*
 * Robolectric tests of headless detection. A process with no activity is confirmed headless after
 * CONFIRM_DELAY_MS of main-looper time. Destroying the last activity makes it headless at once,
 * and creating a new one ends it. Listeners registered through onHeadlessChange see each
 * transition. The third test links this to EventManager: with headless enabled in config, an event
 * emitted while headless starts the configured service with the event name and JSON params as
 * extras. After a new activity appears, events are held until ready() is called again. setUp
 * clears both singletons and resets config so no earlier state carries over.
 */
package com.dorbefen.locationmanager.lifecycle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.dorbefen.locationmanager.config.TSConfig;
import com.dorbefen.locationmanager.config.edit.Editor;
import com.dorbefen.locationmanager.event.ActivityChangeEvent;
import com.dorbefen.locationmanager.event.EventManager;
import com.dorbefen.locationmanager.event.HeadlessEventTx;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LifecycleManagerTest {

    Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        LifecycleManager.instance = null;
        EventManager.instance = null;
        TSConfig.getInstance(app).reset();
    }

    @Test
    public void headlessIsConfirmedWhenNoActivityAppearsWithinTheDelay() {
        LifecycleManager lifecycle = LifecycleManager.getInstance(app);
        List<Boolean> changes = new ArrayList<>();
        lifecycle.onHeadlessChange(changes::add);

        assertFalse(lifecycle.isHeadlessConfirmed());
        // Idling one millisecond short of the delay and then exactly one more pins the boundary:
        // confirmation happens at the full delay and not before.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(LifecycleManager.CONFIRM_DELAY_MS - 1));
        assertFalse(lifecycle.isHeadlessConfirmed());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertTrue(lifecycle.isHeadlessConfirmed());
        // A single true is reported; no false comes first because no activity ever existed in this
        // test.
        assertEquals(Arrays.asList(true), changes);
    }

    @Test
    public void theLastActivityDestroyedMakesTheProcessHeadlessAndANewOneEndsIt() {
        LifecycleManager lifecycle = LifecycleManager.getInstance(app);
        List<Boolean> changes = new ArrayList<>();
        lifecycle.onHeadlessChange(changes::add);

        ActivityController<Activity> first = Robolectric.buildActivity(Activity.class).setup();
        // Twice the delay passes with an activity alive and headless stays unconfirmed, so the
        // delayed confirmation must not apply while an activity exists.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(LifecycleManager.CONFIRM_DELAY_MS * 2));
        assertFalse(lifecycle.isHeadlessConfirmed());

        first.pause().stop().destroy();
        // No idling is needed: destroying the last activity confirms headless synchronously,
        // without waiting for the delay.
        assertTrue(lifecycle.isHeadlessConfirmed());
        Robolectric.buildActivity(Activity.class).create();
        assertFalse(lifecycle.isHeadlessConfirmed());
        // Each transition is reported once, in order: true on destroy, false on the next create.
        assertEquals(Arrays.asList(true, false), changes);
    }

    @Test
    public void eventsGoHeadlessWhileNoActivityAndNeedANewReadyAfterwards() throws Exception {
        Editor editor = TSConfig.getInstance(app).edit();
        // Headless delivery is configured with both the enable flag and a service class name; the
        // started Intent is checked against this class name below.
        editor.app().setEnableHeadless(true).setHeadlessJobService("com.example.HeadlessService");
        editor.commit();
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        EventManager events = EventManager.getInstance(app);
        List<Object> delivered = new ArrayList<>();
        events.addListener("heartbeat", delivered::add);
        events.ready();
        events.emit("heartbeat", "one");
        // Listeners are called through the main looper, so it must be idled before the delivered
        // list is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("one"), delivered);

        activity.pause().stop().destroy();
        events.emit("activitychange", new ActivityChangeEvent("walking", 80));
        // While headless, emit starts a service instead of calling the listener;
        // getNextStartedService takes that started Intent.
        Intent headless = shadowOf(app).getNextStartedService();
        assertEquals("com.example.HeadlessService", headless.getComponent().getClassName());
        assertEquals("activitychange", headless.getStringExtra(HeadlessEventTx.EXTRA_EVENT));
        // The params extra is a JSON string, and its "activity" field carries the first
        // constructor argument of the event.
        assertEquals("walking", new JSONObject(headless.getStringExtra(HeadlessEventTx.EXTRA_PARAMS)).getString("activity"));

        // A new foreground window: buffered until the app calls ready() again.
        Robolectric.buildActivity(Activity.class).setup();
        events.emit("heartbeat", "three");
        shadowOf(Looper.getMainLooper()).idle();
        // "three" is still held back: after the new activity appears, delivery waits for another
        // ready().
        assertEquals(Arrays.asList("one"), delivered);
        events.ready();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("one", "three"), delivered);
    }
}
