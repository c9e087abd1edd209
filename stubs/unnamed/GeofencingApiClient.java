// Stand-in for Play services' GeofencingClient: one process-wide fence registry fed by the framework
// LocationManager's passive provider. Transitions go to the registered PendingIntent with the extras
// the real service sends (read back by GeofencingEvent.fromIntent).
package unnamed;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.gms.common.internal.safeparcel.SafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelableSerializer;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofenceStatusCodes;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

public final class GeofencingApiClient {
    public static final String EXTRA_ERROR_CODE = "gms_error_code";
    public static final String EXTRA_TRANSITION = "com.google.android.location.intent.extra.transition";
    public static final String EXTRA_GEOFENCE_LIST = "com.google.android.location.intent.extra.geofence_list";
    public static final String EXTRA_TRIGGERING_LOCATION = "com.google.android.location.intent.extra.triggering_location";
    private static final int UNKNOWN = 0, IN = 1, OUT = 2;

    private static final class Entry {
        final Geofence fence;
        final PendingIntent pi;
        final int initialTrigger;
        final long expiresAt;
        int state = UNKNOWN;
        Runnable dwell;

        Entry(Geofence fence, PendingIntent pi, int initialTrigger) {
            this.fence = fence;
            this.pi = pi;
            this.initialTrigger = initialTrigger;
            this.expiresAt = fence.getExpirationTime() != Geofence.NEVER_EXPIRE ? fence.getExpirationTime() : Long.MAX_VALUE;
        }
    }

    /** One delivery: a transition of some fences to one PendingIntent. */
    private static final class Delivery {
        final PendingIntent pi;
        final int transition;
        final ArrayList<SafeParcelable> fences = new ArrayList<>();

        Delivery(PendingIntent pi, int transition) {
            this.pi = pi;
            this.transition = transition;
        }
    }

    final Context context;
    private final LocationManager locationManager;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<String, Entry> registry = new LinkedHashMap<>();
    private final LocationListener listener = this::onLocation;
    private boolean listening;
    private Location lastFix;

    GeofencingApiClient(Context context) {
        this.context = context;
        this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public Task<Void> addGeofences(GeofenceRequest request, PendingIntent pi) {
        if (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            throw new SecurityException("ACCESS_FINE_LOCATION is required to add geofences");
        }
        List<Delivery> out = new ArrayList<>();
        Location last = LocationClientImpl.newestLastKnown(locationManager);
        synchronized (this) {
            List<Entry> added = new ArrayList<>();
            // Fences are added without any limit; Play services fails the task with
            // GEOFENCE_TOO_MANY_GEOFENCES past 100 active fences per app, and with
            // GEOFENCE_TOO_MANY_PENDING_INTENTS past five PendingIntents.
            for (Geofence fence : request.geofences) {
                Entry entry = new Entry(fence, pi, request.initialTrigger);
                cancelDwell(registry.put(fence.getRequestId(), entry));
                added.add(entry);
            }
            if (!listening) {
                // The passive provider is the only source, so fences are checked only when some
                // other request produces a fix; Play services requests location itself while
                // fences are active.
                locationManager.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, 0L, 0f, listener, Looper.getMainLooper());
                listening = true;
            }
            if (last != null) {
                lastFix = last;
                evaluate(last, added, out);
            }
        }
        send(out, last);
        return Tasks.forResult(null);
    }

    public Task<Void> removeGeofences(PendingIntent pi) {
        synchronized (this) {
            removeWhere(e -> pi.equals(e.pi));
        }
        return Tasks.forResult(null);
    }

    public Task<Void> removeGeofences(List<String> ids) {
        synchronized (this) {
            removeWhere(e -> ids.contains(e.fence.getRequestId()));
        }
        return Tasks.forResult(null);
    }

    private void removeWhere(Predicate<Entry> match) {
        for (Iterator<Entry> it = registry.values().iterator(); it.hasNext(); ) {
            Entry e = it.next();
            if (match.test(e)) {
                cancelDwell(e);
                it.remove();
            }
        }
        if (registry.isEmpty() && listening) {
            locationManager.removeUpdates(listener);
            listening = false;
        }
    }

    private void onLocation(Location fix) {
        List<Delivery> out = new ArrayList<>();
        List<PendingIntent> pis = new ArrayList<>();
        synchronized (this) {
            lastFix = fix;
            if (!locationManager.isLocationEnabled()) {
                // Location turned off: the service reports GEOFENCE_NOT_AVAILABLE and drops every fence.
                for (Entry e : registry.values()) if (!pis.contains(e.pi)) pis.add(e.pi);
                removeWhere(e -> true);
            } else {
                long now = SystemClock.elapsedRealtime();
                // Expired fences leave the registry only when a fix arrives; Play services removes
                // a fence once its expiration time passes.
                removeWhere(e -> e.expiresAt <= now);
                evaluate(fix, registry.values(), out);
            }
        }
        for (PendingIntent pi : pis) {
            Intent fill = new Intent();
            fill.putExtra(EXTRA_ERROR_CODE, GeofenceStatusCodes.GEOFENCE_NOT_AVAILABLE);
            send(pi, fill);
        }
        send(out, fix);
    }

    private void evaluate(Location fix, Collection<Entry> entries, List<Delivery> out) {
        float[] dist = new float[1];
        for (Entry e : entries) {
            Location.distanceBetween(fix.getLatitude(), fix.getLongitude(), e.fence.getLatitude(), e.fence.getLongitude(), dist);
            boolean inside = dist[0] <= e.fence.getRadius();
            int prev = e.state;
            e.state = inside ? IN : OUT;
            int types = e.fence.getTransitionTypes();
            // The first known state fires only the request's initial triggers.
            int allowed = (prev == UNKNOWN) ? (types & e.initialTrigger) : types;
            if (inside && prev != IN) {
                if ((allowed & Geofence.GEOFENCE_TRANSITION_ENTER) != 0) collect(out, e.pi, Geofence.GEOFENCE_TRANSITION_ENTER, e.fence);
                if ((allowed & Geofence.GEOFENCE_TRANSITION_DWELL) != 0) startDwell(e);
            } else if (!inside && prev != OUT) {
                cancelDwell(e);
                if ((allowed & Geofence.GEOFENCE_TRANSITION_EXIT) != 0) collect(out, e.pi, Geofence.GEOFENCE_TRANSITION_EXIT, e.fence);
            }
        }
    }

    private void startDwell(Entry e) {
        e.dwell = () -> {
            List<Delivery> out = new ArrayList<>();
            Location fix;
            synchronized (this) {
                if (registry.get(e.fence.getRequestId()) != e || e.state != IN) return;
                e.dwell = null;
                fix = lastFix;
                collect(out, e.pi, Geofence.GEOFENCE_TRANSITION_DWELL, e.fence);
            }
            send(out, fix);
        };
        handler.postDelayed(e.dwell, e.fence.getLoiteringDelay());
    }

    private void cancelDwell(Entry e) {
        if (e != null && e.dwell != null) {
            handler.removeCallbacks(e.dwell);
            e.dwell = null;
        }
    }

    private static void collect(List<Delivery> out, PendingIntent pi, int transition, Geofence fence) {
        for (Delivery d : out) {
            if (d.transition == transition && d.pi.equals(pi)) {
                d.fences.add((SafeParcelable) fence);
                return;
            }
        }
        Delivery d = new Delivery(pi, transition);
        d.fences.add((SafeParcelable) fence);
        out.add(d);
    }

    private void send(List<Delivery> out, Location fix) {
        for (Delivery d : out) {
            Intent fill = new Intent();
            fill.putExtra(EXTRA_ERROR_CODE, -1);
            fill.putExtra(EXTRA_TRANSITION, d.transition);
            SafeParcelableSerializer.serializeIterableToIntentExtra(d.fences, fill, EXTRA_GEOFENCE_LIST);
            fill.putExtra(EXTRA_TRIGGERING_LOCATION, fix);
            send(d.pi, fill);
        }
    }

    private void send(PendingIntent pi, Intent fill) {
        try {
            pi.send(context, 0, fill);
        } catch (PendingIntent.CanceledException e) {
            removeGeofences(pi);
        }
    }
}
