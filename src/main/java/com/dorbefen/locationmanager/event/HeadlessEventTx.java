/*
 * Delivers a headless event by starting the configured service with the event name and its JSON
 * payload as intent extras. The app settings are read fresh on every call, so a config change
 * applies to the next event.
 */
package com.dorbefen.locationmanager.event;

import android.content.Context;
import android.content.Intent;

import com.dorbefen.locationmanager.config.TSConfig;
import com.dorbefen.locationmanager.config.state.AppState;
import com.dorbefen.locationmanager.logger.TSLog;

/**
 * Hands a headless event to the service named by app.headlessJobService (extras
 * {@link #EXTRA_EVENT} and {@link #EXTRA_PARAMS}) when app.enableHeadless is on; drops it otherwise.
 */
public final class HeadlessEventTx {

    public static final String EXTRA_EVENT = "event";
    public static final String EXTRA_PARAMS = "params";

    private HeadlessEventTx() {}

    public static void fire(HeadlessEvent event) {
        Context context = event.getContext();
        AppState app = TSConfig.getInstance(context).app();
        // An empty service name is treated like headless being off, so setClassName is never given
        // a blank class.
        if (!app.enableHeadless || app.headlessJobService.isEmpty()) {
            TSLog.logger.debug("Headless event dropped (enableHeadless off): " + event.getName());
            return;
        }
        Intent intent = new Intent()
                .setClassName(context, app.headlessJobService)
                .putExtra(EXTRA_EVENT, event.getName())
                .putExtra(EXTRA_PARAMS, event.getEventJson());
        try {
            // startService returns null when no matching service exists; that case is logged
            // instead of thrown.
            if (context.startService(intent) == null) {
                TSLog.logger.warn(TSLog.warn("Headless service not found: " + app.headlessJobService));
            }
        } catch (IllegalStateException | SecurityException e) {
            TSLog.logger.warn(TSLog.warn("Headless event " + event.getName() + " not delivered: " + e.getMessage()));
        }
    }
}
