/*
 * Drives the background-geolocation SDK end to end under Robolectric and prints each call's result
 * and each event as it arrives. The listeners are registered before ready(), so the enabledchange
 * from start() and the later location, motion and geofence events all reach the console. call()
 * turns the SDK's suspend functions into blocking steps by turning the main looper until each
 * coroutine finishes. fix() feeds a simulated GPS location through the shadow LocationManager. The
 * order matters: permissions are granted before start(), and the home fix comes before the office
 * geofence is added 1000 m north.
 */
package com.dorbefen.locationmanager

import android.Manifest
import android.app.Activity
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import com.dorbefen.locationmanager.kotlin.BGGeo
import com.dorbefen.locationmanager.kotlin.Geofence
import com.dorbefen.locationmanager.kotlin.config.DesiredAccuracy
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The SDK as an app drives it: init, ready, start, a simulated fix, a geofence and its ENTER,
 * stop. Prints what each call returned and the events that arrived.
 */
@RunWith(RobolectricTestRunner::class)
class SdkExample {
  private val app = RuntimeEnvironment.getApplication()
  /**
   * Shadow of the system LocationManager, through which fix() injects locations.
   */
  private val lm = shadowOf(app.getSystemService(LocationManager::class.java))

  /** Runs a suspend call to its end while the main looper turns, as on a device. */
  private fun <T> call(name: String, block: suspend () -> T): T {
    // Stays null until the coroutine ends, so the loop can tell "not done yet" from a finished
    // call; runCatching keeps a thrown exception so it is rethrown here.
    var result: Result<T>? = null
    // Unconfined starts the block on this thread until it first suspends, so the rest depends on
    // the looper being turned below.
    CoroutineScope(Dispatchers.Unconfined).launch { result = runCatching { block() } }
    // Gives up after ten seconds; if the call never completed, the println shows null and the !!
    // below throws.
    val until = System.currentTimeMillis() + 10_000
    while (result == null && System.currentTimeMillis() < until) {
      // Work posted to the main looper runs only when the test idles it, so without this the SDK's
      // results would never arrive.
      shadowOf(Looper.getMainLooper()).idle()
      Thread.sleep(10)
    }
    println("$name -> ${result?.getOrThrow()}")
    return result!!.getOrThrow()
  }

  /** The device reports a GPS fix `north` metres north of home. */
  private fun fix(north: Double) {
    // Moves the looper clock two seconds forward first, so each fix gets a later time than the
    // previous one and delayed work posted earlier gets to run.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
    lm.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
      // 111,195 m is taken as one degree of latitude, so north = 1000 gives 45.5 + 0.008993, about
      // 1 km north of home; longitude stays fixed.
      latitude = 45.5 + north / 111_195.0; longitude = -73.6; accuracy = 5f
      time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
    })
    // Fifty idles with 10 ms sleeps, about half a second, let the SDK finish handling the fix
    // before the next step.
    repeat(50) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10) }
  }

  @Test
  fun run() {
    // Granted up front, so start()'s permission request finds them already held.
    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
    BGGeo.init(app)
    val bg = BGGeo.instance
    bg.onEnabledChange { println("  event enabledchange: $it") }
    bg.onMotionChange { println("  event motionchange: ${it.location}") }
    bg.onLocation { println("  event location: ${it.location}") }
    bg.onGeofence { println("  event geofence: ${it.identifier} ${it.action}") }
    Robolectric.buildActivity(Activity::class.java).setup()

    call("ready") {
      bg.ready {
        geolocation.desiredAccuracy = DesiredAccuracy.HIGH
        geolocation.locationUpdateInterval = 1000
      }
    }
    call("start") { bg.start() }
    // The first fix at home puts the device about 1000 m from where the office fence will be.
    fix(0.0)
    call("geofences.add(office)") {
      // Uses the same metres-to-degrees factor as fix(), so the fence centre sits exactly 1000 m
      // north of home, with a 200 m radius.
      bg.geofences.add(Geofence.Builder().setIdentifier("office").setLatitude(45.5 + 1000 / 111_195.0)
        .setLongitude(-73.6).setRadius(200f).setNotifyOnEntry(true).setNotifyOnExit(true).build())
    }
    // At 1000 m the device is at the fence's centre, inside the radius, which is the ENTER
    // crossing; at 1010 m it is 10 m from the centre and still inside.
    fix(1000.0)
    fix(1010.0)
    // Printed before and after stop() to show the state change.
    println("getState -> ${bg.getState()}")
    call("stop") { bg.stop() }
    println("getState -> ${bg.getState()}")
  }
}
