/*
 * Carries a detected activity and its confidence, and renders them as a map or as JSON.
 */
package com.dorbefen.locationmanager.event;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Payload of "activitychange": the detected motion activity and its confidence (0-100).
 */
public class ActivityChangeEvent {
    private final String activityName;
    private final int confidence;

    public ActivityChangeEvent(String activityName, int confidence) {
        this.activityName = activityName;
        this.confidence = confidence;
    }

    public String getActivityName() {
        return activityName;
    }

    public int getConfidence() {
        return confidence;
    }

    /**
     * The keys are "activity" and "confidence". toJson builds on this map, so changing a key here
     * changes both outputs.
     */
    public Map<String, Object> toMap() {
        Map<String, Object> map = new HashMap<>();
        map.put("activity", activityName);
        map.put("confidence", confidence);
        return map;
    }

    public JSONObject toJson() {
        return new JSONObject(toMap());
    }
}
