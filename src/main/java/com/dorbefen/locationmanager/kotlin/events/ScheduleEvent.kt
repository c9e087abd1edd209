package com.dorbefen.locationmanager.kotlin.events

import org.json.JSONObject

/** An event at a schedule boundary, with the config state then. */
class ScheduleEvent internal constructor(
    val state: JSONObject,
) {
    override fun toString(): String = "ScheduleEvent($state)"
}
