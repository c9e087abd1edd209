package com.dorbefen.locationmanager.kotlin.config

/**
 * Persistence modes by integer value, with -1 for GEOFENCE. fromValue turns unknown numbers, such
 * as 3, into ALL.
 */
enum class PersistMode(val value: Int) {
    ALL(2),
    LOCATION(1),
    NONE(0),
    GEOFENCE(-1);

    companion object {
      fun fromValue(value: Int): PersistMode =
        PersistMode.entries.find { it.value == value } ?: ALL
    }
}
