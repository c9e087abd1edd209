package com.dorbefen.locationmanager.kotlin.events

import com.dorbefen.locationmanager.event.AuthorizationEvent as TSAuthorizationEvent
import com.dorbefen.locationmanager.util.Util

import org.json.JSONObject

/**
 * An event containing authorization details when posting to an Authorization API
 */
class AuthorizationEvent internal constructor(
    private val event: TSAuthorizationEvent,
) {
    /** Error message, or `null`. */
    val error: String?
        get() = event.error

    /** Received HTTP response from server */
    val response: Map<String, Any>?
        get() = event.response?.let { Util.toMap(it) }

    /**
     * Status code as reported by the wrapped event, whether or not isSuccess is true.
     */
    val statusCode: Int
        get() = event.statusCode

    /** Whether the request was successful. */
    val isSuccess: Boolean
        get() = event.isSuccessful

    fun toJson(): JSONObject = event.toJson()

    /**
     * Delegates to the wrapped event; response here is not converted through Util.toMap.
     */
    fun toMap(): Map<String, Any> = event.toMap()
}
