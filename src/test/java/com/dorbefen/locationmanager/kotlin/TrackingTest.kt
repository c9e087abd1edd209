/*
 * Drives whole tracking flows through BGGeo: configuring with ready, start and stop, pace changes,
 * geofence-only mode, state listeners, the heartbeat and the schedule. setUp waits for the SDK's
 * pool and drops the singletons it lists. It also resets permissions and service launch
 * bookkeeping, reinitialises BGGeo and shows an Activity. Suspend calls run through await, which
 * launches them unconfined and idles the main looper until they finish. Fixes reach the SDK
 * through Robolectric's shadow LocationManager, fed by feedGps once a gps request is pending, and
 * stored records are checked in order through assertRecords.
 */
package com.dorbefen.locationmanager.kotlin

import android.Manifest
import android.app.AlarmManager
import android.content.Intent
import android.location.Location
import android.net.ConnectivityManager
import android.app.Activity
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Looper
import android.os.PowerManager
import android.os.SystemClock
import com.dorbefen.locationmanager.adapter.BackgroundGeolocation
import com.dorbefen.locationmanager.config.TSConfig
import com.dorbefen.locationmanager.data.DataStore as CoreDataStore
import com.dorbefen.locationmanager.event.EventManager
import com.dorbefen.locationmanager.geofence.TSGeofenceManager
import com.dorbefen.locationmanager.history.GeofenceStore
import com.dorbefen.locationmanager.history.LocationDatabase
import com.dorbefen.locationmanager.history.LocationHistoryDAO
import com.dorbefen.locationmanager.history.NotificationFactory
import com.dorbefen.locationmanager.history.PermissionHostFragment.PlatformHostFragment
import com.dorbefen.locationmanager.history.PermissionManager
import com.dorbefen.locationmanager.http.LoopbackServer
import com.dorbefen.locationmanager.kotlin.config.DesiredAccuracy
import com.dorbefen.locationmanager.kotlin.config.TrackingMode
import com.dorbefen.locationmanager.kotlin.events.HeartbeatEvent
import com.dorbefen.locationmanager.kotlin.events.LocationEvent
import com.dorbefen.locationmanager.kotlin.events.ScheduleEvent
import com.dorbefen.locationmanager.lifecycle.LifecycleManager
import com.dorbefen.locationmanager.location.Odometer
import com.dorbefen.locationmanager.location.PassiveLocationProvider
import com.dorbefen.locationmanager.location.TSLocationManager
import com.dorbefen.locationmanager.scheduler.ScheduleManager
import com.dorbefen.locationmanager.service.AbstractService
import com.dorbefen.locationmanager.service.DeviceStateMonitor
import com.dorbefen.locationmanager.service.FgsLaunchGate
import com.dorbefen.locationmanager.service.TrackingService
import com.dorbefen.locationmanager.util.TSEventBus
import com.google.android.gms.location.ActivityTransitionEvent
import com.google.android.gms.location.ActivityTransitionResult
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.EventBus
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import unnamed.MotionRecognition

/** Tracking through BGGeo: ready, start/changePace/stop, geofences mode, events, heartbeat, schedule. */
@RunWith(RobolectricTestRunner::class)
class TrackingTest {
  private val app = RuntimeEnvironment.getApplication()
  /**
   * Shadow of LocationManager, used to wait for the SDK's gps requests and to push fixes to them.
   */
  private val lm = shadowOf(app.getSystemService(LocationManager::class.java))
  /**
   * Set in setUp and set again in tests that reinitialise BGGeo.
   */
  private lateinit var bg: BGGeo

  @Before
  fun setUp() {
    // Writes an earlier test left on the SDK's pool would land in a reset store.
    waitFor { (BackgroundGeolocation.getThreadPool() as java.util.concurrent.ThreadPoolExecutor).activeCount == 0 }
    // The old adapter is unregistered from the default EventBus before it is dropped; otherwise it
    // would go on receiving posts next to the new one.
    BackgroundGeolocation.instance?.let { EventBus.getDefault().unregister(it) }
    BackgroundGeolocation.instance = null
    // Removes subscribers left by an earlier test so they cannot see this test's events.
    TSEventBus.get().listeners.clear()
    TSConfig.instance = null
    EventManager.instance = null
    LifecycleManager.instance = null
    Odometer.instance = null
    PassiveLocationProvider.instance = null
    CoreDataStore.instance = null
    LocationDatabase.instance = null
    LocationHistoryDAO.INSTANCE = null
    GeofenceStore.INSTANCE = null
    TSGeofenceManager.instance = null
    TSLocationManager.clearInstance()
    DeviceStateMonitor.instance = null
    ScheduleManager.instance = null
    PermissionManager.reset(app)
    AbstractService.failedLaunches.clear()
    FgsLaunchGate.open("test")
    TrackingService.stopHeartbeat()
    BGGeo.init(app)
    bg = BGGeo.instance
    // The app is in the foreground: events go to the listeners, not headless.
    LifecycleManager.getInstance(app)
    Robolectric.buildActivity(Activity::class.java).setup()
  }

  /**
   * Grants fine and coarse location; a test that skips this goes through the permission request
   * instead.
   */
  private fun grant() = shadowOf(app).grantPermissions(
    Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)

  /** Runs a suspend call to its end, idling the main looper meanwhile. */
  private fun <T> await(block: suspend () -> T): T {
    var result: Result<T>? = null
    // Launched unconfined so the block starts on this thread. runCatching keeps a failure in
    // result, and getOrThrow rethrows it to the caller once waitFor has idled the looper until the
    // block finished.
    CoroutineScope(Dispatchers.Unconfined).launch { result = runCatching { block() } }
    waitFor { result != null }
    return result!!.getOrThrow()
  }

  /**
   * Checks first, then idles the main looper and sleeps 10 ms per round for up to 5 s; the final
   * assertion fails the test on timeout.
   */
  private fun waitFor(condition: () -> Boolean) {
    val until = System.currentTimeMillis() + 5_000
    while (!condition() && System.currentTimeMillis() < until) {
      shadowOf(Looper.getMainLooper()).idle()
      Thread.sleep(10)
    }
    assertTrue("condition not reached in time", condition())
  }

  private fun fix(lat: Double) = Location(LocationManager.GPS_PROVIDER).apply {
    latitude = lat; longitude = -73.6; accuracy = 5f
    time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
  }

  /** Answers the pending one-off fix request on the gps provider. */
  private fun feedGps(lat: Double) {
    // Idles first so a request the SDK has just posted is registered. It then waits for any gps
    // listener, sends the fix and gives it 2 s of looper time.
    shadowOf(Looper.getMainLooper()).idle()
    waitFor { lm.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isNotEmpty() }
    lm.simulateLocation(fix(lat))
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
  }

  /**
   * High accuracy and a 1000 ms interval are set before the caller's block, so the block can
   * override them.
   */
  private fun ready(configure: com.dorbefen.locationmanager.kotlin.config.ConfigEditor.() -> Unit = {}) = await {
    bg.ready {
      geolocation.desiredAccuracy = DesiredAccuracy.HIGH
      geolocation.locationUpdateInterval = 1000
      configure()
    }
  }

  /**
   * Read on each access, so assertions see the geofence manager's current state.
   */
  private val stationaryRegionArmed get() = TSGeofenceManager.getInstance(app).isMonitoringStationaryRegion

  @Test
  fun readyAppliesTheConfigAndReleasesBufferedEventsCoalesced() {
    val seen = mutableListOf<String>()
    bg.onEnabledChange { seen += "enabled ${it.enabled}" }
    bg.onHeartbeat { seen += "heartbeat" }
    val events = EventManager.getInstance(app)
    // Emitted before ready, these are held back: the assertion below proves nothing reaches the
    // listeners yet.
    events.emit("enabledchange", true)
    events.emit("heartbeat", com.dorbefen.locationmanager.event.HeartbeatEvent(null))
    events.emit("enabledchange", false)
    shadowOf(Looper.getMainLooper()).idle()
    assertTrue(seen.isEmpty())

    ready { app.heartbeatInterval = 30.0 }
    // Worked case: enabledchange true, heartbeat, enabledchange false arrive as two entries,
    // enabled false and then heartbeat.
    waitFor { seen.size == 2 }
    // The coalesced entry keeps its place and carries the latest state.
    assertEquals(listOf("enabled false", "heartbeat"), seen)
    assertEquals(30.0, TSConfig.getInstance(app).app().heartbeatInterval, 0.0)
    // A ready without start leaves tracking disabled, in location mode, with the scheduler off.
    val state = bg.getState()
    assertFalse(state.enabled)
    assertEquals(TrackingMode.LOCATION, state.trackingMode)
    assertFalse(state.schedulerEnabled)
  }

  @Test
  fun laterBootsResetToDefaultsPlusTheBlockAndATokenSetsJwtAuth() {
    ready { app.heartbeatInterval = 30.0 }
    // Dropping the config instance makes the next ready read the stored config, as a later boot
    // would; isFirstBoot is then false.
    TSConfig.instance = null
    val token = TransistorToken("https://api.example/locations", "access", "refresh", "https://api.example/refresh", 1234L)
    // With reset = true the stored heartbeat of 30 goes back to 0 and the block's radius of 80
    // applies. The token fills the HTTP URL and the auth refresh URL and expiry.
    await { bg.ready(reset = true, transistorAuthorizationToken = token) { geolocation.stationaryRadius = 80 } }
    val config = TSConfig.getInstance(app)
    assertFalse(config.isFirstBoot)
    assertEquals(0.0, config.app().heartbeatInterval, 0.0)
    assertEquals(80, config.geo().stationaryRadius)
    assertEquals(token.apiUrl, config.http().url)
    assertEquals(token.refreshUrl, config.auth().refreshUrl)
    assertEquals(1234L, config.auth().expires)
    // With reset = false the stored config is kept and this block's radius of 99 is not applied,
    // so 80 remains.
    await { bg.ready(reset = false) { geolocation.stationaryRadius = 99 } }
    assertEquals(80, TSConfig.getInstance(app).geo().stationaryRadius)
  }

  /** The stored records are these, by their "event", once the SDK's pool has written them. */
  private fun assertRecords(vararg events: String?) {
    // Waits until at least as many rows exist, then compares the stored event names in list order;
    // a plain tracking fix has a null event.
    waitFor { LocationDatabase.getInstance(app).count() >= events.size }
    assertEquals(events.toList(), await { bg.store.all() }.map { it["event"] })
  }

  @Test
  fun startGoesStationaryChangePaceMovesAndStopStopsAll() {
    grant()
    ready()
    val enabled = mutableListOf<Boolean>()
    val motion = mutableListOf<LocationEvent>()
    val locations = mutableListOf<LocationEvent>()
    val activities = mutableListOf<String>()
    bg.onEnabledChange { enabled += it.enabled }
    bg.onMotionChange { motion += it }
    bg.onLocation { locations += it }
    bg.onActivityChange { activities += it.activity }

    // The first fix after start yields a stationary motion change: one motionchange record, no
    // onLocation event, and the stationary region armed at that fix's latitude.
    await { bg.start() }
    feedGps(45.5)
    waitFor { motion.size == 1 }
    // One record per motion change, marked as such; the same fix is not stored or emitted again.
    assertRecords("motionchange")
    assertTrue(locations.isEmpty())
    assertEquals(listOf(true), enabled)
    assertFalse(bg.getState().isMoving)
    assertTrue(stationaryRegionArmed)
    assertEquals(45.5, TSGeofenceManager.getInstance(app).stationaryLocation.latitude, 0.0)
    // A transition result delivered to MotionRecognition must reach onActivityChange as walking
    // after one idle.
    MotionRecognition.deliver(app, ActivityTransitionResult(listOf(ActivityTransitionEvent(7, 0, 0L))))
    shadowOf(Looper.getMainLooper()).idle()
    assertEquals(listOf("walking"), activities)

    // changePace(true) asks for a fresh fix. That fix becomes the second motionchange, disarms the
    // stationary region and starts the passive provider at priority 100.
    bg.changePace(true)
    feedGps(45.501)
    waitFor { motion.size == 2 }
    assertRecords("motionchange", "motionchange")
    assertTrue(bg.getState().isMoving)
    assertFalse(stationaryRegionArmed)
    val provider = PassiveLocationProvider.getInstance(app)
    assertTrue(provider.isRunning)
    assertEquals(100, provider.priority)
    // A fix pushed while moving, with no one-off request to answer, reaches onLocation. It is
    // stored as a third record with no event, which assertRecords shows as null.
    lm.simulateLocation(fix(45.502))
    waitFor { locations.isNotEmpty() && LocationDatabase.getInstance(app).count() == 3 }

    // Going stationary again arms the region once more and moves the passive provider to priority
    // 105.
    bg.changePace(false)
    feedGps(45.503)
    waitFor { motion.size == 3 }
    assertRecords("motionchange", "motionchange", null, "motionchange")
    assertFalse(bg.getState().isMoving)
    assertTrue(stationaryRegionArmed)
    assertEquals(105, provider.priority)

    // With autoSync on, a motion change flushes its one record at once, under the threshold.
    LoopbackServer().use { server ->
      await { bg.store.destroyAllAsync() }
      val editor = TSConfig.getInstance(app).edit()
      editor.http().setUrl(server.url()).setAutoSync(true).setAutoSyncThreshold(10)
      editor.commit()
      bg.changePace(true)
      feedGps(45.504)
      waitFor { server.requests.size == 1 && bg.store.getCount() == 0 }
      assertEquals("motionchange", JSONObject(server.requests[0].body).getJSONObject("location").getString("event"))
    }

    // stop reports enabled false to the listener and leaves neither the stationary region nor the
    // passive provider running.
    await { bg.stop() }
    assertEquals(listOf(true, false), enabled)
    assertFalse(bg.getState().enabled)
    assertFalse(stationaryRegionArmed)
    assertFalse(provider.isRunning)
  }

  @Test
  fun firstUseFromAShownActivityKeepsFixesWithTheAppPastTheHeadlessDelay() {
    // The SDK is first used while setUp's Activity is already on screen.
    LifecycleManager.instance = null
    EventManager.instance = null
    BGGeo.init(app)
    bg = BGGeo.instance
    grant()
    val locations = mutableListOf<LocationEvent>()
    bg.onLocation { locations += it }
    ready()
    await { bg.start() }
    // Looper time just past CONFIRM_DELAY_MS elapses before any fix, so the later fixes must still
    // reach onLocation once that delay is over.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(LifecycleManager.CONFIRM_DELAY_MS + 1))
    feedGps(45.5)
    lm.simulateLocation(fix(45.5001))
    waitFor { locations.isNotEmpty() }
  }

  @Test
  fun startAsksOnTheActivityGivenToSetActivityAndADenialFailsIt() {
    // There is no grant here, so start has to request permission through the Activity passed to
    // setActivity.
    val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    bg.setActivity(activity)
    var result: Result<Unit>? = null
    // Launched by hand rather than through await: start only completes after the permission answer
    // below, and await would wait for it first.
    CoroutineScope(Dispatchers.Unconfined).launch { result = runCatching { bg.start() } }
    shadowOf(Looper.getMainLooper()).idle()
    // The host fragment added under FRAGMENT_TAG receives the request. Denying fine location makes
    // start fail with a RuntimeException and leaves tracking disabled.
    val host = activity.fragmentManager.findFragmentByTag(PlatformHostFragment.FRAGMENT_TAG) as PlatformHostFragment
    host.onRequestPermissionsResult(PlatformHostFragment.REQUEST_CODE,
      arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), intArrayOf(PackageManager.PERMISSION_DENIED))
    waitFor { result != null }
    assertTrue(result!!.exceptionOrNull() is RuntimeException)
    assertFalse(bg.getState().enabled)
  }

  @Test
  fun startGeofencesTracksWithoutContinuousFixes() {
    grant()
    ready()
    val locations = mutableListOf<LocationEvent>()
    bg.onLocation { locations += it }
    // Geofence mode takes one fix to arm the stationary region but starts no passive provider, so
    // a later fix over 5 s of looper time yields no location event.
    await { bg.startGeofences() }
    feedGps(45.5)
    waitFor { stationaryRegionArmed }
    assertEquals(TrackingMode.GEOFENCE, bg.getState().trackingMode)
    assertFalse(PassiveLocationProvider.getInstance(app).isRunning)
    lm.simulateLocation(fix(45.5001))
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
    assertTrue(locations.isEmpty())
  }

  @Test
  fun stateSourcesReachTheirSubscribersAndCloseDetachesOnlyOne() {
    // One notification action, pause, is configured so the notification built below has an action
    // to send.
    ready { app.notification.actions = listOf("pause") }
    val providers = mutableListOf<Boolean>()
    val others = mutableListOf<Boolean>()
    val powerSave = mutableListOf<Boolean>()
    val actions = mutableListOf<String>()
    val connectivity = mutableListOf<Boolean>()
    // This subscription's handle is kept so just this one can be closed later.
    val first = bg.onProviderChange { providers += it.enabled }
    bg.onProviderChange { others += it.enabled }
    bg.onPowerSaveChange { powerSave += it.isPowerSaveMode }
    bg.onNotificationAction { actions += it }
    bg.onConnectivityChange { connectivity += it.hasConnection }

    // Each source is triggered once: a providers broadcast, power save set on the PowerManager
    // shadow and broadcast, the first notification action's PendingIntent, and onLost on each
    // registered network callback.
    app.sendBroadcast(Intent(LocationManager.PROVIDERS_CHANGED_ACTION))
    shadowOf(app.getSystemService(PowerManager::class.java)).setIsPowerSaveMode(true)
    app.sendBroadcast(Intent(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED))
    NotificationFactory.create(app).actions[0].actionIntent.send()
    val cm = app.getSystemService(ConnectivityManager::class.java)
    shadowOf(cm).networkCallbacks.forEach { it.onLost(cm!!.activeNetwork!!) }
    shadowOf(Looper.getMainLooper()).idle()
    assertEquals(1, providers.size)
    assertEquals(listOf(true), powerSave)
    assertEquals(listOf("pause"), actions)
    assertEquals(false, connectivity.last())

    // Closing first detaches only that listener: the next broadcast reaches others, now at 2, but
    // not providers, still at 1.
    first.close()
    app.sendBroadcast(Intent(LocationManager.PROVIDERS_CHANGED_ACTION))
    shadowOf(Looper.getMainLooper()).idle()
    assertEquals(1, providers.size)
    assertEquals(2, others.size)

    // removeListeners detaches the rest, so a third broadcast leaves others at 2.
    bg.removeListeners()
    app.sendBroadcast(Intent(LocationManager.PROVIDERS_CHANGED_ACTION))
    shadowOf(Looper.getMainLooper()).idle()
    assertEquals(2, others.size)
  }

  @Test
  fun heartbeatCarriesTheLastFixWhileEnabled() {
    grant()
    ready { app.heartbeatInterval = 60.0 }
    val heartbeats = mutableListOf<HeartbeatEvent>()
    bg.onHeartbeat { heartbeats += it }
    await { bg.start() }
    feedGps(45.5)
    // 60 s of looper time make one heartbeat interval; the heartbeat carries the last known fix,
    // at 45.5.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60))
    waitFor { heartbeats.size == 1 }
    assertEquals(45.5, heartbeats[0].location!!.location.latitude, 0.0)

    await { bg.stop() }
    // After stop, 180 s, three intervals, pass with no further heartbeat.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(180))
    assertEquals(1, heartbeats.size)
  }

  @Test
  fun scheduleStartsAndStopsTrackingAtItsBoundaries() {
    grant()
    // The schedule covers the current time, so startSchedule enables tracking and emits a schedule
    // event with enabled true.
    ready { app.schedule = listOf("1-7 00:00-24:00") }
    val schedules = mutableListOf<ScheduleEvent>()
    bg.onSchedule { schedules += it }

    assertTrue(bg.startSchedule())
    waitFor { schedules.size == 1 }
    assertTrue(schedules[0].state.getBoolean("enabled"))
    assertTrue(bg.getState().enabled)
    assertTrue(bg.getState().schedulerEnabled)

    // The next boundary alarm runs against a schedule that no longer covers now.
    val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
    // The schedule's next boundary alarm, as registered with AlarmManager.
    val alarm = alarms.peekNextScheduledAlarm()
    assertNotNull(alarm)
    val editor = TSConfig.getInstance(app).edit()
    editor.app().setSchedule(listOf())
    editor.commit()
    // Firing that alarm after the schedule was emptied turns tracking off and emits a second event
    // with enabled false.
    alarms.fireAlarm(alarm)
    waitFor { schedules.size == 2 }
    assertFalse(schedules[1].state.getBoolean("enabled"))
    assertFalse(bg.getState().enabled)

    bg.stopSchedule()
    assertFalse(bg.getState().schedulerEnabled)
    // With the schedule now empty, startSchedule returns false.
    assertFalse(bg.startSchedule())
  }
}
