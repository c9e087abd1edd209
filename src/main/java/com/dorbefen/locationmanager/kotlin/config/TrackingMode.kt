package com.dorbefen.locationmanager.kotlin.config

/** Signals plugin how to track location */
enum class TrackingMode(
    val value: Int,
) {
    GEOFENCE(0),

    /** The default mode, also used for unknown values */
    LOCATION(1),
    ;

    companion object {
        /**
         * Any unmatched value, such as 5, falls back to LOCATION instead of failing.
         */
        fun fromValue(value: Int): TrackingMode = TrackingMode.entries.firstOrNull { it.value == value } ?: LOCATION
    }
}
