/*
 * Typed read and write access to the logger settings in TSConfig. Getters read the logger state on
 * each access. Setters open an editor, change one field and commit at once. The level is stored as
 * an int and mapped through LogLevel.fromValue, so an unknown stored number reads back as OFF.
 */
package com.dorbefen.locationmanager.kotlin.config

import android.content.Context
import com.dorbefen.locationmanager.config.TSConfig
import com.dorbefen.locationmanager.config.edit.Editor
import com.dorbefen.locationmanager.config.state.LoggerState

class LoggerConfig internal constructor(private val context: Context) {
    private val state: LoggerState get() = tsConfig.logger()
    private val tsConfig get() = TSConfig.getInstance(context)

    private inline fun edit(block: Editor.() -> Unit) {
      tsConfig.edit().apply(block).commit()
    }

    var logMaxDays: Int
        get() = state.logMaxDays
        set(value) = edit { logger().logMaxDays = value }

    var logLevel: LogLevel
        get() = state.logLevel.let { LogLevel.fromValue(it) }
        set(value) = edit { logger().logLevel = value.value }

    var debug: Boolean
        get() = state.debug
        set(value) = edit { logger().isDebug = value }
}
