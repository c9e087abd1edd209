package com.dorbefen.locationmanager.event;

import org.json.JSONObject;

/** Payload of "motionchange": the fix at which the SDK changed between moving and stationary. */
public class MotionChangeEvent {
    private final LocationEvent locationEvent;

    public MotionChangeEvent(LocationEvent locationEvent) {
        this.locationEvent = locationEvent;
    }

    public LocationEvent getLocationEvent() {
        return locationEvent;
    }

    public JSONObject toJson() {
        return locationEvent.toJson();
    }
}
