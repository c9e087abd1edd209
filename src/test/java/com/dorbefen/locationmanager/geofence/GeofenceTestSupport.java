/*
 * Shared fixture for the geofence tests. reset tears down the SDK singletons and static test hooks
 * and builds a fresh SDK on the Robolectric application. The helpers build fixes at metre offsets
 * from a fixed point, feed them to the shadow LocationManager, fire geofence transitions through
 * GeofencingReceiver's PendingIntent, and collect emitted events. Tests call reset first, because
 * fire and capture use the instances it creates. Each simulated input is followed by idle, so its
 * effects can be asserted at once.
 */
package com.dorbefen.locationmanager.geofence;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.config.TSConfig;
import com.dorbefen.locationmanager.data.DataStore;
import com.dorbefen.locationmanager.event.EventManager;
import com.dorbefen.locationmanager.history.GeofenceStore;
import com.dorbefen.locationmanager.history.LocationDatabase;
import com.dorbefen.locationmanager.history.LocationHistoryDAO;
import com.dorbefen.locationmanager.lifecycle.LifecycleManager;
import com.dorbefen.locationmanager.location.Odometer;
import com.dorbefen.locationmanager.location.PassiveLocationProvider;
import com.dorbefen.locationmanager.location.TSLocationManager;
import com.dorbefen.locationmanager.util.TSEventBus;
import com.google.android.gms.common.internal.safeparcel.SafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelableSerializer;
import com.google.android.gms.location.Geofence;

import org.greenrobot.eventbus.EventBus;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import unnamed.GeofencingApiClient;

/** A fresh SDK per test (the singletons outlive Robolectric's application), fixes and event capture. */
public final class GeofenceTestSupport {
    /**
     * This point is the centre of the circles made by circle and fire, and the origin that fix
     * offsets are measured from.
     */
    public static final double LAT = 45.5, LNG = -73.6;
    /**
     * Saved when the class loads, so reset can restore the original clock after a test replaces
     * it.
     */
    private static final StationaryExitVerifier.Clock DEFAULT_CLOCK = StationaryExitVerifier.clock;

    private GeofenceTestSupport() {}

    public static Context reset() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The old adapter is unregistered from the default EventBus before being dropped;
        // otherwise it would keep receiving events alongside the new one.
        if (BackgroundGeolocation.instance != null) EventBus.getDefault().unregister(BackgroundGeolocation.instance);
        BackgroundGeolocation.instance = null;
        TSConfig.instance = null;
        EventManager.instance = null;
        LifecycleManager.instance = null;
        Odometer.instance = null;
        PassiveLocationProvider.instance = null;
        DataStore.instance = null;
        LocationDatabase.instance = null;
        LocationHistoryDAO.INSTANCE = null;
        GeofenceStore.INSTANCE = null;
        TSGeofenceManager.instance = null;
        TSLocationManager.clearInstance();
        // Listeners registered on TSEventBus by an earlier SDK would otherwise still run.
        TSEventBus.get().listeners.clear();
        // Static hooks that individual tests replace go back to null or the saved default, so they
        // do not carry into the next test.
        GeofencingClientProxy.sApiForTest = null;
        StationaryGeofenceReceiver.resolver = null;
        StationaryExitVerifier.positionRequester = null;
        StationaryExitVerifier.clock = DEFAULT_CLOCK;
        // Fine, coarse and background location permissions are all granted before the SDK is
        // built.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        // Rebuilds the SDK on the current application after all the singletons above were cleared.
        BackgroundGeolocation.getInstance(app);
        // The test stands for an app with UI: events go to its listeners, not headless.
        LifecycleManager lifecycle = LifecycleManager.getInstance(app);
        lifecycle.handler.removeCallbacks(lifecycle.confirmHeadless);
        // Marking the manager ready means emitted events reach listeners instead of waiting in the
        // backlog.
        EventManager.getInstance(app).ready();
        return app;
    }

    /** A fix {@code north} metres north and {@code east} metres east of (LAT, LNG). */
    public static Location fix(double north, double east, float accuracy) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        // One degree of latitude is taken as 111,195 m. A degree of longitude shrinks by
        // cos(latitude): at 45.5° that factor is about 0.70, so a degree east spans about 77,900
        // m.
        l.setLatitude(LAT + north / 111_195.0);
        l.setLongitude(LNG + east / (111_195.0 * Math.cos(Math.toRadians(LAT))));
        l.setAccuracy(accuracy);
        l.setTime(System.currentTimeMillis());
        // The elapsed-realtime stamp is set as well, so the fix carries both its wall-clock time
        // and its boot-relative time.
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return l;
    }

    /** Feeds a fix to the framework LocationManager and lets the broadcasts run. */
    public static void simulate(Context context, Location fix) {
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        idle();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Builds a circle at (LAT, LNG) with the radius in metres, notifying on both entry and exit.
     */
    public static TSGeofence circle(String id, float radius) throws TSGeofence.Exception {
        return new TSGeofence.Builder().setIdentifier(id).setLatitude(LAT).setLongitude(LNG).setRadius(radius)
                .setNotifyOnEntry(true).setNotifyOnExit(true).build();
    }

    /** Sends GeofencingReceiver's PendingIntent as the geofencing service does. */
    public static void fire(Context context, int transition, Location trigger, String... ids) throws Exception {
        // Fills the extras the way the geofencing service does: the transition code, the
        // triggering geofences serialized as SafeParcelables, and the trigger location. Each fence
        // here is a fixed 200 m circle with the given id, whatever radius the stored geofence has.
        Intent fill = new Intent();
        fill.putExtra(GeofencingApiClient.EXTRA_TRANSITION, transition);
        List<SafeParcelable> fences = new ArrayList<>();
        for (String id : ids) {
            fences.add((SafeParcelable) new Geofence.Builder().setRequestId(id).setCircularRegion(LAT, LNG, 200f)
                    .setExpirationDuration(Geofence.NEVER_EXPIRE).setTransitionTypes(transition).build());
        }
        SafeParcelableSerializer.serializeIterableToIntentExtra(fences, fill, GeofencingApiClient.EXTRA_GEOFENCE_LIST);
        fill.putExtra(GeofencingApiClient.EXTRA_TRIGGERING_LOCATION, trigger);
        // Sends the receiver's own PendingIntent with fill merged in, then idles so the receiver
        // runs before fire returns.
        GeofencingReceiver.getPendingIntent(context).send(context, 0, fill);
        idle();
    }

    /** Collects the payloads of one EventManager event. */
    public static <T> List<T> capture(Context context, String event) {
        List<T> list = new ArrayList<>();
        // The cast only sets the listener's declared payload type. Because of erasure, a payload
        // of another type is still added, and it fails only when a test reads the element as T.
        EventManager.getInstance(context).addListener(event, (EventManager.EventListener<T>) list::add);
        return list;
    }
}
