/*
 * Drives PermissionManager requests under Robolectric and checks that each request ends in exactly
 * the expected listener callbacks. Recorder logs callback names in arrival order, so a test can
 * check the outcome and also that nothing arrived twice. A test starts a request, idles the main
 * looper so the prompt is shown, and answers by calling onRequestPermissionsResult on the host
 * fragment the manager attached, found by its tag. Advancing the looper clock with idleFor is what
 * fires retries and timeouts. setUp resets the manager's state for the application before fetching
 * it, so pending requests, retries and timers from one test cannot reach the next.
 */
package com.dorbefen.locationmanager.history;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.pm.PackageManager;
import android.os.Looper;

import androidx.fragment.app.FragmentActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PermissionManagerTest {

    static final String FINE = Manifest.permission.ACCESS_FINE_LOCATION;
    static final List<String> PERMS = Collections.singletonList(FINE);

    /**
     * Keeps each callback name in order in calls and keeps the DenialReport from the last
     * onDenied.
     */
    static final class Recorder implements PermissionListener {
        final List<String> calls = new ArrayList<>();
        DenialReport report;

        @Override public void onGranted() { calls.add("granted"); }
        @Override public void onDenied(DenialReport r) { calls.add("denied"); report = r; }
        @Override public void onAbandoned() { calls.add("abandoned"); }
    }

    Application app;
    PermissionManager manager;
    Recorder listener = new Recorder();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Reset comes before getInstance so the instance used here starts with no activity and no
        // queued requests.
        PermissionManager.reset(app);
        manager = PermissionManager.getInstance(app);
    }

    /**
     * Runs only the main-looper tasks that are already due. Delayed work needs idleFor, which also
     * moves the clock forward.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    Activity hostActivity() {
        // setup() takes the activity through create, start and resume before it is handed to the
        // manager.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        manager.setActivity(activity);
        return activity;
    }

    static PermissionHostFragment.PlatformHostFragment host(Activity activity) {
        return (PermissionHostFragment.PlatformHostFragment) activity.getFragmentManager()
                .findFragmentByTag(PermissionHostFragment.PlatformHostFragment.FRAGMENT_TAG);
    }

    /**
     * Sends the results straight to the platform host with its request code, then idles so
     * anything the manager posts in response runs before the test asserts.
     */
    static void answer(Activity activity, String[] perms, int... results) {
        host(activity).onRequestPermissionsResult(PermissionHostFragment.PlatformHostFragment.REQUEST_CODE, perms, results);
        idle();
    }

    // setActivity lets the request show on that activity; the result reaches the listener once.
    @Test
    public void requestShowsOnTheActivityAndReportsOnce() {
        Activity activity = hostActivity();
        manager.request(PERMS, listener);
        idle();

        // A non-null mCallback shows that the host holds a pending request.
        assertNotNull(host(activity).mCallback);
        answer(activity, new String[]{FINE}, PackageManager.PERMISSION_GRANTED);
        // Running past the timeout after the answer checks that the timeout does not add a second
        // callback.
        idleFor(PermissionManager.REQUEST_TIMEOUT_MS);

        assertEquals(Collections.singletonList("granted"), listener.calls);
    }

    // An AndroidX activity asks through its own host, which the first request attaches.
    @Test
    public void fragmentActivityAsksThroughItsHostOnFirstUse() {
        // A FragmentActivity is asked through PermissionHostFragment on the support fragment
        // manager, with that class's own tag and request code rather than the platform host's.
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        manager.setActivity(activity);
        manager.request(PERMS, listener);
        idle();

        PermissionHostFragment host = (PermissionHostFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(PermissionHostFragment.FRAGMENT_TAG);
        host.onRequestPermissionsResult(PermissionHostFragment.REQUEST_CODE, new String[]{FINE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        idle();
        assertEquals(Collections.singletonList("granted"), listener.calls);
    }

    @Test
    public void deniedResultListsTheDenial() {
        Activity activity = hostActivity();
        manager.request(PERMS, listener);
        idle();
        // A denial arrives as one onDenied whose report names each permission that was refused.
        answer(activity, new String[]{FINE}, PackageManager.PERMISSION_DENIED);

        assertEquals(Collections.singletonList("denied"), listener.calls);
        assertEquals(1, listener.report.denials.size());
        assertEquals(FINE, listener.report.denials.get(0).permission);
    }

    @Test
    public void emptyResultIsAskedAgainAfterTheRetryDelay() {
        Activity activity = hostActivity();
        manager.request(PERMS, listener);
        idle();
        // An empty results array means no answer: the host's pending callback is cleared and a new
        // ask waits for RETRY_DELAY_MS.
        answer(activity, new String[0]);
        assertNull(host(activity).mCallback);

        idleFor(PermissionManager.RETRY_DELAY_MS);
        assertNotNull(host(activity).mCallback);
        answer(activity, new String[]{FINE}, PackageManager.PERMISSION_GRANTED);

        assertEquals(Collections.singletonList("granted"), listener.calls);
    }

    @Test
    public void emptyResultsBeyondTheAttemptsAbandonTheRequest() {
        Activity activity = hostActivity();
        manager.request(PERMS, listener);
        idle();
        // Sends MAX_ATTEMPTS + 1 empty answers. The listener must stay silent before each one, and
        // only the last one gives up.
        for (int i = 0; i <= PermissionManager.MAX_ATTEMPTS; i++) {
            assertEquals(Collections.emptyList(), listener.calls);
            answer(activity, new String[0]);
            idleFor(PermissionManager.RETRY_DELAY_MS);
        }
        // Giving up is reported as onAbandoned followed by onDenied, in that order.
        assertEquals(List.of("abandoned", "denied"), listener.calls);
    }

    @Test
    public void timeoutAbandonsOnceAndLateResultIsIgnored() {
        Activity activity = hostActivity();
        manager.request(PERMS, listener);
        idle();
        // With no answer at all, the timeout alone abandons the request.
        idleFor(PermissionManager.REQUEST_TIMEOUT_MS);
        assertEquals(List.of("abandoned", "denied"), listener.calls);

        // A grant arriving after the timeout changes nothing, because the request has already
        // ended.
        answer(activity, new String[]{FINE}, PackageManager.PERMISSION_GRANTED);
        assertEquals(List.of("abandoned", "denied"), listener.calls);
    }

    @Test
    public void withoutActivityTheHeldStateDecides() {
        // With no activity set nothing can be shown, so the outcome follows what the app holds:
        // abandoned and denied first, then granted once the shadow grants the permission.
        manager.request(PERMS, listener);
        idle();
        assertEquals(List.of("abandoned", "denied"), listener.calls);

        shadowOf(app).grantPermissions(FINE);
        Recorder second = new Recorder();
        manager.request(PERMS, second);
        idle();
        assertEquals(Collections.singletonList("granted"), second.calls);
    }

    @Test
    public void queuedRequestAnsweredByTheSameResultIsNotAskedAgain() {
        Activity activity = hostActivity();
        Recorder second = new Recorder();
        manager.request(PERMS, listener);
        // Two requests for the same permission are queued before idling. One answer settles both,
        // and the empty callback afterwards shows that the second was never shown.
        manager.request(PERMS, second);
        idle();
        answer(activity, new String[]{FINE}, PackageManager.PERMISSION_GRANTED);

        assertEquals(Collections.singletonList("granted"), listener.calls);
        assertEquals(Collections.singletonList("granted"), second.calls);
        assertNull(host(activity).mCallback);
    }

    @Test
    public void emptyPermissionListIsGranted() {
        // With nothing to ask for, the request counts as granted.
        manager.request(Collections.emptyList(), listener);
        idle();
        assertEquals(Collections.singletonList("granted"), listener.calls);
    }
}
