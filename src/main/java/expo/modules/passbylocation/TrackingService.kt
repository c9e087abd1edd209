package expo.modules.passbylocation

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.location.Location
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailabilityLight
import com.google.android.gms.location.ActivityTransition
import com.google.android.gms.location.DetectedActivity
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.Priority
import com.google.android.gms.tasks.TaskExecutors
import kotlin.jvm.internal.Ref
import unnamed.ApiCallBuilder
import unnamed.Checks
import unnamed.FakeMotionReceiver
import unnamed.LocationClientImpl
import unnamed.FusedFixCallback
import unnamed.LocationClients
import unnamed.HeadlessTaskService
import unnamed.MotionFailureHandler
import unnamed.MotionRecognition
import unnamed.MotionStartedHandler
import unnamed.PlatformFixListener
import unnamed.PlayServicesAvailability
import unnamed.RemoveTransitionsCall
import unnamed.RequestTransitionsCall
import unnamed.SuccessAdapter
import unnamed.TrackingControl
import unnamed.Transition
import unnamed.TransitionRequest

// The tracking service: reports a location now and then.
class TrackingService : Service() {

  // Holds the plugin's shared preferences.
  lateinit var prefs: Ref.ObjectRef<SharedPreferences>

  // Google Play Services if available, otherwise plain Android location (for Android without Google).
  // Only one is used at a time.
  var fusedClient: LocationClientImpl? = null
  var locationManager: LocationManager? = null

  // The mode currently in effect, so the rate isn't set again while it's the same.
  var currentMode: String? = null

  // For the motion API: gives a call when the phone's motion changes.
  var motionIntent: PendingIntent? = null

  // Debug only: receives fake motion changes.
  var fakeMotionReceiver: FakeMotionReceiver? = null

  val fusedCallback = FusedFixCallback(1, this)
  val platformListener = PlatformFixListener(this)

  // Sets how often to ask for a location: often while moving, not so often while still (battery).
  fun restartUpdates(force: Boolean) {
    val mode = prefs.element.getString("mode", "moving") ?: "moving"
    // Force skips the same-mode check. onStartCommand forces it so updates are requested again
    // after every start.
    if (!force && mode == currentMode) return

    // Returning here stops nothing and keeps currentMode, so a later non-forced call with the same
    // mode still returns early.
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) !=
      PackageManager.PERMISSION_GRANTED
    ) {
      Log.w("PassbyLoc", "no location permission")
      return
    }

    // Stop the old updates first.
    fusedClient?.removeUpdates(fusedCallback)
    locationManager?.removeUpdates(platformListener)
    // Cleared before requesting. If the request throws, it stays null and the next call retries
    // whatever the mode.
    currentMode = null

    val moving = mode == "moving"
    // Still with motion detection on: every 2 minutes; still without it: every 90 seconds.
    val sitting = isFusedAvailable() && TrackingControl.canDetectMotion(this)
    // Example: moving gives 10_000 ms; still with motion detection 120_000 ms; still without it
    // 90_000 ms.
    val intervalMs = if (moving) 10_000L else if (sitting) 2 * 60_000L else 90_000L

    try {
      if (isFusedAvailable()) {
        // The client is created once and reused, so removeUpdates on later calls targets the
        // client that requested them.
        val client = fusedClient ?: LocationClients.get(this).also { fusedClient = it }

        val request =
          LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, intervalMs).apply {
            // Fastest accepted update interval: half the interval while moving.
            setMinUpdateIntervalMillis(if (moving) intervalMs / 2 else intervalMs)
            // No distance condition.
            setMinUpdateDistanceMeters(0f)
            setWaitForAccurateLocation(false)
          }.build()

        // Callbacks run on the main looper, the same thread as the service lifecycle.
        client.requestUpdates(request, fusedCallback, Looper.getMainLooper())
      } else {
        val manager = locationManager ?: getSystemService(LocationManager::class.java)
            .also { locationManager = it }

        // Prefer GPS, then network, then any other enabled provider except the passive one.
        val enabled = manager.getProviders(true)
        // Null when no provider is enabled, or only the passive one is.
        val provider =
          when {
            "gps" in enabled -> "gps"
            "network" in enabled -> "network"
            else -> enabled.firstOrNull { it != "passive" }
          }
        // currentMode is still set below in this case, so same-mode calls won't retry until a
        // forced one.
        if (provider == null) {
          Log.w("PassbyLoc", "no location provider is on")
        } else {
          manager.requestLocationUpdates(
            provider,
            intervalMs,
            0f, // same as fused: no distance condition
            platformListener,
            Looper.getMainLooper()
          )
        }
      }
      currentMode = mode
      logDebug("mode $mode every ${intervalMs / 1000}s via ${if (isFusedAvailable()) "fused" else "platform"}")
    } catch (e: Exception) {
      Log.w("PassbyLoc", "Could not request location: ${e.message}")
    }
  }

  // Logs a state note when debug is on.
  fun logDebug(message: String) {
    // Needs prefs, which onCreate sets. Calling this earlier throws because prefs is lateinit.
    if (prefs.element.getBoolean("debug", false)) Log.i("PassbyLoc", message)
  }

  // Hands the fix to JS by starting the headless JS task.
  companion object {

    // The running tracking service, or null if none.
    @Volatile
    @JvmField
    var instance: TrackingService? = null

    fun deliverLocation(
      service: TrackingService,
      location: Location,
    ) {
      // The mode is read at delivery time, so it can differ from the mode the updates were
      // requested for.
      val mode = service.prefs.element.getString("mode", "moving") ?: "moving"
      service.logDebug("fix $mode acc=${location.accuracy}")

      val event =
        Bundle().apply {
          putString("type", "location")
          putDouble("lat", location.latitude)
          putDouble("lon", location.longitude)
          // Unknown accuracy counts as very bad.
          putDouble("accuracy", if (location.hasAccuracy()) location.accuracy.toDouble() else 9999.0)
          // Fix time in milliseconds since the epoch, as a double.
          putDouble("at", location.time.toDouble())
          putString("mode", service.prefs.element.getString("mode", "moving") ?: "moving")
        }

      val serviceIntent =
        Intent(service, PassbyTaskService::class.java).putExtras(event)

      try {
        val wakeLock = HeadlessTaskService.wakeLock
        // A new lock is made only when none is held, so repeated fixes don't pile up locks. Being
        // non-reference-counted, one release frees it.
        if (wakeLock == null || !wakeLock.isHeld) {
          // Keeps the device awake while the task starts.
          val pm = service.getSystemService(Context.POWER_SERVICE) as PowerManager
          pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, HeadlessTaskService::class.java.canonicalName)
            .apply { setReferenceCounted(false) }
            .also {
              it.acquire()
              HeadlessTaskService.wakeLock = it
            }
        }
        // On failure the fix is logged and dropped, with no retry.
        service.startService(serviceIntent)
      } catch (e: Exception) {
        Log.w("PassbyLoc", "Could not hand an event to JS: ${e.message}")
      }
    }
  }

  // Asks the motion API to call us when the phone's motion changes.
  // Only used with Play Services.
  private fun startMotionTracking() {
    // Registered at most once and only with debug on. This comes before the motionIntent check, so
    // it runs even when transitions aren't requested.
    if (fakeMotionReceiver == null && prefs.element.getBoolean("debug", false)) {
      val receiver = FakeMotionReceiver()
      ContextCompat.registerReceiver(this, receiver, IntentFilter("com.example.passby.FAKE_MOTION"), null, null, ContextCompat.RECEIVER_EXPORTED)
      fakeMotionReceiver = receiver
    }
    // Already requested, so repeated starts don't register transitions twice.
    if (motionIntent != null) return
    // Motion detection must be allowed.
    if (!TrackingControl.canDetectMotion(this)) return

    val events =
      listOf(
        DetectedActivity.STILL,
        DetectedActivity.WALKING,
        DetectedActivity.RUNNING,
        DetectedActivity.ON_BICYCLE,
        DetectedActivity.IN_VEHICLE
      ).map { type ->
        Transition.checkTransitionType(ActivityTransition.ACTIVITY_TRANSITION_ENTER)
        Checks.checkState("Activity type not set.", type != -1)
        Transition(type, ActivityTransition.ACTIVITY_TRANSITION_ENTER)
      }
    // Android 12+ requires an explicit mutability flag. Mutable lets the result extras be filled
    // in.
    val autoFlags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0
    val pending =
      PendingIntent.getBroadcast(
        this,
        1,
        Intent(this, ActivityReceiver::class.java),
        PendingIntent.FLAG_UPDATE_CURRENT or autoFlags
      )
    val client = MotionRecognition.getClient(this)
    val request = TransitionRequest(null, null, events, null)
    request.attributionTag = client.attributionTag
    val call = ApiCallBuilder.create()
    call.action = RequestTransitionsCall(request, 29, pending)
    call.methodKey = 2405
    val task = client.execute(1, call.build())
    task.addOnSuccessListener(TaskExecutors.MAIN_THREAD, SuccessAdapter(21, MotionStartedHandler(12, this)))
    task.addOnFailureListener(MotionFailureHandler(6))
    // Stored before the task completes. After a failed request it stays set, so no new request is
    // made until stopMotionTracking clears it.
    motionIntent = pending
  }

  fun stopMotionTracking() {
    motionIntent?.let {
      try {
        val client = MotionRecognition.getClient(this)
        val call = ApiCallBuilder.create()
        call.action = RemoveTransitionsCall(it, 0)
        call.methodKey = 2406
        client.execute(1, call.build())
      } catch (e: Exception) {
        Log.w("PassbyLoc", "Could not stop motion: ${e.message}")
      }
    }
    // Cleared even if the removal threw, so a later start requests again.
    motionIntent = null
    fakeMotionReceiver?.let(::unregisterReceiver)
    fakeMotionReceiver = null
  }

  // Play Services location, unless the platform one is forced.
  fun isFusedAvailable(): Boolean =
    !prefs.element.getBoolean("forcePlatform", false) &&
      PlayServicesAvailability.instance.availabilityStatus(this, GoogleApiAvailabilityLight.GOOGLE_PLAY_SERVICES_VERSION_CODE) == ConnectionResult.SUCCESS

  override fun onBind(intent: Intent?): IBinder? = null

  override fun onCreate() {
    super.onCreate()
    prefs = Ref.ObjectRef<SharedPreferences>().also { it.element = getSharedPreferences("passby_location", Context.MODE_PRIVATE) }
  }

  override fun onDestroy() {
    // Only clears its own reference, so destroying an older service can't clear a newer one.
    if (instance === this) instance = null
    fusedClient?.removeUpdates(fusedCallback)
    locationManager?.removeUpdates(platformListener)
    // Reset so a later restartUpdates doesn't skip an unchanged mode.
    currentMode = null
    stopMotionTracking()
    super.onDestroy()
  }

  override fun onStartCommand(
    intent: Intent?,
    flags: Int,
    startId: Int
  ): Int {
    // Tracking was turned off.
    if (!prefs.element.getBoolean("enabled", false)) {
      stopSelf()
      // Not sticky, so the system won't recreate a service that was turned off.
      return START_NOT_STICKY
    }

    val manager = getSystemService(NotificationManager::class.java)

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      val channel = NotificationChannel("passby-tracking", "Passby tracking", NotificationManager.IMPORTANCE_LOW)
      channel.setShowBadge(false)
      channel.setSound(null, null)
      manager.createNotificationChannel(channel)
    }

    // Tapping it opens the app.
    val launch = packageManager.getLaunchIntentForPackage(packageName)
    // Null when the package has no launch activity. The notification then does nothing when
    // tapped.
    val opened =
      launch?.let {
        PendingIntent.getActivity(
          this,
          0,
          it,
          PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
      }

    // The plugin's notification icon, or the app icon if there is none.
    val iconRes =
      resources.getIdentifier("notification_icon", "drawable", packageName)
        .takeIf { it != 0 } ?: applicationInfo.icon

    // Ongoing, at the lowest priority.
    val notification =
      NotificationCompat.Builder(this, "passby-tracking").apply {
        setContentTitle("Passby")
        setContentText("Looking for friends nearby")
        setSmallIcon(iconRes)
        setOngoing(true)
        setSilent(true)
        setPriority(NotificationCompat.PRIORITY_MIN)
        setCategory(NotificationCompat.CATEGORY_SERVICE)
        setContentIntent(opened)
      }.build()

    try {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        ServiceCompat.startForeground(this, 7301, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION)
      } else {
        startForeground(7301, notification)
      }
    } catch (e: Exception) {
      // e.g. ForegroundServiceStartNotAllowedException.
      Log.w("PassbyLoc", "Could not start in the foreground: ${e.message}")
      stopSelf()
      return START_NOT_STICKY
    }

    // Set only after the foreground start succeeded.
    instance = this

    // Checked on every start. Switching to platform location also stops motion tracking.
    if (isFusedAvailable()) {
      startMotionTracking()
    } else {
      stopMotionTracking()
    }

    restartUpdates(force = true)

    // Sticky, so the system recreates it after a kill. The intent may then be null, which this
    // method never reads.
    return START_STICKY
  }

  override fun onTaskRemoved(rootIntent: Intent?) {
    logDebug("task removed, still running")
    super.onTaskRemoved(rootIntent)
  }
}
