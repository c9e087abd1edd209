/*
 * Connects the SLC stationary fence to the StationaryExitStrategy hook by forwarding each exit to
 * the shared SlcLocationProvider.
 */
package com.dorbefen.locationmanager.location;

import android.content.Context;
import android.location.Location;

import com.dorbefen.locationmanager.geofence.StationaryExitStrategy;

/** Exit strategy for the SLC stationary fence. */
public class SlcStationaryExitStrategy implements StationaryExitStrategy {
    @Override
    public void onStationaryExit(Context context, Location location) {
        // A null location is passed on as is, and the provider then re-arms the fence at its old
        // centre.
        SlcLocationProvider.getInstance(context).onStationaryExit(location);
    }
}
