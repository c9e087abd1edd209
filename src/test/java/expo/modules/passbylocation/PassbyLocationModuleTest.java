/*
 * Tests, under Robolectric, the location module that the JavaScript side calls, together with its
 * tracking service, receivers and widget. module.call runs a named method and returns its value.
 * startTracking stores the settings in the "passby_location" preferences and asks for
 * TrackingService, which the track helper then builds from the started intent. The interval of the
 * last request registered with the shadow LocationManager shows which path is in use. That is the
 * platform provider, or the fused path with motion transitions when Play services and the activity
 * permission are present. setUp resets static service state because the tests share it.
 */
package expo.modules.passbylocation;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.View;
import android.widget.TextView;

import com.example.passby.R;
import com.google.android.gms.common.internal.safeparcel.SafeParcelableSerializer;
import com.google.android.gms.location.ActivityTransitionEvent;
import com.google.android.gms.location.ActivityTransitionResult;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import kotlin.Unit;
import unnamed.FakeMotionReceiver;
import unnamed.HeadlessTaskService;
import unnamed.MotionRecognition;
import unnamed.PassbyLocationModule;

@RunWith(RobolectricTestRunner.class)
public class PassbyLocationModuleTest {
    private Application app;
    private PassbyLocationModule module;
    private LocationManager lm;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // GPS is enabled by default; one test turns it off to reach the network fallback.
        lm = app.getSystemService(LocationManager.class);
        shadowOf(lm).setProviderEnabled("gps", true);
        module = new PassbyLocationModule(app);
        HeadlessTaskService.wakeLock = null;
        TrackingService.instance = null;
    }

    private SharedPreferences prefs() {
        // Mode 0 is private access; the module keeps its enabled, debug, forcePlatform and mode
        // keys here.
        return app.getSharedPreferences("passby_location", 0);
    }

    /** JS starts tracking, then the system starts the service it asked for. */
    private ServiceController<TrackingService> track(boolean debug, boolean forcePlatform) {
        // The second argument is stored as "debug" and the third as "forcePlatform".
        assertEquals(Boolean.TRUE, module.call("startTracking", debug, forcePlatform));
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(TrackingService.class.getName(), started.getComponent().getClassName());
        // Robolectric only records the start, so the service is built from the same intent and run
        // through onCreate and onStartCommand.
        return Robolectric.buildService(TrackingService.class, started).create().startCommand(0, 1);
    }

    private long lastGpsInterval() {
        // Every mode change registers a new request, so the last one holds the interval now in
        // force.
        List<android.location.LocationRequest> requests = shadowOf(lm).getLocationRequests("gps");
        return requests.get(requests.size() - 1).getIntervalMillis();
    }

    private static Intent transitions(ActivityTransitionEvent... events) {
        // Packs the events as the serialized result bytes that the activity receiver reads from
        // the intent.
        return new Intent().putExtra(MotionRecognition.EXTRA_RESULT,
                SafeParcelableSerializer.serializeToBytes(new ActivityTransitionResult(Arrays.asList(events))));
    }

    private void installPlayServices() {
        PackageInfo gms = new PackageInfo();
        gms.packageName = "com.google.android.gms";
        // With this package installed, isPlayServicesAvailable reports true; granting the activity
        // permission allows transition updates.
        gms.versionCode = 12451000;
        shadowOf(app.getPackageManager()).installPackage(gms);
        shadowOf(app).grantPermissions(Manifest.permission.ACTIVITY_RECOGNITION);
    }

    @Test
    public void startTrackingRunsTheForegroundServiceWithPlatformUpdates() {
        installPlayServices();
        // Debug and forcePlatform are both on, so the platform path runs even with Play services
        // installed.
        TrackingService service = track(true, true).get();

        assertTrue(prefs().getBoolean("enabled", false));
        assertTrue(prefs().getBoolean("debug", false));
        assertTrue(prefs().getBoolean("forcePlatform", false));
        // The service runs in the foreground under notification id 7301 on the "passby-tracking"
        // channel, which it creates.
        assertEquals(7301, shadowOf(service).getLastForegroundNotificationId());
        Notification n = shadowOf(service).getLastForegroundNotification();
        assertEquals("passby-tracking", n.getChannelId());
        assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals("service", n.category);
        assertEquals("Looking for friends nearby", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertNotNull(app.getSystemService(NotificationManager.class).getNotificationChannel("passby-tracking"));
        assertSame(service, TrackingService.instance);
        // Moving mode asks GPS for a fix every 10 s.
        assertEquals(10_000L, lastGpsInterval());
        assertEquals(Boolean.TRUE, module.call("isTracking"));
        // The forced platform path registers no motion transitions.
        assertNull(service.getMotionIntent());
    }

    @Test
    public void aFixReachesTheHeadlessTaskWithTheWakeLockHeld() {
        track(false, false);
        Location fix = new Location("gps");
        fix.setLatitude(52.5);
        fix.setLongitude(13.4);
        fix.setTime(1_700_000_000_000L);
        // The fix has no accuracy set, and the task bundle then carries 9999.0 for it.
        shadowOf(lm).simulateLocation(fix);
        shadowOf(getMainLooper()).idle();

        Intent task = shadowOf(app).getNextStartedService();
        assertEquals(PassbyTaskService.class.getName(), task.getComponent().getClassName());
        Bundle b = task.getExtras();
        assertEquals("location", b.getString("type"));
        assertEquals(52.5, b.getDouble("lat"), 0);
        assertEquals(13.4, b.getDouble("lon"), 0);
        assertEquals(9999.0, b.getDouble("accuracy"), 0);
        // The fix time in milliseconds is sent as a double, so 1_700_000_000_000 arrives as
        // 1.7e12.
        assertEquals(1.7e12, b.getDouble("at"), 0);
        assertEquals("moving", b.getString("mode"));
        // The wake lock is held once the headless task is started and stays held until that
        // service is destroyed.
        assertTrue(HeadlessTaskService.wakeLock.isHeld());

        ServiceController<PassbyTaskService> headless = Robolectric.buildService(PassbyTaskService.class, task).create().startCommand(0, 1);
        // The headless service stops itself after handling the task.
        assertTrue(shadowOf(headless.get()).isStoppedBySelf());
        headless.destroy();
        assertFalse(HeadlessTaskService.wakeLock.isHeld());
    }

    @Test
    public void setModeStoresOnlyMovingOrIdleAndPicksTheInterval() {
        track(false, true);
        // setMode returns Unit, the value of a Kotlin function with no result.
        assertEquals(Unit.INSTANCE, module.call("setMode", "idle"));
        assertEquals("idle", module.call("getMode"));
        // Idle mode on the platform path polls every 90 s.
        assertEquals(90_000L, lastGpsInterval());
        // An unknown mode such as "running" is dropped, and the stored mode stays idle.
        module.call("setMode", "running");
        assertEquals("idle", module.call("getMode"));
        module.call("setMode", "moving");
        // Back in moving mode, the interval returns to 10 s.
        assertEquals(10_000L, lastGpsInterval());
    }

    @Test
    public void withPlayServicesMotionTransitionsSwitchTheMode() {
        installPlayServices();
        assertEquals(Boolean.TRUE, module.call("isPlayServicesAvailable"));
        ServiceController<TrackingService> controller = track(false, false);
        // Without debug or forcePlatform, and with Play services present, the service registers a
        // motion intent.
        assertNotNull(controller.get().getMotionIntent());
        shadowOf(lm).simulateLocation(new Location("gps"));
        shadowOf(getMainLooper()).idle();
        // A fix still reaches the headless task on this path.
        assertEquals(PassbyTaskService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        module.call("setMode", "idle");
        // With motion transitions registered, idle mode polls every 120 s instead of 90 s.
        assertEquals(120_000L, lastGpsInterval());
        // A delivered transition switches the mode back to moving and the interval back to 10 s.
        MotionRecognition.deliver(app, new ActivityTransitionResult(Collections.singletonList(new ActivityTransitionEvent(7, 0, 0L))));
        shadowOf(getMainLooper()).idle();
        assertEquals("moving", module.call("getMode"));
        assertEquals(10_000L, lastGpsInterval());

        controller.destroy();
        // Destroying the service clears its motion intent.
        assertNull(controller.get().getMotionIntent());
    }

    @Test
    public void withoutMotionPermissionTheFusedPathRegistersNoTransitionsAndIdlesAt90s() {
        installPlayServices();
        shadowOf(app).denyPermissions(Manifest.permission.ACTIVITY_RECOGNITION);
        // Without the permission, no motion intent is registered and idle mode falls back to 90 s,
        // as on the platform path.
        assertNull(track(false, false).get().getMotionIntent());
        module.call("setMode", "idle");
        assertEquals(90_000L, lastGpsInterval());
    }

    @Test
    public void withoutGpsThePlatformPathFallsBackToTheNetworkProvider() {
        shadowOf(lm).setProviderEnabled("gps", false);
        shadowOf(lm).setProviderEnabled("network", true);
        track(false, false);
        // With GPS off, the first request goes to the network provider at the moving interval of
        // 10 s.
        assertEquals(10_000L, shadowOf(lm).getLocationRequests("network").get(0).getIntervalMillis());
    }

    @Test
    public void activityReceiverTakesTheLastEventAndIgnoresEmptyResults() {
        ActivityReceiver receiver = new ActivityReceiver();
        // An intent with no result and a result with no events both leave the mode unset.
        receiver.onReceive(app, new Intent());
        receiver.onReceive(app, transitions());
        assertFalse(prefs().contains("mode"));
        // Only the last event of a result counts: type 3 ends as "still" here, and type 0 ends as
        // "moving" below.
        receiver.onReceive(app, transitions(new ActivityTransitionEvent(7, 0, 0L), new ActivityTransitionEvent(3, 0, 0L)));
        assertEquals("still", module.call("getMode"));
        receiver.onReceive(app, transitions(new ActivityTransitionEvent(3, 0, 0L), new ActivityTransitionEvent(0, 0, 0L)));
        assertEquals("moving", module.call("getMode"));
    }

    @Test
    public void fakeMotionIsHeardOnlyInDebugWhileRunning() {
        installPlayServices();
        ServiceController<TrackingService> controller = track(false, false);
        // A run without debug has no fake-motion receiver.
        assertNull(controller.get().getFakeMotionReceiver());
        controller.destroy();

        ServiceController<TrackingService> debug = track(true, false);
        assertTrue(debug.get().getFakeMotionReceiver() instanceof FakeMotionReceiver);
        // In debug, the receiver takes the mode from the broadcast's "mode" extra; here that is
        // idle, with the 120 s interval.
        app.sendBroadcast(new Intent("com.example.passby.FAKE_MOTION").putExtra("mode", "idle"));
        shadowOf(getMainLooper()).idle();
        assertEquals("idle", module.call("getMode"));
        assertEquals(120_000L, lastGpsInterval());
        debug.destroy();
        // Once the service is destroyed, its receiver no longer hears the broadcast, so the mode
        // stays idle.
        app.sendBroadcast(new Intent("com.example.passby.FAKE_MOTION").putExtra("mode", "moving"));
        shadowOf(getMainLooper()).idle();
        assertEquals("idle", module.call("getMode"));
    }

    @Test
    public void updateWidgetShowsTheFriendsOnEveryPlacedWidget() {
        int id = shadowOf(AppWidgetManager.getInstance(app)).createWidget(FriendsWidget.class, R.layout.friends_widget);
        // The friend names arrive as a JSON array string. They are stored as given under "friends"
        // and drawn into the slots in order, and unused slots stay empty.
        assertEquals(Unit.INSTANCE, module.call("updateWidget", "[\"Ann\",\"Bob\"]"));
        assertEquals("[\"Ann\",\"Bob\"]", app.getSharedPreferences("passby_widget", 0).getString("friends", null));
        View view = shadowOf(AppWidgetManager.getInstance(app)).getViewFor(id);
        assertEquals("Ann", ((TextView) view.findViewById(R.id.friend_1)).getText().toString());
        assertEquals("Bob", ((TextView) view.findViewById(R.id.friend_2)).getText().toString());
        assertEquals("", ((TextView) view.findViewById(R.id.friend_3)).getText().toString());

        // A widget placed after the update still shows the stored names.
        int placedLater = shadowOf(AppWidgetManager.getInstance(app)).createWidget(FriendsWidget.class, R.layout.friends_widget);
        View later = shadowOf(AppWidgetManager.getInstance(app)).getViewFor(placedLater);
        assertEquals("Ann", ((TextView) later.findViewById(R.id.friend_1)).getText().toString());
    }

    @Test
    public void stopTrackingAndTheStateQueries() {
        // Defaults: not enabled, moving, not tracking, and no Play services because none is
        // installed here.
        assertEquals(Boolean.FALSE, module.call("isEnabled"));
        assertEquals("moving", module.call("getMode"));
        assertEquals(Boolean.FALSE, module.call("isTracking"));
        assertEquals(Boolean.FALSE, module.call("isPlayServicesAvailable"));
        assertEquals(Boolean.FALSE, module.call("isBackgroundRestricted"));
        assertEquals(Boolean.FALSE, module.call("isIgnoringBatteryOptimizations"));
        shadowOf(app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        assertEquals(Boolean.TRUE, module.call("isIgnoringBatteryOptimizations"));

        // stopTracking reports whether tracking was on: false before any start, true after one,
        // and it clears enabled.
        assertEquals(Boolean.FALSE, module.call("stopTracking"));
        module.call("startTracking", false, false);
        assertEquals(Boolean.TRUE, module.call("stopTracking"));
        assertEquals(Boolean.FALSE, module.call("isEnabled"));

        // Opens the app's detail page in system settings, using a package: URI.
        module.call("openAppSettings");
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", settings.getAction());
        assertEquals("package:" + app.getPackageName(), settings.getDataString());
    }

    @Test
    public void aStoppedStateMakesTheServiceStopItself() {
        // With enabled false, a started service stops itself and leaves instance null.
        prefs().edit().putBoolean("enabled", false).apply();
        TrackingService service = Robolectric.buildService(TrackingService.class).create().startCommand(0, 1).get();
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertNull(TrackingService.instance);
    }

    @Test
    public void bootReceiverRestartsOnlyWhileEnabledAndOnlyForItsActions() {
        BootReceiver receiver = new BootReceiver();
        // A boot while disabled starts nothing. Once enabled, a screen-on intent is still ignored,
        // while a package-replaced intent restarts the service.
        receiver.onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertNull(shadowOf(app).getNextStartedService());
        prefs().edit().putBoolean("enabled", true).apply();
        receiver.onReceive(app, new Intent(Intent.ACTION_SCREEN_ON));
        assertNull(shadowOf(app).getNextStartedService());
        receiver.onReceive(app, new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        assertEquals(TrackingService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }
}
