/*
 * Exposes an HttpResponse read-only, and each property reads the wrapped response on every access.
 * HttpService.post reports a request that could not be sent with status 0.
 */
package com.dorbefen.locationmanager.kotlin.events

import com.dorbefen.locationmanager.http.HttpResponse

/** An event with the response to a sync request. */
class HttpEvent internal constructor(
    private val response: HttpResponse,
) {
    val status: Int
        get() = response.status

    val responseText: String?
        get() = response.responseText

    val isSuccess: Boolean
        get() = response.isSuccess

    override fun toString(): String = "HttpEvent(status=$status, responseText=$responseText)"
}
