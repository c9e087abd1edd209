/*
 * Tests the foreground-service launch gate. A refused start is recorded in a static pending list
 * and closes the gate. While the gate is closed, event delivery is held back until a later drain
 * starts the service. RefusingContext throws on foreground starts until refuse is cleared. The
 * pending list, the gate and the manager singletons are reset before each test because every test
 * shares them.
 */
package com.dorbefen.locationmanager.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Looper;

import com.dorbefen.locationmanager.event.EventManager;
import com.dorbefen.locationmanager.lifecycle.LifecycleManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AbstractServiceTest {

    /** Refuses foreground-service starts while {@code refuse} is set, as Android 12+ does in the background. */
    static class RefusingContext extends ContextWrapper {
        /**
         * Starts as true, so a new RefusingContext refuses until the test clears the flag.
         */
        boolean refuse = true;

        RefusingContext(Application app) { super(app); }

        @Override
        public ComponentName startForegroundService(Intent intent) {
            if (refuse) throw new IllegalStateException("startForegroundService() not allowed");
            return super.startForegroundService(intent);
        }
    }

    Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        AbstractService.failedLaunches.clear();
        FgsLaunchGate.open("test");
        // Nulling these makes the next getInstance build fresh managers, so no listener or held
        // event carries over between tests.
        LifecycleManager.instance = null;
        EventManager.instance = null;
    }

    @Test
    public void aRefusedLaunchPausesDeliveryUntilDrained() {
        EventManager events = EventManager.getInstance(app);
        events.ready();
        List<Object> delivered = new ArrayList<>();
        events.addListener("heartbeat", delivered::add);
        RefusingContext context = new RefusingContext(app);

        // launch reports the refusal by returning false instead of throwing, and the gate closes.
        assertFalse(AbstractService.launch(context, new Intent(app, TrackingService.class)));
        assertTrue(FgsLaunchGate.isServiceLaunchGateClosed());
        events.emit("heartbeat", "held");
        shadowOf(Looper.getMainLooper()).idle();
        // Nothing is delivered while the gate is closed, even after the main looper runs.
        assertTrue(delivered.isEmpty());

        // A drain that is still refused keeps the launch pending and the gate closed.
        AbstractService.drainFailedLaunches(context, "still background");
        assertTrue(FgsLaunchGate.isServiceLaunchGateClosed());

        context.refuse = false;
        AbstractService.drainFailedLaunches(context, "geofence-delivery");
        assertFalse(FgsLaunchGate.isServiceLaunchGateClosed());
        // The wrapper passes the start on to the application, so the application's shadow records
        // the service.
        assertEquals(TrackingService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        shadowOf(Looper.getMainLooper()).idle();
        // Once the gate opens, the held event arrives on the next looper pass.
        assertEquals(Arrays.asList("held"), delivered);
    }

    @Test
    public void theTrackingServiceRunsInTheForegroundWithTheSdkNotification() {
        // Robolectric runs onCreate and then onStartCommand with flags 0 and start id 1.
        TrackingService service = Robolectric.buildService(TrackingService.class).create().startCommand(0, 1).get();
        assertEquals(AbstractService.NOTIFICATION_ID, shadowOf(service).getLastForegroundNotificationId());
        assertFalse(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void drainingNothingIsANoOpAndStopForgetsPendingLaunches() {
        // With nothing pending, a drain starts no service.
        AbstractService.drainFailedLaunches(app, "empty");
        assertNull(shadowOf(app).getNextStartedService());

        AbstractService.launch(new RefusingContext(app), new Intent(app, TrackingService.class));
        // stop drops the pending launch and reopens the gate.
        AbstractService.stop(app, TrackingService.class);
        assertTrue(AbstractService.failedLaunches.isEmpty());
        assertFalse(FgsLaunchGate.isServiceLaunchGateClosed());
    }
}
