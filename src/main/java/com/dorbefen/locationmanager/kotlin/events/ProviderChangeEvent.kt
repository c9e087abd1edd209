package com.dorbefen.locationmanager.kotlin.events

import org.json.JSONObject

/**
 * An event when the location providers change. The state carries "enabled" (location on),
 * "gps" and "network".
 */
class ProviderChangeEvent internal constructor(
    private val state: JSONObject,
) {
    val enabled: Boolean
        get() = state.optBoolean("enabled")

    val gps: Boolean
        get() = state.optBoolean("gps")

    val network: Boolean
        get() = state.optBoolean("network")

    fun toJson(): JSONObject = state

    override fun toString(): String = "ProviderChangeEvent($state)"
}
