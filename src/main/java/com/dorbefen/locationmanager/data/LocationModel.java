/*
 * Holds one stored location record: its row id, uuid, timestamp and JSON body, all fixed at
 * construction.
 */
package com.dorbefen.locationmanager.data;

import org.json.JSONObject;

/** One stored location record (a row of LocationDatabase). */
public class LocationModel {
    public final long id;
    public final String uuid;
    public final long timestamp;
    public final JSONObject json;

    public LocationModel(long id, String uuid, long timestamp, JSONObject json) {
        this.id = id;
        this.uuid = uuid;
        this.timestamp = timestamp;
        this.json = json;
    }

    @Override
    public String toString() {
        // Leaves out the timestamp and the JSON body, so log lines stay short.
        return "[LocationModel id=" + id + " uuid=" + uuid + "]";
    }
}
