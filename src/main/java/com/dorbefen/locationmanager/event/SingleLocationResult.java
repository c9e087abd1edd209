package com.dorbefen.locationmanager.event;

import android.location.Location;

import androidx.work.Data;

/**
 * Result of a one-shot location request: the outcome code, the obtained {@link Location}
 * and the original input data of the request.
 */
public final class SingleLocationResult {

    /** Outcome code of the request. */
    public final int action;

    /** The obtained location. */
    public final Location location;

    /** The original input data of the request. */
    public final Data inputData;

    /**
     * The fields are assigned exactly as passed, with no null checks and no copy of the Location.
     */
    public SingleLocationResult(int action, Location location, Data inputData) {
        this.action = action;
        this.location = location;
        this.inputData = inputData;
    }
}
