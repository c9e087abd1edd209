/*
 * Wraps a heartbeat event and exposes its location as a LocationEvent that is built once, on first
 * access, along with JSON and map forms of the event.
 */
package com.dorbefen.locationmanager.kotlin.events

import com.dorbefen.locationmanager.event.HeartbeatEvent as TSHeartbeatEvent
import com.dorbefen.locationmanager.event.LocationEvent as TSLocationEvent

import org.json.JSONObject

/**
 * An event emitted on each `heartbeat`.
 */
class HeartbeatEvent internal constructor(
    private val event: TSHeartbeatEvent,
) {
    /**
     * Null when the heartbeat has no location or building the event fails, including when the
     * build returns null.
     */
    val location: LocationEvent? by lazy {
        event.location?.let {
            try {
                LocationEvent(TSLocationEvent.buildWithTSLocation(it)!!)
            } catch (e: Exception) {
                // no location when it can't be built
                null
            }
        }
    }

    fun toJson(): JSONObject = event.toJson()

    fun toMap(): Map<String, Any> = event.toMap()
}
