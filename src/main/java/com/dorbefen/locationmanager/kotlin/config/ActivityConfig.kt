/*
 * Exposes the activity settings of the shared TSConfig as Kotlin properties. Each read fetches the
 * TSConfig instance for the stored context again and reads its current ActivityState, so this
 * class caches no values. Each assignment opens its own editor, applies one setter and commits.
 * Setting several properties therefore means several separate commits. The trigger activity list
 * is stored as one string: triggerActivities converts it through TriggerActivity, while
 * triggerActivitiesString reads and writes that string unchanged.
 */
package com.dorbefen.locationmanager.kotlin.config

import android.content.Context
import com.dorbefen.locationmanager.config.TSConfig
import com.dorbefen.locationmanager.config.edit.Editor
import com.dorbefen.locationmanager.config.state.ActivityState

class ActivityConfig internal constructor(private val context: Context) {
  private val tsConfig: TSConfig
    get() = TSConfig.getInstance(context)

  /**
   * Runs the block against a fresh editor, then commits; if the block throws, commit is never
   * reached.
   */
  private fun edit(block: Editor.() -> Unit) {
    val editor = tsConfig.edit()
    editor.block()
    editor.commit()
  }

  private val state: ActivityState
    get() = tsConfig.activity()

  var activityRecognitionInterval: Double
    get() = state.activityRecognitionInterval
    set(value) = edit { activity().setActivityRecognitionInterval(value) }

  var disableMotionActivityUpdates: Boolean
    get() = state.disableMotionActivityUpdates
    set(value) = edit { activity().setDisableMotionActivityUpdates(value) }

  var disableStopDetection: Boolean
    get() = state.disableStopDetection
    set(value) = edit { activity().setDisableStopDetection(value) }

  var minimumActivityRecognitionConfidence: Int
    get() = state.minimumActivityRecognitionConfidence
    set(value) = edit { activity().setMinimumActivityRecognitionConfidence(value) }

  var motionTriggerDelay: Int
    get() = state.motionTriggerDelay
    set(value) = edit { activity().setMotionTriggerDelay(value) }

  var stopOnStationary: Boolean
    get() = state.stopOnStationary
    set(value) = edit { activity().setStopOnStationary(value) }

  var triggerActivities: List<TriggerActivity>
    get() {
      return TriggerActivity.decode(state.triggerActivities)
    }
    set(value) = edit {
      activity().setTriggerActivities(TriggerActivity.encode(value))
    }

  var triggerActivitiesString: String
    get() {
      return state.triggerActivities
    }
    set(value) = edit {
      activity().setTriggerActivities(value)
    }
}
