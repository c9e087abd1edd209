/*
 * Subclasses the current-position request and its builder only so that getCurrentPosition can
 * recognize it with instanceof and run it as a geofence-trigger action; its fields and defaults
 * are the parent's.
 */
package com.dorbefen.locationmanager.location;

import android.content.Context;

/** The confirmation fix GeofencingProcessor asks for before trusting a deferred transition. */
public class TSGeofenceTriggerRequest extends TSCurrentPositionRequest {
    protected TSGeofenceTriggerRequest(Builder b) {
        super(b);
    }

    public static class Builder extends TSCurrentPositionRequest.Builder {
        public Builder(Context context) {
            super(context);
        }

        @Override
        public TSGeofenceTriggerRequest build() {
            return new TSGeofenceTriggerRequest(this);
        }
    }
}
