/*
 * Maps integer status codes 2 to 5 to statuses; fromValue returns DENIED for any other code.
 */
package com.dorbefen.locationmanager.kotlin

enum class PermissionStatus(val value: Int) {
    DENIED(2),
    ALWAYS(3),
    WHEN_IN_USE(4),
    DENIED_ALWAYS(5);

    companion object {
        fun fromValue(value: Int): PermissionStatus =
            entries.firstOrNull { it.value == value } ?: DENIED
    }
}
