/*
 * Offers the same activity settings as write-only properties over an editor handed in by its
 * creator. Every setter forwards to the editor's activity section, and every getter throws
 * UnsupportedOperationException, so current values must be read from ActivityConfig instead.
 * Nothing here commits; the owner of the editor does, as Config.edit does once its block has run.
 */
package com.dorbefen.locationmanager.kotlin.config

import com.dorbefen.locationmanager.config.edit.Editor

class ActivityConfigEditor internal constructor(private val editor: Editor) {

  var activityRecognitionInterval: Double
    get() { throw UnsupportedOperationException() }
    set(value) { editor.activity().setActivityRecognitionInterval(value) }

  var disableMotionActivityUpdates: Boolean
    get() { throw UnsupportedOperationException() }
    set(value) { editor.activity().setDisableMotionActivityUpdates(value) }

  var disableStopDetection: Boolean
    get() { throw UnsupportedOperationException() }
    set(value) { editor.activity().setDisableStopDetection(value) }

  var minimumActivityRecognitionConfidence: Int
    get() { throw UnsupportedOperationException() }
    set(value) { editor.activity().setMinimumActivityRecognitionConfidence(value) }

  var motionTriggerDelay: Int
    get() { throw UnsupportedOperationException() }
    set(value) { editor.activity().setMotionTriggerDelay(value) }

  var stopOnStationary: Boolean
    get() { throw UnsupportedOperationException() }
    set(value) { editor.activity().setStopOnStationary(value) }

  /**
   * Encodes the list through TriggerActivity into its stored string form before passing it to the
   * editor, matching what ActivityConfig.triggerActivities decodes.
   */
  var triggerActivities: List<TriggerActivity>
    get() { throw UnsupportedOperationException() }
    set(value) { editor.activity().setTriggerActivities(TriggerActivity.encode(value)) }

  var triggerActivitiesString: String
    get() { throw UnsupportedOperationException() }
    set(value) {
      editor.activity().setTriggerActivities(value)
    }
}
