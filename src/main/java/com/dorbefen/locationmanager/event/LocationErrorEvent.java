package com.dorbefen.locationmanager.event;

/** A failed location request; EventManager hands listeners only {@link #errorCode}. */
public final class LocationErrorEvent {
    public final int errorCode;

    public LocationErrorEvent(int errorCode) {
        this.errorCode = errorCode;
    }
}
