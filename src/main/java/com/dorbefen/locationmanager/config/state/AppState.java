/*
 * Holds the immutable app-lifecycle settings, including the nested notification group. The
 * no-argument constructor fills in defaults through the full constructor, matched by position to
 * the fields.
 */
package com.dorbefen.locationmanager.config.state;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/** The "app" group. Constructor parameters follow the field names in alphabetical order. */
public final class AppState {
    public final Map<String, String> backgroundPermissionRationale;
    public final boolean enableHeadless;
    public final boolean foregroundService;
    public final String headlessJobService;
    public final double heartbeatInterval;
    public final String mainActivityName;
    public final NotificationState notification;
    public final List<String> schedule;
    public final boolean scheduleUseAlarmManager;
    public final long serviceLaunchDelay;
    public final boolean startOnBoot;
    public final boolean stopOnTerminate;

    public AppState() {
        // Defaults are an empty rationale map and schedule, headless off, foreground service on,
        // empty service and activity names, heartbeat 0, delay 0, startOnBoot false and
        // stopOnTerminate true. The empty collections are immutable, so callers cannot add to
        // them.
        this(Collections.emptyMap(), false, true, "", 0d, "", new NotificationState(), Collections.emptyList(), false, 0L, false, true);
    }

    /**
     * Collections and the notification object are stored by reference, not copied. Whoever builds
     * this state must not change them afterwards if the snapshot is to stay fixed.
     */
    public AppState(Map<String, String> backgroundPermissionRationale, boolean enableHeadless, boolean foregroundService, String headlessJobService, double heartbeatInterval, String mainActivityName, NotificationState notification, List<String> schedule, boolean scheduleUseAlarmManager, long serviceLaunchDelay, boolean startOnBoot, boolean stopOnTerminate) {
        this.backgroundPermissionRationale = backgroundPermissionRationale;
        this.enableHeadless = enableHeadless;
        this.foregroundService = foregroundService;
        this.headlessJobService = headlessJobService;
        this.heartbeatInterval = heartbeatInterval;
        this.mainActivityName = mainActivityName;
        this.notification = notification;
        this.schedule = schedule;
        this.scheduleUseAlarmManager = scheduleUseAlarmManager;
        this.serviceLaunchDelay = serviceLaunchDelay;
        this.startOnBoot = startOnBoot;
        this.stopOnTerminate = stopOnTerminate;
    }
}
