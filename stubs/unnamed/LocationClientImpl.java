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

import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.Priority;
import com.google.android.gms.tasks.CancellationToken;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Play services' FusedLocationProviderClient. Hands every call on to the framework
 * LocationManager; PendingIntent updates carry a LocationResult under its real extra key.
 */
public class LocationClientImpl {
    public static final String EXTRA_LOCATION_RESULT = "com.google.android.gms.location.EXTRA_LOCATION_RESULT";

    final Context context;
    private final LocationManager locationManager;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<PendingIntent, LocationListener> intentListeners = new HashMap<>();

    public LocationClientImpl(Context context) {
        this.context = context;
        this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /** One fresh fix (or a last known one younger than maxUpdateAgeMillis); null after durationMillis. */
    public Task<Location> getCurrentLocation(CurrentLocationSpec spec, CancellationToken token) {
        checkPermission();
        Location last = newestLastKnown(locationManager);
        if (last != null && spec.getMaxUpdateAgeMillis() > 0 && ageMillis(last) <= spec.getMaxUpdateAgeMillis()) {
            return Tasks.forResult(last);
        }
        TaskCompletionSource<Location> task = new TaskCompletionSource<>();
        LocationListener listener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                handler.removeCallbacksAndMessages(task);
                locationManager.removeUpdates(this);
                task.trySetResult(location);
            }
        };
        Runnable timeout = () -> {
            locationManager.removeUpdates(listener);
            task.trySetResult(null);
        };
        if (token != null) {
            token.onCanceledRequested(() -> {
                handler.removeCallbacksAndMessages(task);
                locationManager.removeUpdates(listener);
                task.trySetException(new java.util.concurrent.CancellationException("getCurrentLocation cancelled"));
            });
        }
        locationManager.requestLocationUpdates(providerFor(spec.getPriority()), 0L, 0f, listener, Looper.getMainLooper());
        handler.postAtTime(timeout, task, SystemClock.uptimeMillis() + spec.getDurationMillis());
        return task.getTask();
    }

    /** The newest last known fix over all providers, or null. */
    public Task<Location> getLastLocation() {
        checkPermission();
        // Gives the newest framework fix across providers; the fused client answers from its own
        // cache, which may hold a different fix.
        return Tasks.forResult(newestLastKnown(locationManager));
    }

    public void requestLocationUpdates(LocationRequest request, PendingIntent pendingIntent) {
        checkPermission();
        LocationListener listener = location -> {
            Intent fill = new Intent();
            fill.putExtra(EXTRA_LOCATION_RESULT, LocationResult.create(Collections.singletonList(location)));
            try {
                pendingIntent.send(context, 0, fill);
            } catch (PendingIntent.CanceledException e) {
                removeLocationUpdates(pendingIntent);
            }
        };
        synchronized (intentListeners) {
            LocationListener old = intentListeners.put(pendingIntent, listener);
            if (old != null) locationManager.removeUpdates(old);
        }
        // Only the provider, minimum interval and distance reach LocationManager, so updates may
        // come as often as getMinUpdateIntervalMillis allows; the fused client aims at
        // getIntervalMillis, stops after getMaxUpdates and can batch by getMaxUpdateDelayMillis,
        // none of which happens here.
        locationManager.requestLocationUpdates(providerFor(request.getPriority()), request.getMinUpdateIntervalMillis(),
                request.getMinUpdateDistanceMeters(), listener, Looper.getMainLooper());
    }

    public void removeLocationUpdates(PendingIntent pendingIntent) {
        LocationListener listener;
        synchronized (intentListeners) {
            listener = intentListeners.remove(pendingIntent);
        }
        if (listener != null) locationManager.removeUpdates(listener);
    }

    public void requestUpdates(LocationRequest request, LocationListener listener, Looper looper) {
        checkPermission();
        String provider = locationManager.getAllProviders().contains("fused") ? "fused"
                : (request.getPriority() == Priority.PRIORITY_HIGH_ACCURACY ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER);
        locationManager.requestLocationUpdates(provider, request.getIntervalMillis(), request.getMinUpdateDistanceMeters(),
                listener, looper);
    }

    public void removeUpdates(LocationListener listener) {
        locationManager.removeUpdates(listener);
    }

    /**
     * Each priority maps to one framework provider; the fused provider instead blends GPS, Wi-Fi,
     * cell and sensor data.
     */
    static String providerFor(int priority) {
        switch (priority) {
            case Priority.PRIORITY_HIGH_ACCURACY: return LocationManager.GPS_PROVIDER;
            case Priority.PRIORITY_PASSIVE: return LocationManager.PASSIVE_PROVIDER;
            default: return LocationManager.NETWORK_PROVIDER;
        }
    }

    /** The newest last known fix over all providers, or null (the geofencing engine seeds from it too). */
    static Location newestLastKnown(LocationManager locationManager) {
        Location best = null;
        for (String provider : locationManager.getAllProviders()) {
            Location l = locationManager.getLastKnownLocation(provider);
            if (l != null && (best == null || l.getElapsedRealtimeNanos() > best.getElapsedRealtimeNanos())) {
                best = l;
            }
        }
        return best;
    }

    private static long ageMillis(Location l) {
        return (SystemClock.elapsedRealtimeNanos() - l.getElapsedRealtimeNanos()) / 1_000_000L;
    }

    private void checkPermission() {
        if (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            throw new SecurityException("Client must have ACCESS_COARSE_LOCATION or ACCESS_FINE_LOCATION permission");
        }
    }
}
