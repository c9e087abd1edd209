/*
 * Wraps the location SDK in a single Kotlin entry point for the app. Calls that report through
 * callbacks become suspend functions that resume once with the result or throw. Event hooks wrap
 * each SDK event in a Kotlin event type and return an EventSubscription that removes the listener.
 * Configuration goes through TSConfig and is written before the SDK is told it is ready. init must
 * run before instance is read, and each member facade is built with that same application context.
 */
package com.dorbefen.locationmanager.kotlin

import android.app.Activity
import android.content.Context
import android.location.Location
import com.dorbefen.locationmanager.adapter.BackgroundGeolocation
import com.dorbefen.locationmanager.adapter.callback.TSCallback
import com.dorbefen.locationmanager.adapter.callback.TSLocationCallback
import com.dorbefen.locationmanager.config.TSConfig
import com.dorbefen.locationmanager.event.AuthorizationEvent as TSAuthorizationEvent
import com.dorbefen.locationmanager.event.EventManager
import com.dorbefen.locationmanager.event.LocationEvent as TSLocationEvent
import com.dorbefen.locationmanager.event.PowerSaveModeChangeEvent
import com.dorbefen.locationmanager.kotlin.config.AuthorizationStrategy
import com.dorbefen.locationmanager.kotlin.config.Config
import com.dorbefen.locationmanager.kotlin.config.ConfigEditor
import com.dorbefen.locationmanager.kotlin.config.TrackingMode
import com.dorbefen.locationmanager.kotlin.events.ActivityChangeEvent
import com.dorbefen.locationmanager.kotlin.events.AuthorizationEvent
import com.dorbefen.locationmanager.kotlin.events.ConnectivityChangeEvent
import com.dorbefen.locationmanager.kotlin.events.EnabledChangeEvent
import com.dorbefen.locationmanager.kotlin.events.GeofenceEvent
import com.dorbefen.locationmanager.kotlin.events.GeofencesChangeEvent
import com.dorbefen.locationmanager.kotlin.events.HeartbeatEvent
import com.dorbefen.locationmanager.kotlin.events.HttpEvent
import com.dorbefen.locationmanager.kotlin.events.LocationEvent
import com.dorbefen.locationmanager.kotlin.events.LocationFilterEvent
import com.dorbefen.locationmanager.kotlin.events.PowerSaveChangeEvent
import com.dorbefen.locationmanager.kotlin.events.ProviderChangeEvent
import com.dorbefen.locationmanager.kotlin.events.ScheduleEvent
import com.dorbefen.locationmanager.location.TSCurrentPositionRequest
import com.dorbefen.locationmanager.location.TSLocation
import com.dorbefen.locationmanager.location.TSLocationManager
import com.dorbefen.locationmanager.location.TSWatchPositionRequest
import com.dorbefen.locationmanager.logger.TSLog
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine
import org.json.JSONObject

/**
 * The constructor is private, so the only way to get an object is init followed by instance.
 */
class BGGeo private constructor(private val context: Context) {

  companion object {
    /**
     * Volatile so an instance written by init on one thread is seen by readers on other threads; a
     * second init call replaces it.
     */
    @Volatile
    private var INSTANCE: BGGeo? = null

    fun init(context: Context) {
      // Keeping the application context means the singleton never holds on to an Activity passed
      // in by the caller.
      INSTANCE = BGGeo(context.applicationContext)
      // The log gets its table now, so lines logged before any other SDK call are kept.
      TSLog.init(context)
    }

    /**
     * Reading this before init throws IllegalStateException with the message below instead of
     * returning null.
     */
    val instance: BGGeo
      get() = INSTANCE
        ?: error("BGGeo.init(context) must be called before accessing BGGeo.instance")
  }

  /**
   * These facades are built once, when the object is created, and share its context.
   */
  val config = Config(context)
  val logger: Logger = Logger(context)
  val geofences: GeofenceManager = GeofenceManager(context)
  val sensors: Sensors = Sensors(context)
  val deviceInfo: DeviceInfo = DeviceInfo(context)
  val app: App = App(context)
  val store: DataStore = DataStore(context)
  val authorization = Authorization(context)

  /**
   * Looked up on every access rather than stored, so this class keeps no reference to the adapter
   * itself.
   */
  private val adapter: BackgroundGeolocation
    get() = BackgroundGeolocation.getInstance(context)

  fun changePace(isMoving: Boolean) = adapter.changePace(isMoving)

  val deviceSettings: DeviceSettings = DeviceSettings(context)

  /**
   * Suspends until the request's callback fires once, then returns the location or throws
   * LocationError. With the defaults, timeout is 30, maximumAge 0 and 3 samples are taken.
   */
  suspend fun getCurrentPosition(
    timeout: Int = 30,
    desiredAccuracy: Double = 0.0,
    maximumAge: Long = 0,
    samples: Int = 3,
    persist: Boolean? = null,
    extras: Map<String, Any?>? = null,
  ): LocationEvent = suspendCancellableCoroutine { cont ->

    val request = TSCurrentPositionRequest.Builder(context)
      .setTimeout(timeout)
      .setDesiredAccuracy(desiredAccuracy)
      .setMaximumAge(maximumAge)
      .setSamples(samples).apply {
        // persist and extras are only set when given, so a null leaves the builder's own value in
        // place; the extras map is turned into a JSONObject.
        persist?.let { setPersist(it) }
        extras?.let { setExtras(JSONObject(it)) }
      }
      .setCallback(object : TSLocationCallback {
        override fun onLocation(event: TSLocationEvent) {
          cont.resume(LocationEvent(event))
        }

        override fun onError(code: Int?) {
          // A null code becomes 0, so the caller sees LocationError(0, "getCurrentPosition error:
          // null").
          cont.resumeWithException(LocationError(code ?: 0, "getCurrentPosition error: $code"))
        }
      }).build()

    adapter.getCurrentPosition(request)
  }

  /**
   * Never throws: it returns null when the manager reports failure or when wrapping or persisting
   * the location raises any exception.
   */
  suspend fun getLastLocation(
    persist: Boolean = false,
  ): LocationEvent? = suspendCancellableCoroutine { cont ->
    TSLocationManager.getInstance(context)
      .getLastLocation(object: TSLocationManager.LocationCallback {
        override fun onLocation(location: Location) {
          try {
            // The platform Location is tagged as a current-position location before it is wrapped.
            val tsLocation = TSLocation(context, TSLocation.TYPE_CURRENT_POSITION, location)
            if (persist) {
              // The fully qualified name picks the storage DataStore over the DataStore facade
              // class used for the store field.
              com.dorbefen.locationmanager.data.DataStore.getInstance(context).tryPersist(tsLocation, true)
            }
            val event = TSLocationEvent.buildWithTSLocation(tsLocation)
            cont.resume(LocationEvent(event))
          } catch (_: Exception) {
            cont.resume(null)
          }
        }
        override fun onFailure(message: String) {
          cont.resume(null)
        }
      })
  }

  /**
   * Builds a snapshot of TSConfig values at call time; later changes are not reflected in the
   * returned State. The odometer comes from the adapter and is widened to Double.
   */
  fun getState(): State {
    val config = TSConfig.getInstance(context)
    return State(
      enabled = config.enabled,
      isMoving = config.isMoving,
      trackingMode = TrackingMode.fromValue(config.trackingMode),
      odometer = adapter.odometer.toDouble(),
      odometerError = config.odometerError,
      schedulerEnabled = config.schedulerEnabled,
      didDeviceReboot = config.didDeviceReboot(),
      isFirstBoot = config.isFirstBoot()
    )
  }

  /**
   * Each adapter hook returns a handle, and unsubscribing closes it; the same pattern repeats in
   * the hooks below.
   */
  fun onActivityChange(callback: (ActivityChangeEvent) -> Unit): EventSubscription {
    val sub = adapter.onActivityChange { ev -> callback(ActivityChangeEvent(ev)) }
    return EventSubscription { sub.close() }
  }

  fun onAuthorization(callback: (AuthorizationEvent) -> Unit): EventSubscription {
    val eventManager = EventManager.getInstance(context)
    // The listener object is kept so that removeListener gets exactly the instance that was added
    // under "authorization".
    val listener = EventManager.EventListener<TSAuthorizationEvent> {
      event -> callback(AuthorizationEvent(event))
    }
    eventManager.addListener("authorization", listener)
    return EventSubscription {
      eventManager.removeListener("authorization", listener)
    }
  }

  fun onConnectivityChange(callback: (ConnectivityChangeEvent) -> Unit): EventSubscription {
    val sub = adapter.onConnectivityChange { ev -> callback(ConnectivityChangeEvent(ev)) }
    return EventSubscription { sub.close() }
  }

  fun onEnabledChange(callback: (EnabledChangeEvent) -> Unit): EventSubscription {
    val sub = adapter.onEnabledChange { callback(EnabledChangeEvent(it)) }
    return EventSubscription { sub.close() }
  }

  fun onGeofence(callback: (GeofenceEvent) -> Unit): EventSubscription {
    val sub = adapter.onGeofence { callback(GeofenceEvent(it)) }
    return EventSubscription { sub.close() }
  }

  fun onGeofencesChange(callback: (GeofencesChangeEvent) -> Unit): EventSubscription {
    val sub = adapter.onGeofencesChange { ev -> callback(GeofencesChangeEvent(ev)) }
    return EventSubscription { sub.close() }
  }

  fun onHeartbeat(callback: (HeartbeatEvent) -> Unit): EventSubscription {
    val sub = adapter.onHeartbeat { ev -> callback(HeartbeatEvent(ev)) }
    return EventSubscription { sub.close() }
  }

  fun onHttp(callback: (HttpEvent) -> Unit): EventSubscription {
    val sub = adapter.onHttp { res -> callback(HttpEvent(res)) }
    return EventSubscription { sub.close() }
  }

  fun onLocation(callback: (LocationEvent) -> Unit): EventSubscription {
    // onError is empty, so only successful locations reach the callback and errors are dropped.
    val sub = adapter.onLocation(object : TSLocationCallback {
      override fun onLocation(event: TSLocationEvent) {
        callback(LocationEvent(event))
      }
      override fun onError(code: Int?) {}
    })
    return EventSubscription { sub.close() }
  }

  fun onLocationFilter(callback: (LocationFilterEvent) -> Unit): EventSubscription {
    val sub = adapter.onLocationFilter { ev -> callback(LocationFilterEvent(ev)) }
    return EventSubscription { sub.close() }
  }

  fun onMotionChange(callback: (LocationEvent) -> Unit): EventSubscription {
    // Motion changes arrive as LocationEvent, like onLocation, and errors are likewise ignored.
    val sub = adapter.onMotionChange(object : TSLocationCallback {
      override fun onLocation(event: TSLocationEvent) {
        callback(LocationEvent(event))
      }
      override fun onError(code: Int?) {}
    })
    return EventSubscription { sub.close() }
  }

  fun onNotificationAction(callback: (action: String) -> Unit): EventSubscription {
    val sub = adapter.onNotificationAction { action -> callback(action) }
    return EventSubscription { sub.close() }
  }

  fun onPowerSaveChange(callback: (PowerSaveChangeEvent) -> Unit): EventSubscription {
    // The raw value is first wrapped in the SDK's PowerSaveModeChangeEvent, then in the Kotlin
    // event.
    val sub = adapter.onPowerSaveChange { ev ->
      callback(PowerSaveChangeEvent(PowerSaveModeChangeEvent(ev)))
    }
    return EventSubscription { sub.close() }
  }

  fun onProviderChange(callback: (ProviderChangeEvent) -> Unit): EventSubscription {
    val sub = adapter.onLocationProviderChange { provider ->
      callback(ProviderChangeEvent(provider))
    }
    return EventSubscription { sub.close() }
  }

  fun onSchedule(callback: (ScheduleEvent) -> Unit): EventSubscription {
    val sub = adapter.onSchedule { ev ->
      callback(ScheduleEvent(ev.state))
    }
    return EventSubscription { sub.close() }
  }

  /**
   * Applies configuration, then waits for the adapter's ready callback. Which edit runs depends on
   * the stored config. On first boot configure is applied on top of it. Otherwise, with reset
   * true, it starts from defaults. With reset false after the first boot, configure is not run at
   * all.
   */
  suspend fun ready(
    reset: Boolean = true,
    transistorAuthorizationToken: TransistorToken? = null,
    configure: ConfigEditor.() -> Unit
  ) = suspendCancellableCoroutine { cont ->
    val nativeConfig = TSConfig.getInstance(context)
    if (nativeConfig.isFirstBoot) {
      config.edit(configure)
    } else if (reset) {
      // Starting from defaults means any setting that configure does not touch goes back to its
      // default instead of keeping its stored value.
      val editor = nativeConfig.editFromDefaults()
      configure(ConfigEditor(editor))
      editor.commit()
    }
    // The token is written after configure, so its URL and JWT fields override whatever configure
    // set for http.url and authorization.
    if (transistorAuthorizationToken != null) {
      config.edit {
        http.url = transistorAuthorizationToken.apiUrl
        authorization.strategy = AuthorizationStrategy.JWT
        authorization.accessToken = transistorAuthorizationToken.accessToken
        authorization.refreshToken = transistorAuthorizationToken.refreshToken
        authorization.refreshUrl = transistorAuthorizationToken.refreshUrl
        authorization.refreshPayload = TransistorToken.REFRESH_PAYLOAD
        authorization.expires = transistorAuthorizationToken.expires
      }
    }
    // All config writes above finish before ready is called, so the adapter starts with the final
    // settings.
    adapter.ready(object: TSCallback {
      override fun onSuccess() {
        cont.resume(Unit)
      }

      override fun onFailure(error: String?) {
        // A null error message becomes "ready failed".
        cont.resumeWithException(RuntimeException(error ?: "ready failed"))
      }
    })
  }

  fun removeListeners() = adapter.removeListeners()

  /**
   * Same as setOdometer(0.0), so it also suspends until the adapter reports a location.
   */
  suspend fun resetOdometer(): LocationEvent = setOdometer(0.0)

  fun setActivity(activity: Activity) = adapter.setActivity(activity)

  /**
   * Resumes with the location event the adapter hands back with the new odometer value. A null
   * error code becomes 0 in LocationError.
   */
  suspend fun setOdometer(value: Double): LocationEvent = suspendCancellableCoroutine { cont ->
    adapter.setOdometer(value, object : TSLocationCallback {
      override fun onLocation(event: TSLocationEvent) {
        cont.resume(LocationEvent(event))
      }

      override fun onError(code: Int?) {
        cont.resumeWithException(LocationError(code ?: 0, "setOdometer error: $code"))
      }
    })
  }

  /**
   * Suspends until the adapter confirms start, or throws RuntimeException with the adapter's
   * message, or "start failed" when that is null.
   */
  suspend fun start() = suspendCancellableCoroutine { cont ->
    adapter.start(object: TSCallback {
      override fun onSuccess() {
        cont.resume(Unit)
      }

      override fun onFailure(error: String?) {
        cont.resumeWithException(RuntimeException(error ?: "start failed"))
      }
    })
  }

  /**
   * Same resume and throw pattern as start, with "startGeofences failed" as the fallback message.
   */
  suspend fun startGeofences() = suspendCancellableCoroutine { cont ->
    adapter.startGeofences(object: TSCallback {
      override fun onSuccess() {
        cont.resume(Unit)
      }

      override fun onFailure(error: String?) {
        cont.resumeWithException(RuntimeException(error ?: "startGeofences failed"))
      }
    })
  }

  /**
   * Returns the adapter's Boolean unchanged.
   */
  fun startSchedule(): Boolean = adapter.startSchedule()

  /**
   * Same pattern as start, with "stop failed" as the fallback message.
   */
  suspend fun stop() = suspendCancellableCoroutine { cont ->
    adapter.stop(object: TSCallback {
      override fun onSuccess() {
        cont.resume(Unit)
      }

      override fun onFailure(error: String?) {
        cont.resumeWithException(RuntimeException(error ?: "stop failed"))
      }
    })
  }

  fun stopSchedule() = adapter.stopSchedule()

  /**
   * Does not suspend. success may be called many times until the subscription is closed. A null
   * error code reaches failure as -1, unlike the 0 used by getCurrentPosition.
   */
  fun watchPosition(
    interval: Long = 1000L,
    timeout: Int = 60,
    persist: Boolean? = null,
    extras: Map<String, Any?>? = null,
    success: (LocationEvent) -> Unit,
    failure: (Int) -> Unit
  ): EventSubscription {
    val request = TSWatchPositionRequest.Builder(context)
      .setInterval(interval)
      .setTimeout(timeout)
      .apply {
        persist?.let { setPersist(it) }
        extras?.let { setExtras(JSONObject(it)) }
      }
      .setCallback(object : TSLocationCallback {
        override fun onLocation(event: TSLocationEvent) {
          success(LocationEvent(event))
        }
        override fun onError(code: Int?) {
          failure(code ?: -1)
        }
      }).build()

    // The request starts as soon as this call is made, before the subscription is returned.
    adapter.watchPosition(request)
    return EventSubscription {
      // The stop call carries no reference to this request, and both of its outcomes are ignored.
      adapter.stopWatchPosition(object: TSCallback {
        override fun onSuccess() {}
        override fun onFailure(error: String?) {}
      })
    }
  }
}
