/*
 * Checks ActivityMonitor, which keeps the latest detected motion in the static currentActivity and
 * judges it against the configured trigger activities and minimum confidence. setUp puts
 * currentActivity back to UNKNOWN and commits the triggers "walking,running" with no confidence
 * minimum. Tests feed results through onActivityDetected, or through MotionRecognition.deliver
 * while the monitor is started. They then read the verdicts or the emitted activitychange events.
 */
package com.dorbefen.locationmanager.history;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;

import com.dorbefen.locationmanager.config.TSConfig;
import com.dorbefen.locationmanager.config.edit.Editor;
import com.dorbefen.locationmanager.event.ActivityChangeEvent;
import com.dorbefen.locationmanager.event.EventManager;
import com.dorbefen.locationmanager.lifecycle.LifecycleManager;
import com.google.android.gms.location.ActivityTransitionEvent;
import com.google.android.gms.location.ActivityTransitionResult;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import unnamed.MotionRecognition;

@RunWith(RobolectricTestRunner.class)
public class ActivityMonitorTest {

    /**
     * These are the Play services DetectedActivity type codes used in the tests.
     */
    static final int IN_VEHICLE = 0, STILL = 3, WALKING = 7;

    Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // currentActivity is static and outlives each test, so it is reset before any
        // configuration is applied.
        ActivityMonitor.currentActivity.set(new ActivityMonitor.DetectedMotion(ActivityMonitor.UNKNOWN, 0));
        TSConfig.getInstance(app).reset();
        configure("walking,running", 0);
    }

    void configure(String triggerActivities, int minConfidence) {
        Editor editor = TSConfig.getInstance(app).edit();
        editor.activity().setTriggerActivities(triggerActivities).setMinimumActivityRecognitionConfidence(minConfidence);
        editor.commit();
    }

    @Test
    public void departureIsDeniedOnlyForAKnownActivityOutsideTheTriggers() {
        // Here both checks return true only for STILL, a known activity that is not in
        // walking,running. They return false for UNKNOWN and for WALKING.
        assertFalse(ActivityMonitor.isTriggerActivityActive(app));

        ActivityMonitor.onActivityDetected(app, STILL, 90);
        assertTrue(ActivityMonitor.isTriggerActivityActive(app));
        assertTrue(ActivityMonitor.isMotionActive(app));

        ActivityMonitor.onActivityDetected(app, WALKING, 90);
        assertFalse(ActivityMonitor.isTriggerActivityActive(app));
        assertFalse(ActivityMonitor.isMotionActive(app));
    }

    @Test
    public void emptyTriggerListDeniesNothing() {
        // With an empty trigger list, even IN_VEHICLE at full confidence gives false.
        configure("", 0);
        ActivityMonitor.onActivityDetected(app, IN_VEHICLE, 100);
        assertFalse(ActivityMonitor.isTriggerActivityActive(app));
    }

    @Test
    public void resultBelowTheMinimumConfidenceIsIgnored() {
        // With a minimum of 75, a result at confidence 50 leaves UNKNOWN in place, and a result at
        // 80 is accepted.
        configure("walking", 75);
        ActivityMonitor.onActivityDetected(app, STILL, 50);
        assertEquals(ActivityMonitor.UNKNOWN, ActivityMonitor.currentActivity.get().type);

        ActivityMonitor.onActivityDetected(app, STILL, 80);
        assertEquals(STILL, ActivityMonitor.currentActivity.get().type);
    }

    @Test
    public void newActivityIsEmittedOnce() {
        // Sets up a fresh EventManager and a started Activity, as EventManagerTest does, and marks
        // the manager ready so events reach the listener.
        LifecycleManager.instance = null;
        EventManager.instance = null;
        EventManager events = EventManager.getInstance(app);
        Robolectric.buildActivity(Activity.class).setup();
        events.ready();
        List<ActivityChangeEvent> received = new ArrayList<>();
        events.addListener("activitychange", (EventManager.EventListener<ActivityChangeEvent>) received::add);

        // The same activity arrives twice, but only one event is emitted. It carries the first
        // confidence, 80, and the repeat at 95 is not emitted.
        ActivityMonitor.onActivityDetected(app, WALKING, 80);
        ActivityMonitor.onActivityDetected(app, WALKING, 95);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, received.size());
        assertEquals("walking", received.get(0).getActivityName());
        assertEquals(80, received.get(0).toMap().get("confidence"));
    }

    @Test
    public void recognitionResultsArriveWhileStarted() {
        // While started, a delivered transition to IN_VEHICLE updates currentActivity. The
        // assertion after stop reads UNKNOWN rather than IN_VEHICLE or WALKING, which shows that
        // stopping clears the activity and the later result is not applied.
        ActivityMonitor.start(app);
        MotionRecognition.deliver(app, new ActivityTransitionResult(Collections.singletonList(new ActivityTransitionEvent(IN_VEHICLE, 0, 0L))));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(IN_VEHICLE, ActivityMonitor.currentActivity.get().type);

        ActivityMonitor.stop(app);
        MotionRecognition.deliver(app, new ActivityTransitionResult(Collections.singletonList(new ActivityTransitionEvent(WALKING, 0, 0L))));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ActivityMonitor.UNKNOWN, ActivityMonitor.currentActivity.get().type);
    }
}
