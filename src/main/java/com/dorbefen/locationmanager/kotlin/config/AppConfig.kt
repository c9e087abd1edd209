/*
 * Exposes the app-level settings of the shared TSConfig as Kotlin properties. Reads go to the
 * AppState of the TSConfig instance, which is fetched for the stored context on each access. Each
 * assignment runs one edit-and-commit cycle, so separate assignments are committed separately. The
 * notification settings are reached through a nested NotificationConfig.
 */
package com.dorbefen.locationmanager.kotlin.config

import android.content.Context
import com.dorbefen.locationmanager.config.TSConfig
import com.dorbefen.locationmanager.config.edit.Editor
import com.dorbefen.locationmanager.config.state.AppState

class AppConfig internal constructor(private val context: Context) {
  private val tsConfig: TSConfig
    get() = TSConfig.getInstance(context)

  /**
   * Commits only after the block returns; an exception thrown inside the block skips the commit
   * entirely.
   */
  private fun edit(block: Editor.() -> Unit) {
    val editor = tsConfig.edit()
    editor.block()
    editor.commit()
  }

  private val state: AppState
    get() = tsConfig.app()

  var backgroundPermissionRationale: Map<String, String>
    get() = state.backgroundPermissionRationale
    set(value) = edit { app().setBackgroundPermissionRationale(value) }

  var enableHeadless: Boolean
    get() = state.enableHeadless
    set(value) = edit { app().setEnableHeadless(value) }

  var headlessJobService: String
    get() = state.headlessJobService
    set(value) = edit { app().setHeadlessJobService(value) }

  var heartbeatInterval: Double
    get() = state.heartbeatInterval
    set(value) = edit { app().setHeartbeatInterval(value) }

  var schedule: List<String>
    get() = state.schedule
    set(value) = edit { app().setSchedule(value) }

  var scheduleUseAlarmManager: Boolean
    get() = state.scheduleUseAlarmManager
    set(value) = edit { app().setScheduleUseAlarmManager(value) }

  var startOnBoot: Boolean
    get() = state.startOnBoot
    set(value) = edit { app().setStartOnBoot(value) }

  var stopOnTerminate: Boolean
    get() = state.stopOnTerminate
    set(value) = edit { app().setStopOnTerminate(value) }

  /**
   * Built once, when this AppConfig is constructed, and given the same context rather than a
   * separate one.
   */
  val notification = NotificationConfig(context)
}
