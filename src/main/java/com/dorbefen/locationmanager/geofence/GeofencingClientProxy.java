package com.dorbefen.locationmanager.geofence;

import android.app.PendingIntent;
import android.content.Context;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import java.util.List;
import java.util.concurrent.Executor;

import unnamed.GeofenceRequest;
import unnamed.GeofencingApiClient;
import unnamed.LocationApis;

/**
 * Thin proxy through which all geofence registration and removal calls are routed.
 * A test implementation may be installed via {@link #sApiForTest}.
 */
public final class GeofencingClientProxy {

    /**
     * Static access only.
     */
    private GeofencingClientProxy() {
    }

    // ---------------------------------------------------------------------------
    // Geofencing
    // ---------------------------------------------------------------------------

    /**
     * The subset of geofence APIs used by the plugin. Obtain an instance via {@link #get(Context)}.
     */
    public interface Api {
        /**
         * Registers geofences.
         *
         * @param request         the geofencing request.
         * @param pendingIntent   the PendingIntent delivered on a fence transition.
         * @param executor        executor used to dispatch success/failure listeners.
         * @param successListener invoked on registration success.
         * @param failureListener invoked on registration failure.
         */
        void addGeofences(GeofenceRequest request,
                          PendingIntent pendingIntent,
                          Executor executor,
                          OnSuccessListener<Void> successListener,
                          OnFailureListener failureListener);

        /** Removes geofences previously registered under {@code pendingIntent}. */
        void removeGeofences(PendingIntent pendingIntent);

        /**
         * Removes geofences by request id.
         *
         * @param requestIds      the geofence ids to remove.
         * @param executor        executor used to dispatch success/failure listeners.
         * @param successListener invoked on removal success.
         * @param failureListener invoked on failure.
         */
        void removeGeofences(List<String> requestIds,
                             Executor executor,
                             OnSuccessListener<Void> successListener,
                             OnFailureListener failureListener);
    }

    /**
     * When non-null, get() returns it unconditionally to every caller in the process until it is
     * cleared.
     */
    public static Api sApiForTest;


    /** Returns the test implementation if installed, else one backed by the geofencing client. */
    public static Api get(Context context) {
        // A new client and Api are built on each call; the application context keeps them from
        // holding an Activity.
        if (sApiForTest != null) return sApiForTest;
        final GeofencingApiClient client = LocationApis.getGeofencingClient(context.getApplicationContext());
        return new Api() {
            @Override
            public void addGeofences(GeofenceRequest request,
                                     PendingIntent pendingIntent,
                                     Executor executor,
                                     OnSuccessListener<Void> successListener,
                                     OnFailureListener failureListener) {
                // Listeners are attached to the task returned by the add call, so they report that
                // call's outcome.
                attachListeners(
                        client.addGeofences(request, pendingIntent),
                        executor,
                        successListener,
                        failureListener);
            }

            // No listeners are attached, so the outcome of this removal is never observed.
            @Override
            public void removeGeofences(PendingIntent pendingIntent) {
                client.removeGeofences(pendingIntent);
            }

            @Override
            public void removeGeofences(List<String> requestIds,
                                        Executor executor,
                                        OnSuccessListener<Void> successListener,
                                        OnFailureListener failureListener) {
                attachListeners(
                        client.removeGeofences(requestIds),
                        executor,
                        successListener,
                        failureListener);
            }
        };
    }

    /**
     * Each non-null listener is handed to the task together with the executor; a null listener is
     * simply skipped.
     */
    public static void attachListeners(Task<Void> task,
                                       Executor executor,
                                       OnSuccessListener<Void> successListener,
                                       OnFailureListener failureListener) {
        if (successListener != null) task.addOnSuccessListener(executor, successListener);
        if (failureListener != null) task.addOnFailureListener(executor, failureListener);
    }

}
