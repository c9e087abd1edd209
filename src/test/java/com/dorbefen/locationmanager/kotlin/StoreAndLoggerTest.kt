/*
 * Checks the record store and the log through BGGeo.instance.store and .logger, with a
 * LoopbackServer answering HTTP uploads. setUp drops the data store, database, HTTP service and
 * log singletons and starts a fresh server. It then writes a config with no URL and autoSync off
 * before BGGeo.init, so records stay local unless a test reconfigures. Tests run under runBlocking
 * and call the suspend API directly; writes that land later on the SDK's pool are polled for with
 * waitFor.
 */
package com.dorbefen.locationmanager.kotlin

import android.app.Activity
import android.content.Intent
import android.location.Location
import android.media.ToneGenerator
import com.dorbefen.locationmanager.adapter.BackgroundGeolocation
import com.dorbefen.locationmanager.config.TSConfig
import com.dorbefen.locationmanager.data.DataStore as CoreDataStore
import com.dorbefen.locationmanager.history.LocationDatabase
import com.dorbefen.locationmanager.http.HttpService
import com.dorbefen.locationmanager.http.LoopbackServer
import com.dorbefen.locationmanager.location.TSLocation
import com.dorbefen.locationmanager.logger.TSLog
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToneGenerator

/** The records and log API, through BGGeo.instance.store / .logger. */
@RunWith(RobolectricTestRunner::class)
class StoreAndLoggerTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * Recreated in each setUp and closed in tearDown; tests read its requests and set its status
     * to force failures.
     */
    private lateinit var server: LoopbackServer

    @Before
    fun setUp() {
        // Writes an earlier test left on the SDK's pool would land in a reset store.
        waitFor { (BackgroundGeolocation.getThreadPool() as java.util.concurrent.ThreadPoolExecutor).activeCount == 0 }
        CoreDataStore.instance = null
        LocationDatabase.instance = null
        HttpService.instance = null
        TSLog.database = null
        TSLog.context = null
        server = LoopbackServer()
        configure("", autoSync = false)
        BGGeo.init(context)
    }

    @After
    fun tearDown() = server.close()

    /**
     * Each call sets URL, autoSync and threshold, with batch sync on and log level INFO, through
     * an editor started from defaults, and commits them.
     */
    private fun configure(url: String, autoSync: Boolean = true, threshold: Int = 0) {
        val editor = TSConfig.getInstance(context).editFromDefaults()
        editor.http().setUrl(url).setAutoSync(autoSync).setAutoSyncThreshold(threshold).setBatchSync(true)
        editor.logger().setLogLevel(TSLog.LOG_LEVEL_INFO)
        editor.commit()
    }

    private fun location(lat: Double) = TSLocation(context, TSLocation.TYPE_TRACKING, Location("gps").apply {
        latitude = lat; longitude = 2.0; accuracy = 5f; time = System.currentTimeMillis()
    })

    /**
     * Unlike the helper in LocationTest, this polls without idling the main looper: it checks
     * first, sleeps 20 ms, and asserts after 5 s.
     */
    private fun waitFor(condition: () -> Boolean) {
        val until = System.currentTimeMillis() + 5_000
        while (!condition() && System.currentTimeMillis() < until) Thread.sleep(20)
        assertTrue("condition not reached in time", condition())
    }

    @Test
    fun persistedLocationsAreListedPagedAndOrdered() = runBlocking {
        val store = BGGeo.instance.store
        // Persists three tracking records at latitudes 1, 2 and 3 through the core store; the
        // write finishes on the pool, hence the wait for a count of 3.
        CoreDataStore.getInstance(context).persistLocations(listOf(location(1.0), location(2.0), location(3.0)))
        waitFor { store.getCount() == 3 }

        val newest = store.all(limit = 2, order = DataStore.ORDER_DESC)
        assertEquals(2, newest.size)
        assertEquals(3.0, (newest[0]["coords"] as org.json.JSONObject).getDouble("latitude"), 0.0)
        // Worked case: three records, limit 2, page 1 in default order skips the first two and
        // leaves one record, latitude 3.0. So pages count from 0 and the default order is
        // ascending.
        val secondPage = store.all(limit = 2, page = 1)
        assertEquals(1, secondPage.size)
        assertEquals(3.0, (secondPage[0]["coords"] as org.json.JSONObject).getDouble("latitude"), 0.0)
    }

    @Test
    fun insertReturnsTheUuidAndDestroyRemoves() = runBlocking {
        val store = BGGeo.instance.store
        // insert returns the record's generated uuid; the second record carries its own uuid, and
        // all() lists the first inserted first.
        val uuid = store.insert(mapOf("n" to 1))
        store.insert(mapOf("uuid" to "second"))
        assertEquals(uuid, store.all()[0]["uuid"])
        // destroy completes on the pool, so the count is polled. destroyAllAsync has emptied the
        // store by the time it returns, while destroyAll is polled again.
        store.destroy(uuid)
        waitFor { store.getCount() == 1 }
        store.destroyAllAsync()
        assertEquals(0, store.getCount())
        store.insert(mapOf("n" to 3))
        store.destroyAll()
        waitFor { store.getCount() == 0 }
    }

    @Test
    fun autoSyncPostsAndSyncReturnsRecords() = runBlocking {
        configure(server.url())
        // With autoSync on and threshold 0, persisting one location uploads it; the wait needs
        // both the single request and the store emptied after the upload.
        CoreDataStore.getInstance(context).tryPersist(location(1.0), true)
        waitFor { server.requests.size == 1 && BGGeo.instance.store.getCount() == 0 }

        configure(server.url(), autoSync = false)
        BGGeo.instance.store.insert(mapOf("uuid" to "a"))
        BGGeo.instance.store.insert(mapOf("uuid" to "b"))
        // With autoSync off, sync uploads the pending records and returns them in insert order,
        // leaving the store empty.
        val synced = BGGeo.instance.store.sync()
        assertEquals(listOf("a", "b"), synced.map { it["uuid"] })
        assertEquals(0, BGGeo.instance.store.getCount())

        BGGeo.instance.store.insert(mapOf("uuid" to "c"))
        // Record c must survive both failures: a 500 answer and then an empty URL each make sync
        // throw, and the count stays 1.
        server.status = 500
        assertTrue(runCatching { BGGeo.instance.store.sync() }.isFailure)
        configure("", autoSync = false)
        assertTrue(runCatching { BGGeo.instance.store.sync() }.isFailure)
        assertEquals(1, BGGeo.instance.store.getCount())
    }

    @Test
    fun logLinesCanBeReadUploadedEmailedAndDestroyed() = runBlocking {
        val logger = BGGeo.instance.logger
        // Log level INFO from configure keeps the info line and drops the debug line.
        logger.info("info line")
        logger.debug("debug line")
        val log = logger.getLog()
        assertTrue(log.contains("info line"))
        assertTrue(!log.contains("debug line"))

        // The upload request body carries the log text; a 500 reply turns uploadLog into a
        // failure.
        logger.uploadLog(server.url())
        assertTrue(server.requests[0].body.contains("info line"))
        server.status = 500
        assertTrue(runCatching { logger.uploadLog(server.url()) }.isFailure)

        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // emailLog starts an ACTION_SEND activity from the given Activity with the log text in
        // EXTRA_TEXT, which the shadow reports as the next started activity.
        logger.emailLog("dev@example.com", activity)
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_SEND, intent.action)
        assertTrue(intent.getStringExtra(Intent.EXTRA_TEXT)!!.contains("info line"))

        logger.destroyLog()
        assertEquals("", logger.getLog())
    }

    @Test
    fun playSoundPlaysATone() {
        BGGeo.instance.logger.playSound(ToneGenerator.TONE_PROP_BEEP)
        // ShadowToneGenerator records played tones; the last one must match the requested tone
        // type.
        assertEquals(ToneGenerator.TONE_PROP_BEEP, ShadowToneGenerator.getPlayedTones().last().type())
    }
}
