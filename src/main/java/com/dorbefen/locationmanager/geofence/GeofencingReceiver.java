/*
 * Receives geofence transition broadcasts and hands them to GeofencingProcessor, keeping the
 * broadcast alive with goAsync. getPendingIntent builds the PendingIntent for geofence
 * registration. It uses a fixed data URI and request code with FLAG_UPDATE_CURRENT, so repeated
 * calls update one intent rather than creating new ones. onReceive first ensures the plugin
 * singleton exists and drains failed service launches. It then parses the event and finishes the
 * broadcast when the processor runs the supplied callback or after timeoutMillis, whichever comes
 * first.
 */
package com.dorbefen.locationmanager.geofence;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.service.AbstractService;
import com.dorbefen.locationmanager.util.Util;
import com.google.android.gms.location.GeofencingEvent;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Broadcast receiver for {@code tslocationmanager://geofence/events}.
 *
 * Geofencing events are handed to {@link GeofencingProcessor}.
 */
public class GeofencingReceiver extends BroadcastReceiver {

    public static final int requestCode = 0;

    /** Upper bound before the async broadcast is finished, kept below the receiver's ANR limit. */
    public static final long timeoutMillis = 7500L;
    /**
     * Extra wait between the completion signal and pendingResult.finish.
     */
    public static final long finishDelayMillis = 500L;

    public static PendingIntent getPendingIntent(Context context) {
        Intent intent = new Intent(context, GeofencingReceiver.class);
        intent.setData(Uri.parse("tslocationmanager://geofence/events"));
        return PendingIntent.getBroadcast(context, requestCode, intent,
                Util.getPendingIntentFlags(PendingIntent.FLAG_UPDATE_CURRENT));
    }

    @Override public void onReceive(Context context, Intent intent) {
        // Make sure the plugin is initialized before the event is processed.
        try {
            // A bootstrap failure is only logged; the event is still processed.
            BackgroundGeolocation.getInstance(context.getApplicationContext());
        } catch (Exception e) {
            TSLog.logger.error(TSLog.error("GeofencingReceiver bootstrap failed: " + e.getMessage()), e);
        }
        AbstractService.drainFailedLaunches(context.getApplicationContext(), "geofence-delivery");

        final GeofencingEvent event = GeofencingEvent.fromIntent(intent);
        // No goAsync has been taken yet, so returning here ends the broadcast normally.
        if (event == null) {
            TSLog.logger.warn(TSLog.warn("GeofencingReceiver: GeofencingEvent.fromIntent returned null <IGNORED>"));
            return;
        }

        final PendingResult pendingResult = goAsync();
        final AtomicBoolean finished = new AtomicBoolean(false);
        final Handler handler = new Handler(Looper.getMainLooper());
        // Runs once, either on completion of processing or on timeout, and finishes the broadcast.
        final Runnable timeoutRunnable = new Runnable() {
            @Override public void run() {
                // compareAndSet turns any second call into a no-op, whether from the processor or
                // the timeout, so finish is scheduled exactly once.
                if (finished.compareAndSet(false, true)) {
                    // Drops the pending timeout post when the processor completes first.
                    handler.removeCallbacks(this);
                    handler.postDelayed(pendingResult::finish, finishDelayMillis);
                }
            }
        };

        // Armed before processing starts, so a processor that never calls back still releases the
        // broadcast after 7500 ms plus the 500 ms delay.
        handler.postDelayed(timeoutRunnable, timeoutMillis);
        GeofencingProcessor.handleGeofencingEvent(
                context.getApplicationContext(), event, timeoutRunnable);
    }

}
