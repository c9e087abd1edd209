/*
 * Runs one module call per action code against the owner's context. Codes 0 to 9 and a default
 * branch start, stop and query location tracking, set the mode, refresh the friends widget, report
 * system and Play services status, or open app settings. Each branch casts the argument to
 * Object[] and null-checks it, so callers must pass an array even when a branch reads nothing from
 * it. Tracking state is kept in the "passby_location" preferences: start writes enabled true, stop
 * writes false, and the status branches read these keys back. Results are Unit, a Boolean, the
 * mode String or TrackingControl's own result.
 */
package unnamed;

import android.app.ActivityManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.PowerManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailabilityLight;

import expo.modules.passbylocation.FriendsWidget;
import expo.modules.passbylocation.TrackingService;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

public final class PassbyLocationActions implements Function1 {

  /**
   * Selects the branch in invoke; any value outside 0 to 9, including a negative one, opens app
   * settings.
   */
  public final int action;

  public final PassbyLocationModule owner;


  public PassbyLocationActions(PassbyLocationModule owner, int action) {
    this.action = action;
    this.owner = owner;
  }

  @Override
  public final Object invoke(Object o) {
    // Fallback mode for action 4 when no mode is stored.
    String defaultValue = "moving";
    // False is the default for action 5 and the result of action 6 when Play services are
    // unavailable; true is action 6's success result.
    boolean defaultReturnValue = false;
    boolean returnValue = true;
    switch (action) {
      case 0:
        Object[] array = (Object[])o;
        array.getClass();
        // array[0] is stored under "debug", and forcePlatform is true only when array[0] and
        // array[1] are both true; for example (true, false) gives debug true and forcePlatform
        // false.
        boolean param = (Boolean) array[0];
        boolean debug = (Boolean) array[1];
        SharedPreferences preferences =
          PassbyLocationModule.requireContext(owner).getSharedPreferences("passby_location", Context.MODE_PRIVATE);
        // enabled is set to true on every start, whatever the arguments are.
        preferences.edit().putBoolean("enabled", true).apply();
        preferences.edit().putBoolean("debug", param).apply();
        preferences.edit().putBoolean("forcePlatform", param && debug).apply();
        return TrackingControl.startTracking(PassbyLocationModule.requireContext(owner));
      case 1:
        array = (Object[])o;
        array.getClass();
        String mode = (String) array[0];
        // A mode other than "moving" or "idle" is ignored without error, and the call still
        // returns Unit.
        if (Intrinsics.areEqual(mode, "moving")
                || Intrinsics.areEqual(mode, "idle")) {
          preferences =
                  PassbyLocationModule.requireContext(owner).getSharedPreferences("passby_location", Context.MODE_PRIVATE);
          mode.getClass();
          preferences.edit().putString("mode", mode).apply();
          // A running TrackingService restarts its updates so the new mode takes effect; with no
          // instance, only the preference changes.
          TrackingService service = TrackingService.instance;
          if (service != null) {
            service.restartUpdates(false);
          }
        }
        return Unit.INSTANCE;
      case 2:
        array = (Object[])o;
        array.getClass();
        String friends = (String) array[0];
        Context context = PassbyLocationModule.requireContext(owner);
        friends.getClass();
        context.getSharedPreferences("passby_widget", Context.MODE_PRIVATE).edit().putString("friends", friends).apply();
        AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);
        // After the string is saved, each placed FriendsWidget gets a newly built view; with no
        // widgets placed, the loop does nothing.
        int[] widgetIds = widgetManager.getAppWidgetIds(new ComponentName(context, FriendsWidget.class));
        for (int i = 0; i < widgetIds.length; i++) {
          widgetManager.updateAppWidget(widgetIds[i], WidgetViews.build(context));
        }
        return Unit.INSTANCE;
      case 3:
        array = (Object[])o;
        array.getClass();
        // enabled is cleared before the stop, and the result is stopService's answer, which is
        // true only if a matching service was running.
        PassbyLocationModule.requireContext(owner).getSharedPreferences("passby_location", Context.MODE_PRIVATE).edit().putBoolean("enabled", false).apply();
        return Boolean.valueOf(PassbyLocationModule.requireContext(owner).stopService(new Intent(PassbyLocationModule.requireContext(owner), TrackingService.class)));
      case 4:
        array = (Object[])o;
        array.getClass();
        String value = PassbyLocationModule.requireContext(owner).getSharedPreferences("passby_location", Context.MODE_PRIVATE).getString("mode", defaultValue);
        // If getString returns null, the "moving" default is kept.
        if (value != null) {
          defaultValue = value;
        }
        return defaultValue;
      case 5:
        array = (Object[])o;
        array.getClass();
        return Boolean.valueOf(PassbyLocationModule.requireContext(owner).getSharedPreferences("passby_location", Context.MODE_PRIVATE).getBoolean("enabled", defaultReturnValue));
      case 6:
        array = (Object[])o;
        array.getClass();
        // True only when the check returns ConnectionResult.SUCCESS for the Play services version
        // that the client library requires.
        int availability = PlayServicesAvailability.instance.availabilityStatus(PassbyLocationModule.requireContext(owner), GoogleApiAvailabilityLight.GOOGLE_PLAY_SERVICES_VERSION_CODE);
        return Boolean.valueOf(availability == ConnectionResult.SUCCESS ? returnValue : defaultReturnValue);
      case 7:
        array = (Object[])o;
        array.getClass();
        return TrackingControl.isTrackingActive(PassbyLocationModule.requireContext(owner));
      case 8:
        array = (Object[])o;
        array.getClass();
        {
          Object activityManager = PassbyLocationModule.requireContext(owner).getSystemService("activity");
          // If the system service is missing, getClass throws NullPointerException instead of
          // letting the method return a value.
          activityManager.getClass();
          return Boolean.valueOf(((ActivityManager) activityManager).isBackgroundRestricted());
        }
      case 9:
        array = (Object[])o;
        array.getClass();
        {
          Object powerManager = PassbyLocationModule.requireContext(owner).getSystemService("power");
          powerManager.getClass();
          // Reports whether this app's own package is exempt from battery optimizations.
          return Boolean.valueOf(((PowerManager) powerManager).isIgnoringBatteryOptimizations(PassbyLocationModule.requireContext(owner).getPackageName()));
        }
      default:
        array = (Object[])o;
        array.getClass();
        // FLAG_ACTIVITY_NEW_TASK is needed because the module context is not necessarily an
        // Activity; the intent opens this app's details page in system settings.
        Intent settingsIntent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS").setData(Uri.fromParts("package", PassbyLocationModule.requireContext(owner).getPackageName(), null)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        settingsIntent.getClass();
        PassbyLocationModule.requireContext(owner).startActivity(settingsIntent);
        return Unit.INSTANCE;
    }
  }
}
