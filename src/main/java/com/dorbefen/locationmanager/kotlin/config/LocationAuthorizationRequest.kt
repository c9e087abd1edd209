/*
 * Maps a stored authorization request string to an enum entry, falling back to ALWAYS.
 */
package com.dorbefen.locationmanager.kotlin.config

enum class LocationAuthorizationRequest(val value: String) {
    ALWAYS("Always"),
    WHEN_IN_USE("WhenInUse"),
    ANY("Any");

    companion object {
        /**
         * Case matters: "whenInUse" gives ALWAYS, not WHEN_IN_USE.
         */
        fun fromValue(value: String): LocationAuthorizationRequest {
            return entries.find { it.value == value } ?: ALWAYS
        }
    }
}
