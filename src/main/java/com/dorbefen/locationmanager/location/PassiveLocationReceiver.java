package com.dorbefen.locationmanager.location;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;

import com.google.android.gms.location.LocationResult;
import com.dorbefen.locationmanager.config.TSConfig;
import com.dorbefen.locationmanager.event.LocationUpdate;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.util.TSEventBus;

/**
 * Receives passive location updates registered by
 * {@link PassiveLocationProvider}, filters them and emits accepted fixes
 * through {@link TSEventBus}.
 */
public class PassiveLocationReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Only intents carrying a LocationResult hold a Location.
        if (!LocationResult.hasResult(intent)) return;
        LocationResult result = TSLocationManager.extractResult(intent);
        if (result == null) return;
        Location location = result.getLastLocation();
        if (location == null) return;

        // Log receipt metadata — age tells how long ago this location was computed.
        long ageSeconds = (System.currentTimeMillis() - location.getTime()) / 1000;
        TSLog.logger.debug(TSLog.info("Passive location: "
                + location.getLatitude() + ", " + location.getLongitude()
                + ", acy: " + location.getAccuracy() + "m"
                + ", age: " + ageSeconds + "s"));

        // Run through PassiveLocationProvider's own filter pipeline before emitting.
        if (!PassiveLocationProvider.getInstance(context).evaluateLocation(location)) {
            return;
        }

        // The moving flag is read from config when the fix is emitted, not when it was recorded.
        TSEventBus.get().emit("locationUpdate",
                new LocationUpdate(location, TSConfig.getInstance(context).getIsMoving()));

        // Let the moving-state geofence recenter on this fix.
        SlcLocationProvider.getInstance(context).maybeRecenterMovingGeofence(location);
    }

}
