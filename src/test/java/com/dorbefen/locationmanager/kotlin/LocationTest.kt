/*
 * Exercises position requests and the odometer through BGGeo.instance, with fixes simulated on
 * Robolectric's shadow LocationManager. Each test starts from cleared singletons. It then either
 * feeds fixes once the SDK has registered a gps listener, or emits updates straight onto the SDK's
 * event bus. Suspend calls are started unconfined so their requests get registered at once. The
 * main looper is then idled by hand until their Deferred completes.
 */
package com.dorbefen.locationmanager.kotlin

import android.Manifest
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import com.dorbefen.locationmanager.adapter.BackgroundGeolocation
import com.dorbefen.locationmanager.event.LocationUpdate
import com.dorbefen.locationmanager.history.LocationHistoryDAO
import com.dorbefen.locationmanager.kotlin.events.LocationEvent
import com.dorbefen.locationmanager.location.Odometer
import com.dorbefen.locationmanager.location.TSLocationManager
import com.dorbefen.locationmanager.util.TSEventBus
import java.time.Duration
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Positions and the odometer through BGGeo.instance, fixes fed to Robolectric's LocationManager. */
@OptIn(DelicateCoroutinesApi::class)
@RunWith(RobolectricTestRunner::class)
class LocationTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Shadow of the platform LocationManager: tests read its gps listeners to know a request is
     * pending and push fixes into it with simulateLocation.
     */
    private val lm = shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager)

    @Before
    fun setUp() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // Clears the location manager, odometer, history DAO and adapter singletons so nothing
        // from an earlier test survives; init runs last so BGGeo builds on the fresh state.
        TSLocationManager.clearInstance()
        Odometer.clearInstance()
        LocationHistoryDAO.INSTANCE = null
        BackgroundGeolocation.instance = null
        BGGeo.init(app)
    }

    // Fixes are stored on the SDK's pool: let them land before the next test resets the stores.
    @After
    fun tearDown() = await { (BackgroundGeolocation.getThreadPool() as java.util.concurrent.ThreadPoolExecutor).activeCount == 0 }

    /**
     * Builds a gps fix at the given latitude and accuracy with a fixed longitude, stamped with the
     * current wall and elapsed-realtime clocks.
     */
    private fun fix(lat: Double, acc: Float) = Location("gps").apply {
        latitude = lat; longitude = -73.0; accuracy = acc
        time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
    }

    /**
     * Polls for up to 5 s of wall time, idling the main looper before each check so posted
     * callbacks run; on timeout the final assertTrue fails the test with a message.
     */
    private fun await(condition: () -> Boolean) {
        val until = System.currentTimeMillis() + 5_000
        while (System.currentTimeMillis() < until) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(10)
        }
        assertTrue("condition not reached in time", condition())
    }

    private fun feed(vararg fixes: Location) = fixes.forEach {
        // Waits for exactly one gps listener before each fix, so the SDK's request for the next
        // sample is registered when the fix arrives.
        await { lm.getLocationUpdateListeners("gps").size == 1 }
        // A fix with the previous one's elapsed-realtime stamp would count as a repeat.
        it.elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        lm.simulateLocation(it)
        // Gives the SDK 100 ms of looper time to handle the fix before the next one is fed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
    }

    /** Starts a suspend call without blocking the main looper that completes it. */
    private fun <T> start(block: suspend () -> T): Deferred<T> = GlobalScope.async(Dispatchers.Unconfined) { block() }

    /**
     * Idles the looper until the Deferred completes, so the runBlocking below returns at once or
     * rethrows the call's failure instead of blocking.
     */
    private fun <T> result(d: Deferred<T>): T {
        await { d.isCompleted }
        return runBlocking { d.await() }
    }

    @Test
    fun currentPositionAnswersWithTheBestSample() {
        // Two samples are requested; of accuracies 30 m and 12 m the call must answer with the 12
        // m fix, the smaller radius.
        val call = start { BGGeo.instance.getCurrentPosition(samples = 2, persist = false) }
        feed(fix(45.0, 30f), fix(45.0001, 12f))
        assertEquals(12f, result(call).location.accuracy, 0f)
    }

    @Test
    fun currentPositionTimesOutWithALocationError() {
        // No fix is ever fed; runCatching keeps the failure inside the Deferred, and 2 s of looper
        // time let the timeout of 1 expire, so the result holds a LocationError with the timeout
        // code.
        val call = start { runCatching { BGGeo.instance.getCurrentPosition(timeout = 1) } }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertEquals(TSLocationManager.LOCATION_ERROR_TIMEOUT, (result(call).exceptionOrNull() as LocationError).code)
    }

    @Test
    fun lastLocationIsNullUntilAFixIsKnown() {
        // Stores were cleared in setUp, so no last location exists yet; the fix is then pushed
        // straight to the shadow without waiting for a listener.
        assertNull(result(start { BGGeo.instance.getLastLocation() }))
        lm.simulateLocation(fix(46.0, 10f))
        assertEquals(46.0, result(start { BGGeo.instance.getLastLocation() })!!.location.latitude, 0.0)
    }

    @Test
    fun watchPositionCallsSuccessUntilClosed() {
        val seen = mutableListOf<LocationEvent>()
        // Subscribes with a 1000 ms interval; the second fix is fed only after 1 s of looper time,
        // so the next interval's request is pending.
        val sub = BGGeo.instance.watchPosition(interval = 1000, persist = false, success = { seen.add(it) }, failure = {})
        feed(fix(45.0, 10f))
        await { seen.size == 1 }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        feed(fix(45.001, 10f))
        await { seen.size == 2 }
        // The next fix is in flight when the watch closes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // After close, 5 s of looper time pass: the gps listener must be gone and no third fix
        // delivered, so seen stays at 2.
        sub.close()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        assertTrue(lm.getLocationUpdateListeners("gps").isEmpty())
        assertEquals(2, seen.size)
    }

    @Test
    fun odometerFollowsTravelAndSetOdometerReturnsTheReferenceFix() {
        TSLocationManager.getInstance(app)
        for (i in 0 until 6) {
            // Each update moves 0.0005 degrees of latitude at accuracy 5 and speed 11 without
            // going through the LocationManager; 5 s of looper time pass between updates.
            TSEventBus.get().emit("locationUpdate", LocationUpdate(fix(45.0 + i * 0.0005, 5f).apply { speed = 11f }, true))
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        }
        // Five steps of ~55.6 m: the filtered odometer stays within the distance travelled.
        val odometer = BGGeo.instance.getState().odometer
        // Bounds traced: 5 × 55.6 × 0.5 = 139 m, exclusive, below, and 5 × 55.6 × 1.05 ≈ 291.9 m,
        // inclusive, above.
        assertTrue("odometer $odometer", odometer > 5 * 55.6 * 0.5 && odometer <= 5 * 55.6 * 1.05)

        // resetOdometer answers with a reference fix. Three fixes at 45.01 with accuracies 5, 6
        // and 7 are fed; afterwards the result sits at 45.01 and the odometer reads 0.
        val call = start { BGGeo.instance.resetOdometer() }
        feed(fix(45.01, 5f), fix(45.01, 6f), fix(45.01, 7f))
        assertEquals(45.01, result(call).location.latitude, 0.0)
        assertEquals(0.0, BGGeo.instance.getState().odometer, 0.0)
    }
}
