/*
 * Static permission checks against the given Context; canRunExpeditedWork builds on
 * hasLocationPermission.
 */
package com.dorbefen.locationmanager.location;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

/** Location permission checks. */
public final class LocationAuthorization {
    private LocationAuthorization() {
    }

    /**
     * Either fine or coarse location is enough, so an app granted only coarse location gets true
     * here.
     */
    public static boolean hasLocationPermission(Context context) {
        return granted(context, Manifest.permission.ACCESS_FINE_LOCATION)
                || granted(context, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /** Expedited work may start a location FGS from the background: needs background location on Q+. */
    public static boolean canRunExpeditedWork(Context context) {
        // Below Android Q there is no separate background-location permission, so foreground
        // location alone passes there.
        return hasLocationPermission(context) && (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
                || granted(context, Manifest.permission.ACCESS_BACKGROUND_LOCATION));
    }

    private static boolean granted(Context context, String permission) {
        // checkSelfPermission reports the grant as it is now, so a permission revoked later reads
        // false on the next call.
        return context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }
}
