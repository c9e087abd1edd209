/*
 * Holds the immutable HTTP sync settings. The no-argument constructor delegates its defaults to
 * the full constructor by position.
 */
package com.dorbefen.locationmanager.config.state;

import org.json.JSONObject;

/** The "http" group. Constructor parameters follow the field names in alphabetical order. */
public final class HttpState {
    public final boolean autoSync;
    /** 0 or less syncs on every persist. */
    public final int autoSyncThreshold;
    public final boolean batchSync;
    public final boolean disableAutoSyncOnCellular;
    /**
     * JSONObject is mutable, so the final reference does not stop its contents from changing. Each
     * default state gets its own new instance for headers and params.
     */
    public final JSONObject headers;
    public final int maxBatchSize;
    public final String method;
    public final JSONObject params;
    public final String rootProperty;
    public final int timeout;
    /** Empty disables sync. */
    public final String url;

    public HttpState() {
        // Defaults are autoSync on, threshold 0, batch and cellular flags off, maxBatchSize -1,
        // method POST, rootProperty "location", timeout 60000 and an empty url.
        this(true, 0, false, false, new JSONObject(), -1, "POST", new JSONObject(), "location", 60000, "");
    }

    public HttpState(boolean autoSync, int autoSyncThreshold, boolean batchSync, boolean disableAutoSyncOnCellular, JSONObject headers, int maxBatchSize, String method, JSONObject params, String rootProperty, int timeout, String url) {
        this.autoSync = autoSync;
        this.autoSyncThreshold = autoSyncThreshold;
        this.batchSync = batchSync;
        this.disableAutoSyncOnCellular = disableAutoSyncOnCellular;
        this.headers = headers;
        this.maxBatchSize = maxBatchSize;
        this.method = method;
        this.params = params;
        this.rootProperty = rootProperty;
        this.timeout = timeout;
        this.url = url;
    }
}
