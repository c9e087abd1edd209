package com.dorbefen.locationmanager.location;

import android.content.Context;
import android.location.Location;

import com.dorbefen.locationmanager.config.TSConfig;
import com.dorbefen.locationmanager.event.LocationUpdate;
import com.dorbefen.locationmanager.geofence.StationaryGeofenceMonitor;
import com.dorbefen.locationmanager.util.TSEventBus;

/** Keeps the SLC stationary fence ({@link StationaryGeofenceMonitor#STATIONARY_GEOFENCE_ID}) at the latest fix. */
public class SlcLocationProvider {
    private static SlcLocationProvider instance;

    private final Context context;
    public final StationaryGeofenceMonitor monitor;

    public SlcLocationProvider(Context context) {
        this.context = context.getApplicationContext();
        this.monitor = new StationaryGeofenceMonitor(this.context, StationaryGeofenceMonitor.STATIONARY_GEOFENCE_ID);
    }

    public static synchronized SlcLocationProvider getInstance(Context context) {
        if (instance == null) {
            instance = new SlcLocationProvider(context);
        }
        return instance;
    }

    /** Re-centres an armed fence on a fix newer than its centre; otherwise does nothing. */
    public void maybeRecenterMovingGeofence(Location location) {
        Location center = monitor.getCenter();
        if (location == null || center == null || location.getTime() <= center.getTime()) return;
        monitor.arm(location);
    }

    /** An exit of the SLC fence: the fix goes out as "locationUpdate" and the fence follows it. */
    public void onStationaryExit(Location location) {
        if (location == null) {
            Location center = monitor.getCenter();
            if (center != null) monitor.arm(center);
            return;
        }
        TSEventBus.get().emit("locationUpdate",
                new LocationUpdate(location, TSConfig.getInstance(context).getIsMoving()));
        monitor.arm(location);
    }
}
