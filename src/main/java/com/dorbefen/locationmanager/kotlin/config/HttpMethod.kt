/*
 * Maps a stored HTTP method string to an enum entry, falling back to POST.
 */
package com.dorbefen.locationmanager.kotlin.config

enum class HttpMethod(val value: String) {
    POST("POST"),
    PUT("PUT"),
    PATCH("PATCH");

    companion object {
        /**
         * Matching is exact: "put" and "GET" both give POST.
         */
        fun fromValue(value: String): HttpMethod {
            return HttpMethod.entries.find { it.value == value } ?: POST
        }
    }
}
