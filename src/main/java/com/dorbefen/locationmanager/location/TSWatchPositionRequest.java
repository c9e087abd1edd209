/*
 * Immutable settings for watchPosition, filled through its Builder: the gap between fixes, the
 * time each fix may take, persistence, extras and the user's callback. TSLocationManager copies
 * timeout, persist and extras into a one-sample request for each fix and waits the interval after
 * each answer or error before asking again.
 */
package com.dorbefen.locationmanager.location;

import android.content.Context;

import com.dorbefen.locationmanager.adapter.callback.TSLocationCallback;

import org.json.JSONObject;

/** A repeating position request for {@link TSLocationManager#watchPosition}. */
public class TSWatchPositionRequest {
    private final long interval;
    private final int timeout;
    private final boolean persist;
    private final JSONObject extras;
    private final TSLocationCallback callback;

    /**
     * The values are copied at build time, so changing the builder afterwards does not alter a
     * request already built.
     */
    protected TSWatchPositionRequest(Builder b) {
        interval = b.interval;
        timeout = b.timeout;
        persist = b.persist;
        extras = b.extras;
        callback = b.callback;
    }

    /** Milliseconds between fixes. */
    public long getInterval() { return interval; }

    /** Seconds each fix may take. */
    public int getTimeout() { return timeout; }

    public boolean getPersist() { return persist; }

    public JSONObject getExtras() { return extras; }

    public TSLocationCallback getCallback() { return callback; }

    public static class Builder {
        /**
         * Defaults are a 1000 ms interval, 60 s per fix, persisted, and no extras or callback. No
         * value is checked, so an interval of 0 or less reschedules the next fix without delay.
         */
        private long interval = 1000L;
        private int timeout = 60;
        private boolean persist = true;
        private JSONObject extras;
        private TSLocationCallback callback;

        /** The context is not needed: the request runs in TSLocationManager's. */
        public Builder(Context context) {
        }

        public Builder setInterval(long ms) { this.interval = ms; return this; }

        public Builder setTimeout(int seconds) { this.timeout = seconds; return this; }

        public Builder setPersist(boolean persist) { this.persist = persist; return this; }

        public Builder setExtras(JSONObject extras) { this.extras = extras; return this; }

        public Builder setCallback(TSLocationCallback callback) { this.callback = callback; return this; }

        public TSWatchPositionRequest build() {
            return new TSWatchPositionRequest(this);
        }
    }
}
