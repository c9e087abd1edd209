/*
 * Runtime exception that carries a numeric code alongside its message.
 */
package com.dorbefen.locationmanager.kotlin

class LocationError(val code: Int, message: String) : RuntimeException(message)
