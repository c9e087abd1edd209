package com.dorbefen.locationmanager.kotlin.config

/**
 * Log levels by integer value. fromValue returns OFF for any unmatched number, such as 7 or -1.
 */
enum class LogLevel(val value: Int) {
    OFF(0),
    ERROR(1),
    WARNING(2),
    INFO(3),
    DEBUG(4),
    VERBOSE(5);

    companion object {
        fun fromValue(value: Int): LogLevel =
                LogLevel.entries.find { it.value == value } ?: OFF
    }
}
