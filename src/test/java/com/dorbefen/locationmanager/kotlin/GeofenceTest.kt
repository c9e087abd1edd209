/*
 * Exercises geofencing from end to end through BGGeo.instance.geofences and TSGeofenceManager,
 * using helpers from GeofenceTestSupport. fix builds a location offset from LAT/LNG with a given
 * accuracy, simulate feeds it in as a location, and fire delivers a platform transition (1 is
 * ENTER, 2 is EXIT) for a named geofence. setUp registers an onGeofence listener that collects
 * every GeofenceEvent, and actions() turns the collected events into "id:ACTION" strings so their
 * order can be compared. Work that finishes off the test thread is awaited with waitFor.
 */
package com.dorbefen.locationmanager.kotlin

import android.content.Context
import android.os.Looper
import com.dorbefen.locationmanager.config.TSConfig
import com.dorbefen.locationmanager.event.LocationUpdate
import com.dorbefen.locationmanager.geofence.GeofenceManagerStationaryExitStrategy
import com.dorbefen.locationmanager.geofence.GeofenceTestSupport.LAT
import com.dorbefen.locationmanager.geofence.GeofenceTestSupport.LNG
import com.dorbefen.locationmanager.geofence.GeofenceTestSupport.fire
import com.dorbefen.locationmanager.geofence.GeofenceTestSupport.fix
import com.dorbefen.locationmanager.geofence.GeofenceTestSupport.idle
import com.dorbefen.locationmanager.geofence.GeofenceTestSupport.reset
import com.dorbefen.locationmanager.geofence.GeofenceTestSupport.simulate
import com.dorbefen.locationmanager.geofence.StationaryExitVerifier
import com.dorbefen.locationmanager.geofence.TSGeofence
import com.dorbefen.locationmanager.geofence.TSGeofenceManager
import com.dorbefen.locationmanager.history.LocationDatabase
import com.dorbefen.locationmanager.history.LocationHistoryDAO
import com.dorbefen.locationmanager.kotlin.events.GeofenceEvent
import com.dorbefen.locationmanager.kotlin.events.GeofencesChangeEvent
import com.dorbefen.locationmanager.kotlin.events.LocationFilterEvent
import com.dorbefen.locationmanager.location.PassiveLocationProvider
import com.dorbefen.locationmanager.location.TSCurrentPositionRequest
import com.dorbefen.locationmanager.util.TSEventBus
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Geofencing through BGGeo.instance.geofences and the geofence pipeline. */
@RunWith(RobolectricTestRunner::class)
class GeofenceTest {
    private lateinit var context: Context
    private val geofences get() = BGGeo.instance.geofences
    /**
     * A getter, so it fetches the manager for the current context after reset() swaps it.
     */
    private val manager get() = TSGeofenceManager.getInstance(context)
    private val events = mutableListOf<GeofenceEvent>()

    @Before
    fun setUp() {
        context = reset()
        BGGeo.init(context)
        BGGeo.instance.onGeofence { events.add(it) }
    }

    /**
     * A circle centred on LAT/LNG that notifies on enter, exit and dwell. Its 60 s loitering delay
     * is why the dwell step idles for 61 s.
     */
    private fun circle(id: String, radius: Float = 200f) = Geofence.Builder().setIdentifier(id)
        .setLatitude(LAT).setLongitude(LNG).setRadius(radius)
        .setNotifyOnEntry(true).setNotifyOnExit(true).setNotifyOnDwell(true).setLoiteringDelay(60_000).build()

    private fun actions() = events.map { it.identifier + ":" + it.action }

    /**
     * Passes only if build throws TSGeofence.Exception.
     */
    private fun refused(builder: Geofence.Builder) {
        try {
            builder.build(); fail("accepted an invalid geofence")
        } catch (expected: TSGeofence.Exception) {
        }
    }

    @Test
    fun addGetRemoveAndSurviveARestart() = runBlocking {
        geofences.add(circle("a"))
        geofences.addAll(listOf(circle("b", 300f), circle("c")))
        assertTrue(geofences.exists("a"))
        assertFalse(geofences.exists("z"))
        assertEquals(300f, geofences.get("b").radius)
        assertEquals(setOf("a", "b", "c"), geofences.getAll().map { it.identifier }.toSet())
        geofences.remove("a")
        // An empty list removes nothing: b and c remain. removeAll() with no argument is what
        // clears everything.
        geofences.removeAll(emptyList())
        assertEquals(setOf("b", "c"), geofences.getAll().map { it.identifier }.toSet())

        // After reset and a new init, the geofences still present must have been reloaded from
        // storage.
        reset(); BGGeo.init(context)
        assertEquals(setOf("b", "c"), geofences.getAll().map { it.identifier }.toSet())
        geofences.removeAll(listOf("b"))
        assertEquals(listOf("c"), geofences.getAll().map { it.identifier })
        geofences.removeAll()
        assertTrue(geofences.getAll().isEmpty())
        try {
            geofences.get("c"); fail("found a removed geofence")
        } catch (expected: RuntimeException) {
        }

        // These builders lack an identifier, have a zero radius, and have a polygon of only two
        // vertices, in that order.
        refused(Geofence.Builder().setLatitude(LAT).setLongitude(LNG).setRadius(100f))
        refused(Geofence.Builder().setIdentifier("r").setLatitude(LAT).setLongitude(LNG).setRadius(0f))
        refused(Geofence.Builder().setIdentifier("p").setVertices(listOf(listOf(LAT, LNG), listOf(LAT + 0.001, LNG))))
    }

    @Test
    fun enterExitAndDwellThroughTheFramework() = runBlocking {
        geofences.add(circle("home"))
        manager.startMonitoringGeofences()
        // An outside fix followed by an inside fix gives a single ENTER and one hit.
        simulate(context, fix(1000.0, 0.0, 10f))
        simulate(context, fix(0.0, 0.0, 10f))
        assertEquals(listOf("home:ENTER"), actions())
        assertEquals(Geofence.EntryState.INSIDE, geofences.get("home").entryState)
        assertEquals(1, geofences.get("home").hits)
        assertEquals(45.5, events[0].location.location.latitude, 1e-6)
        // The geofence record reaches the database asynchronously, hence the polling.
        waitFor { LocationDatabase.getInstance(context).first(10).any { it.json.has("geofence") } }

        // Moving the clock past the 60 s loitering delay fires DWELL before the outside fix gives
        // EXIT.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61))
        simulate(context, fix(1000.0, 0.0, 10f))
        assertEquals(listOf("home:ENTER", "home:DWELL", "home:EXIT"), actions())
        assertEquals(Geofence.EntryState.OUTSIDE, geofences.get("home").entryState)
    }

    @Test
    fun theGateFiltersConfirmsAndRecoversTransitions() = runBlocking {
        val filtered = mutableListOf<LocationFilterEvent>()
        BGGeo.instance.onLocationFilter { filtered.add(it) }
        geofences.addAll(listOf(circle("in"), circle("out"), circle("far"), circle("transit")))
        val store = com.dorbefen.locationmanager.history.GeofenceStore.getInstance(context)
        // "in" is marked INSIDE directly in the store, so an ENTER for it is a duplicate.
        store.getGeofence("in").setState(TSGeofence.EntryState.INSIDE, false, store)

        // ENTER on "in" is filtered as a duplicate and EXIT on "out" as spurious. Each shows up
        // only as a filter event, never as a GeofenceEvent.
        fire(context, 1, fix(0.0, 0.0, 10f), "in")
        fire(context, 2, fix(1000.0, 0.0, 10f), "out")
        assertEquals(listOf("geofence-duplicate-enter", "geofence-spurious-exit"), filtered.map { it.action })
        assertEquals(listOf("in", "out"), filtered.map { it.geofence!!.identifier })
        assertTrue(events.isEmpty())

        // An ENTER with an awful trigger accuracy waits for a fresh fix.
        fire(context, 1, fix(0.0, 0.0, 500f), "far")
        assertTrue(events.isEmpty())
        // A fresh 5 m fix inside confirms the held ENTER. The confirmation arrives asynchronously,
        // so the looper is idled while waiting.
        simulate(context, fix(0.0, 0.0, 5f))
        waitFor { idle(); events.isNotEmpty() }
        assertEquals(listOf("far:ENTER"), actions())
        // An EXIT triggered well inside is PENDING_EXIT until a fresh fix (not the 1 s old one) confirms it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        fire(context, 2, fix(0.0, 0.0, 10f), "far")
        assertEquals(Geofence.EntryState.PENDING_EXIT, geofences.get("far").entryState)
        // A fresh fix well outside confirms the pending EXIT.
        simulate(context, fix(1000.0, 0.0, 5f))
        waitFor { idle(); events.size == 2 }
        assertEquals(listOf("far:ENTER", "far:EXIT"), actions())

        // History shows the device inside: the missed ENTER comes before the EXIT.
        events.clear()
        LocationHistoryDAO.getApplicationInstance(context).record(fix(0.0, 0.0, 5f).apply { time += 1000 })
        fire(context, 2, fix(1000.0, 0.0, 10f), "transit")
        assertEquals(listOf("transit:ENTER", "transit:EXIT"), actions())
    }

    @Test
    fun aPolygonIsEnteredInsideItsContainer() = runBlocking {
        // The square spans d degrees on each side of LAT/LNG, and each vertex is [latitude,
        // longitude].
        val d = 0.001
        val square = listOf(listOf(LAT - d, LNG - d), listOf(LAT - d, LNG + d), listOf(LAT + d, LNG + d), listOf(LAT + d, LNG - d))
        geofences.add(Geofence.Builder().setIdentifier("square").setNotifyOnEntry(true).setNotifyOnExit(true).setVertices(square).build())
        // Not notified on exit: leaving only updates its entry state.
        geofences.add(Geofence.Builder().setIdentifier("quiet").setNotifyOnEntry(true).setVertices(square).build())
        manager.startMonitoringGeofences()
        simulate(context, fix(1000.0, 0.0, 10f))
        simulate(context, fix(125.0, 0.0, 5f)) // inside the containing circle, north of the square
        assertTrue(events.isEmpty())
        simulate(context, fix(0.0, 0.0, 5f))
        // Sorted, because the two ENTERs arrive in no fixed order.
        assertEquals(listOf("quiet:ENTER", "square:ENTER"), actions().sorted())
        simulate(context, fix(1000.0, 0.0, 10f))
        assertEquals("square:EXIT", actions().last())
        // Three events: two ENTERs and the square's EXIT. "quiet" leaves without an event, yet its
        // state still becomes OUTSIDE.
        assertEquals(3, events.size)
        assertEquals(Geofence.EntryState.OUTSIDE, geofences.get("quiet").entryState)
    }

    @Test
    fun theStationaryRegion() {
        val config = TSConfig.getInstance(context)
        config.setEnabled(true)
        val anchor = fix(0.0, 0.0, 5f)
        simulate(context, anchor)
        manager.startMonitoringStationaryRegion(anchor)

        // A spurious (poor-accuracy) exit in geofences mode re-arms the region.
        config.setTrackingMode(0)
        // A 50 m-accuracy exit in geofences mode leaves the anchor and the stationary state
        // unchanged.
        simulate(context, fix(60.0, 0.0, 50f))
        assertEquals(anchor, manager.stationaryLocation)
        assertFalse(config.isMoving)

        // In tracking mode it is probed: at most 3 times per anchor, 5 minutes apart, the first
        // one at once, however soon after boot.
        config.setTrackingMode(1)
        val probes = mutableListOf<TSCurrentPositionRequest>()
        // Probes are recorded instead of requested, so they can be counted.
        StationaryExitVerifier.positionRequester = StationaryExitVerifier.PositionRequester { _, r -> probes.add(r) }
        GeofenceManagerStationaryExitStrategy.handleExit(context, fix(60.0, 0.0, 50f), null, "")
        assertEquals(1, probes.size)
        val start = System.currentTimeMillis()
        var now = start
        // With the fake clock, minutes 0 and 1 fall within 5 minutes of the first probe, 6 is
        // probe 2, 12 is probe 3, and at 18 the budget of 3 is spent.
        StationaryExitVerifier.clock = StationaryExitVerifier.Clock { now }
        for (minutes in listOf(0, 1, 6, 12, 18)) {
            now = start + minutes * 60_000L
            GeofenceManagerStationaryExitStrategy.handleExit(context, fix(60.0, 0.0, 50f), null, "")
        }
        assertEquals(3, probes.size)
        assertFalse(config.isMoving)

        // Back inside, then an exit well outside makes the SDK go moving.
        simulate(context, fix(5.0, 0.0, 5f))
        // A fix back inside and then one far outside makes the SDK go moving and clears the
        // stationary location.
        simulate(context, fix(1000.0, 0.0, 10f))
        assertTrue(config.isMoving)
        assertNull(manager.stationaryLocation)

        // The location audit catches a missed exit.
        config.setIsMoving(false)
        manager.startMonitoringStationaryRegion(anchor)
        // A location update 800 away, posted on TSEventBus, is enough for the audit to switch to
        // moving without any region event.
        TSEventBus.get().emit("locationUpdate", LocationUpdate(fix(800.0, 0.0, 10f).apply { time += 1000 }, false))
        assertTrue(config.isMoving)

        // A new anchor, a new budget: the probe's fresh fix, clearly outside, makes the SDK go moving.
        config.setIsMoving(false)
        PassiveLocationProvider.getInstance(context).stop()
        // Without the recording hook, the probe takes the simulated fix below as its answer.
        StationaryExitVerifier.positionRequester = null
        // The anchor is dated 2 s later, so it counts as new and restores the probe budget.
        manager.startMonitoringStationaryRegion(fix(0.0, 0.0, 5f).apply { time += 2000 })
        GeofenceManagerStationaryExitStrategy.handleExit(context, fix(60.0, 0.0, 50f), null, "")
        simulate(context, fix(100.0, 0.0, 10f))
        waitFor { idle(); config.isMoving }
    }

    @Test
    fun geofencesChangeReportsTheMonitoredSet() = runBlocking {
        val changes = mutableListOf<GeofencesChangeEvent>()
        BGGeo.instance.onGeofencesChange { changes.add(it) }
        geofences.addAll(listOf(circle("a"), circle("b")))
        // Expected reports: starting monitoring reports a and b on, adding c reports c on,
        // removing a reports a off, and stopping reports b and c off.
        manager.startMonitoringGeofences()
        geofences.add(circle("c"))
        geofences.remove("a")
        manager.stopMonitoringGeofences()
        idle()
        assertEquals(
            listOf("on[a, b] off[]", "on[c] off[]", "on[] off[a]", "on[] off[b, c]"),
            changes.map { c -> "on" + c.on.map { it.identifier } + " off" + c.off })
    }

    /**
     * Polls every 20 ms for up to 5 s, then asserts once more, so a condition that turns true at
     * the deadline still passes.
     */
    private fun waitFor(condition: () -> Boolean) {
        val until = System.currentTimeMillis() + 5000
        while (!condition() && System.currentTimeMillis() < until) Thread.sleep(20)
        assertTrue("condition not reached in time", condition())
    }
}
