/*
 * Write-only view of the app-level settings over an editor owned by the caller. Each setter
 * forwards to the editor's app section, and each getter throws UnsupportedOperationException. No
 * commit happens here, so every value set through one editor is committed together when its owner
 * commits. The nested notification editor is built on that same editor.
 */
package com.dorbefen.locationmanager.kotlin.config

import com.dorbefen.locationmanager.config.edit.Editor

class AppConfigEditor internal constructor(private val editor: Editor) {

  var backgroundPermissionRationale: Map<String,String>
    get() { throw UnsupportedOperationException() }
    set(value) { editor.app().setBackgroundPermissionRationale(value) }

  var enableHeadless: Boolean
    get() { throw UnsupportedOperationException() }
    set(value) { editor.app().setEnableHeadless(value) }

  var headlessJobService: String
    get() { throw UnsupportedOperationException() }
    set(value) { editor.app().setHeadlessJobService(value) }

  var heartbeatInterval: Double
    get() { throw UnsupportedOperationException() }
    set(value) { editor.app().setHeartbeatInterval(value) }

  /**
   * Overload for whole-number intervals: the Int goes straight to the editor's app section without
   * first being converted to Double by the heartbeatInterval property.
   */
  fun setHeartbeatInterval(value: Int) {
    editor.app().setHeartbeatInterval(value);
  }

  var schedule: List<String>
    get() { throw UnsupportedOperationException() }
    set(value) { editor.app().setSchedule(value) }

  var scheduleUseAlarmManager: Boolean
    get() { throw UnsupportedOperationException() }
    set(value) { editor.app().setScheduleUseAlarmManager(value) }

  var serviceLaunchDelay: Long
    get() { throw UnsupportedOperationException() }
    set(value) { editor.app().setServiceLaunchDelay(value) }

  var startOnBoot: Boolean
    get() { throw UnsupportedOperationException() }
    set(value) { editor.app().setStartOnBoot(value) }

  var stopOnTerminate: Boolean
    get() { throw UnsupportedOperationException() }
    set(value) { editor.app().setStopOnTerminate(value) }

  /**
   * Built once with this same editor rather than a new one.
   */
  val notification = NotificationConfigEditor(editor)
}
