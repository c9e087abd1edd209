package com.dorbefen.locationmanager.scheduler;

import org.json.JSONObject;

/** Payload of "schedule": the SDK state when a schedule boundary started or stopped tracking. */
public class ScheduleEvent {

    private final JSONObject state;

    public ScheduleEvent(JSONObject state) {
        this.state = state;
    }

    public JSONObject getState() {
        return state;
    }

    @Override
    public String toString() {
        return "ScheduleEvent" + state;
    }
}
