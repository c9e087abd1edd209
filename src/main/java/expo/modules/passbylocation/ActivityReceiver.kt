package expo.modules.passbylocation

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.google.android.gms.common.internal.safeparcel.SafeParcelableSerializer
import com.google.android.gms.location.ActivityTransitionResult
import com.google.android.gms.location.DetectedActivity
import unnamed.MotionMode

// What Google Play Services sends when the phone's motion changes.
class ActivityReceiver : BroadcastReceiver() {

  override fun onReceive(context: Context, intent: Intent) {
    // Broadcasts without a transition result are ignored.
    if (!intent.hasExtra("com.google.android.location.internal.EXTRA_ACTIVITY_TRANSITION_RESULT")) return

    // The result comes as a serialized parcelable in a byte array extra.
    val bytes = intent.getByteArrayExtra("com.google.android.location.internal.EXTRA_ACTIVITY_TRANSITION_RESULT")
    val result = bytes?.let { SafeParcelableSerializer.deserializeFromBytes(it, ActivityTransitionResult.CREATOR) }

    // Any reported activity other than still counts as moving.
    val latest = result?.transitionEvents?.lastOrNull()
    // Only the last event counts. A missing extra or an empty event list leaves the mode
    // unchanged.
    if (latest != null) {
      MotionMode.update(context, if (latest.activityType == DetectedActivity.STILL) "still" else "moving")
    }
  }
}
