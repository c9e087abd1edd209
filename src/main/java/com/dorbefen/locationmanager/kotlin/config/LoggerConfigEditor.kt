/*
 * Write-only logger settings applied to an Editor that the caller commits, so reading any property
 * throws. logLevel is stored as its integer value, and debug goes to the editor's isDebug field.
 */
package com.dorbefen.locationmanager.kotlin.config

import com.dorbefen.locationmanager.config.edit.Editor

class LoggerConfigEditor internal constructor(private val editor: Editor) {
    var logMaxDays: Int
        @JvmName("getLogMaxDays") get() = throw UnsupportedOperationException()
        @JvmName("setLogMaxDays") set(value) { editor.logger().logMaxDays = value }

    var logLevel: LogLevel
        @JvmName("getLogLevel") get() = throw UnsupportedOperationException()
        @JvmName("setLogLevel") set(value) { editor.logger().logLevel = value.value }

    var debug: Boolean
        @JvmName("getDebug") get() = throw UnsupportedOperationException()
        @JvmName("setDebug") set(value) { editor.logger().isDebug = value }
}
