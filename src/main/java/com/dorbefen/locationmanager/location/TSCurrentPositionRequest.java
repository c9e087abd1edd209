package com.dorbefen.locationmanager.location;

import android.content.Context;

import com.dorbefen.locationmanager.adapter.callback.TSLocationCallback;

import org.json.JSONObject;

/** A one-off position request for {@link TSLocationManager#getCurrentPosition}. */
public class TSCurrentPositionRequest {
    private final int samples;
    private final boolean persist;
    private final long maximumAge;
    private final double desiredAccuracy;
    private final int timeout;
    private final JSONObject extras;
    private final TSLocationCallback callback;

    protected TSCurrentPositionRequest(Builder b) {
        samples = b.samples;
        persist = b.persist;
        maximumAge = b.maximumAge;
        desiredAccuracy = b.desiredAccuracy;
        timeout = b.timeout;
        extras = b.extras;
        callback = b.callback;
    }

    /** Fixes to collect at most; the most accurate one answers. */
    public int getSamples() { return samples; }

    public boolean getPersist() { return persist; }

    /** Age (ms) up to which the last good fix answers at once; 0 = always fetch. */
    public long getMaximumAge() { return maximumAge; }

    /** Accuracy (m) that ends sampling early; 0 = none. */
    public double getDesiredAccuracy() { return desiredAccuracy; }

    /** Seconds. */
    public int getTimeout() { return timeout; }

    public JSONObject getExtras() { return extras; }

    public TSLocationCallback getCallback() { return callback; }

    public static class Builder {
        protected int samples = 3;
        protected boolean persist = true;
        protected long maximumAge = 0;
        protected double desiredAccuracy = 0;
        protected int timeout = 30;
        protected JSONObject extras;
        protected TSLocationCallback callback;

        /** The context is not needed: the request runs in TSLocationManager's. */
        public Builder(Context context) {
        }

        public Builder setSamples(int samples) { this.samples = samples; return this; }

        public Builder setPersist(boolean persist) { this.persist = persist; return this; }

        public Builder setMaximumAge(long ms) { this.maximumAge = ms; return this; }

        public Builder setDesiredAccuracy(double meters) { this.desiredAccuracy = meters; return this; }

        public Builder setTimeout(int seconds) { this.timeout = seconds; return this; }

        public Builder setExtras(JSONObject extras) { this.extras = extras; return this; }

        public Builder setCallback(TSLocationCallback callback) { this.callback = callback; return this; }

        public TSCurrentPositionRequest build() {
            return new TSCurrentPositionRequest(this);
        }
    }
}
