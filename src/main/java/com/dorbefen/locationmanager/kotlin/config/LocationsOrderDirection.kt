package com.dorbefen.locationmanager.kotlin.config

/**
 * Sort direction kept as a string. fromValue matches exactly and falls back to ASC, so "asc" gives
 * ASC.
 */
enum class LocationsOrderDirection(val value: String) {
    ASC("ASC"),
    DESC("DESC");

    companion object {
        fun fromValue(value: String): LocationsOrderDirection =
                LocationsOrderDirection.entries.find { it.value == value } ?: ASC
    }
}
