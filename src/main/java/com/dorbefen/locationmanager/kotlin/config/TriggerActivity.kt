/*
 * Names the activities that may trigger location services, and converts lists of them to and from
 * comma-separated text.
 */
package com.dorbefen.locationmanager.kotlin.config

/** Gate certain `activity`s to trigger location-services. */
enum class TriggerActivity(
    val value: String,
) {
    WALKING("walking"),
    ON_FOOT("on_foot"),
    RUNNING("running"),
    ON_BICYCLE("on_bicycle"),
    IN_VEHICLE("in_vehicle"),
    ;

    companion object {
        /**
         * Each piece is trimmed and unknown pieces are dropped. For example, "walking, foo"
         * decodes to [WALKING], and an empty string decodes to an empty list.
         */
        internal fun decode(stored: String): List<TriggerActivity> = stored.split(",").mapNotNull { it.trim().let(TriggerActivity::fromValue) }

        internal fun encode(list: List<TriggerActivity>): String = list.joinToString(",") { it.value }

        fun fromValue(value: String): TriggerActivity? = TriggerActivity.entries.firstOrNull { it.value == value }
    }
}
