package expo.modules.passbylocation

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import unnamed.TrackingControl

// Starts the tracking service again after the phone restarts or the app is updated. Only while tracking was on.
class BootReceiver : BroadcastReceiver() {

  override fun onReceive(context: Context, intent: Intent) {
    // Any other action, including a null one, is ignored.
    val action = intent.action
    if (
      action != Intent.ACTION_BOOT_COMPLETED &&
      action != Intent.ACTION_MY_PACKAGE_REPLACED
    ) {
      return
    }

    val preferences = context.getSharedPreferences("passby_location", Context.MODE_PRIVATE)
    // The flag defaults to false, so tracking that was never enabled stays off after a restart.
    if (!preferences.getBoolean("enabled", false)) return

    Log.i("PassbyLoc", "restart after $action")
    TrackingControl.startTracking(context)
  }
}
