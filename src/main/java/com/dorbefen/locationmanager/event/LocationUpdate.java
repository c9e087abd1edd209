package com.dorbefen.locationmanager.event;

import android.location.Location;

/** Payload of the TSEventBus "locationUpdate" event: one fix and the moving state it arrived in. */
public final class LocationUpdate {
    public final Location location;
    public final boolean isMoving;

    public LocationUpdate(Location location, boolean isMoving) {
        this.location = location;
        this.isMoving = isMoving;
    }
}
