package com.dorbefen.locationmanager.kotlin.events

import com.dorbefen.locationmanager.event.ActivityChangeEvent as TSActivityChangeEvent

import org.json.JSONObject

/**
 * An event with the current motion activity.
 */
class ActivityChangeEvent internal constructor(
    private val event: TSActivityChangeEvent,
) {
    /** All motion-activities being tracked (eg: `still`, `on_foot`, `in_vehicle`, etc) */
    val activities: List<String>
        get() =
            event
                .toMap()["activities"]
                ?.let { it as? List<*> }
                ?.map { "$it" }
                ?: listOf(activity)

    /** The activity detected. */
    val activity: String
        get() = event.activityName

    /**
     * Falls back to 100 when the map has no numeric "confidence"; a fractional value is truncated
     * by toInt().
     */
    val confidence: Int
        get() =
            event
                .toMap()["confidence"]
                ?.let { it as? Number }
                ?.toInt()
                ?: 100

    fun toJson(): JSONObject = event.toJson()

    /**
     * The same map that activities and confidence are read from.
     */
    fun toMap(): Map<String, Any> = event.toMap()
}
