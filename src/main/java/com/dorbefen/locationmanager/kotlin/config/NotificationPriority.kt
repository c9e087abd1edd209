package com.dorbefen.locationmanager.kotlin.config

/**
 * Notification priorities from -2 to 2. fromValue maps any other number, such as 5, to LOW rather
 * than DEFAULT.
 */
enum class NotificationPriority(val value: Int) {
    MIN(-2),
    LOW(-1),
    DEFAULT(0),
    HIGH(1),
    MAX(2);

    companion object {
        fun fromValue(value: Int): NotificationPriority =
                NotificationPriority.entries.find { it.value == value } ?: LOW
    }
}
