/*
 * Maps each property onto the notification section of the shared TSConfig. The config and its
 * notification state are looked up again on every access, so a getter never returns a stale cached
 * value. Each setter builds a fresh Editor, changes one field and commits it, so setting several
 * properties in a row makes that many separate commits.
 */
package com.dorbefen.locationmanager.kotlin.config

import android.content.Context
import com.dorbefen.locationmanager.config.TSConfig
import com.dorbefen.locationmanager.config.edit.Editor

/**
 * Live view over TSConfig.app().notification. Getters read the current state, and every setter
 * commits its own edit.
 */
class NotificationConfig internal constructor(private val context: Context) {
  /**
   * This is a getter, so getInstance runs on every read and write, not once at construction.
   */
  private val tsConfig get() = TSConfig.getInstance(context)
  private val state get() = tsConfig.app().notification
  /**
   * The inline block runs with the Editor as receiver, and apply returns that editor so commit
   * follows the block; if the block throws, commit is skipped.
   */
  private inline fun edit(block: Editor.() -> Unit) { tsConfig.edit().apply(block).commit() }

  var title: String
    get() = state.title
    set(value) = edit { app().notification().title = value }

  var text: String
    get() = state.text
    set(value) = edit { app().notification().text = value }

  var color: String
    get() = state.color
    set(value) = edit { app().notification().color = value }

  var smallIcon: String
    get() = state.smallIcon
    set(value) = edit { app().notification().smallIcon = value }

  var largeIcon: String
    get() = state.largeIcon
    set(value) = edit { app().notification().largeIcon = value }

  /**
   * The priority is stored as a raw int. A read maps it through NotificationPriority.fromValue,
   * and a write stores value.value, so a round trip depends on fromValue recognising the stored
   * int.
   */
  var priority: NotificationPriority
    get() = NotificationPriority.fromValue(state.priority)
    set(value) = edit { app().notification().priority = value.value }

  var importance: Int
    get() = state.importance
    set(value) = edit { app().notification().importance = value }

  var channelName: String
    get() = state.channelName
    set(value) = edit { app().notification().channelName = value }

  var channelId: String
    get() = state.channelId
    set(value) = edit { app().notification().channelId = value }

  var channelDescription: String
    get() = state.channelDescription
    set(value) = edit { app().notification().channelDescription = value }

  var allowTap: Boolean
    get() = state.allowTap
    set(value) = edit { app().notification().allowTap = value }

  var layout: String
    get() = state.layout
    set(value) = edit { app().notification().layout = value }

  var sticky: Boolean
    get() = state.sticky
    set(value) = edit { app().notification().sticky = value }

  var actions: List<String>
    get() = state.actions
    set(value) = edit { app().notification().actions = value }

  var tapActivity: String
    get() = state.tapActivity
    set(value) = edit { app().notification().tapActivity = value }

  var strings: Map<String, String>
    get() = state.strings
    set(value) = edit { app().notification().strings = value }
}
