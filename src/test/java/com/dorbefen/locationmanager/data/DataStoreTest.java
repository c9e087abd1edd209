/*
 * Runs DataStore against a LoopbackServer and the location database to check when persisted
 * locations are uploaded, filtered out or handed to EventBus subscribers. setUp clears the
 * DataStore, LocationDatabase and HttpService singletons so each test rebuilds them for the
 * current application. configure commits the HTTP settings before the store is fetched. Storing
 * and syncing finish asynchronously, so the tests poll with waitFor instead of asserting at once.
 */
package com.dorbefen.locationmanager.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.location.Location;

import com.dorbefen.locationmanager.config.TSConfig;
import com.dorbefen.locationmanager.config.edit.Editor;
import com.dorbefen.locationmanager.event.PersistEvent;
import com.dorbefen.locationmanager.history.LocationDatabase;
import com.dorbefen.locationmanager.http.HttpService;
import com.dorbefen.locationmanager.http.LoopbackServer;
import com.dorbefen.locationmanager.location.TSLocation;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class DataStoreTest {
    private Context context;
    private LoopbackServer server;
    private LocationDatabase db;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // These must be cleared before any getInstance call, or instances built for an earlier
        // test's application would be reused.
        DataStore.instance = null;
        LocationDatabase.instance = null;
        HttpService.instance = null;
        db = LocationDatabase.getInstance(context);
        // The server records each request it receives in requests; tearDown closes it.
        server = new LoopbackServer();
    }

    @After
    public void tearDown() {
        server.close();
    }

    private void configure(boolean autoSync, String url, int threshold) {
        Editor editor = TSConfig.getInstance(context).editFromDefaults();
        // Batch sync is turned on, which the threshold test relies on when it expects all 3
        // locations in one request body under "location".
        editor.http().setAutoSync(autoSync).setUrl(url).setAutoSyncThreshold(threshold).setBatchSync(true);
        editor.commit();
    }

    /**
     * Builds a GPS fix at a fixed point with 5 m accuracy, stamped with the current time. The type
     * argument sets the TSLocation kind, such as tracking or motion change.
     */
    private TSLocation location(int type) {
        Location l = new Location("gps");
        l.setLatitude(45.5);
        l.setLongitude(-73.6);
        l.setAccuracy(5);
        l.setTime(System.currentTimeMillis());
        return new TSLocation(context, type, l);
    }

    /**
     * Polls every 20 ms for up to 5 s, then evaluates the condition once more. A timeout therefore
     * fails with the message instead of returning quietly.
     */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long until = System.currentTimeMillis() + 5_000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < until) Thread.sleep(20);
        assertTrue("condition not reached in time", condition.getAsBoolean());
    }

    @Test
    public void autoSyncWaitsForTheThreshold() throws Exception {
        // With a threshold of 3, the first two tracking locations stay in the database and no
        // request goes out. The third reaches the threshold, so one request carries all 3
        // locations and the rows are deleted.
        configure(true, server.url(), 3);
        DataStore store = DataStore.getInstance(context);
        store.tryPersist(location(TSLocation.TYPE_TRACKING), true);
        store.tryPersist(location(TSLocation.TYPE_TRACKING), true);
        waitFor(() -> db.count() == 2);
        // The pause gives an early upload time to happen before the test asserts that none did.
        Thread.sleep(100);
        assertEquals(0, server.requests.size());

        store.tryPersist(location(TSLocation.TYPE_TRACKING), true);
        waitFor(() -> db.count() == 0);
        assertEquals(3, new org.json.JSONObject(server.requests.get(0).body).getJSONArray("location").length());
    }

    @Test
    public void singleMotionChangeForcesTheFlush() throws Exception {
        // The threshold of 10 is far away, yet a single motion-change location is uploaded and
        // removed from the database.
        configure(true, server.url(), 10);
        DataStore.getInstance(context).tryPersist(location(TSLocation.TYPE_MOTIONCHANGE), true);
        waitFor(() -> server.requests.size() == 1 && db.count() == 0);
    }

    @Test
    public void persistModeFiltersUnlessForced() throws Exception {
        Editor editor = TSConfig.getInstance(context).editFromDefaults();
        // With persistMode 0 the unforced tracking location is not stored and the forced one is,
        // which leaves a count of 1.
        editor.persistence().setPersistMode(0);
        editor.commit();
        DataStore store = DataStore.getInstance(context);
        store.tryPersist(location(TSLocation.TYPE_TRACKING), false);
        store.tryPersist(location(TSLocation.TYPE_TRACKING), true);
        waitFor(() -> db.count() == 1);

        editor = TSConfig.getInstance(context).editFromDefaults();
        // Under mode -1, only one of the two locations given to persistFiltered is stored. The
        // count goes from 1 to 2 and is still 2 after the pause.
        editor.persistence().setPersistMode(-1);
        editor.commit();
        store.persistFiltered(java.util.List.of(location(TSLocation.TYPE_TRACKING), location(TSLocation.TYPE_GEOFENCE)));
        waitFor(() -> db.count() == 2);
        Thread.sleep(100);
        assertEquals(2, db.count());
    }

    /**
     * Collects PersistEvents. The list is a CopyOnWriteArrayList because the event poster adds to
     * it while waitFor reads it from the test thread.
     */
    public static class PersistSubscriber {
        final List<PersistEvent> events = new CopyOnWriteArrayList<>();
        @Subscribe public void on(PersistEvent e) { events.add(e); }
    }

    @Test
    public void persistSubscribersTakeTheLocationsWhileTheUrlIsUsableElseTheDatabaseKeepsThem() throws Exception {
        PersistSubscriber subscriber = new PersistSubscriber();
        EventBus.getDefault().register(subscriber);
        try {
            // With auto-sync off and a well-formed URL, the location reaches the subscriber as a
            // PersistEvent. With "not a url" it is written to the database instead, and no second
            // event arrives.
            configure(false, "https://example.test/locations", 0);
            DataStore.getInstance(context).tryPersist(location(TSLocation.TYPE_TRACKING), true);
            waitFor(() -> subscriber.events.size() == 1);
            configure(false, "not a url", 0);
            DataStore.getInstance(context).tryPersist(location(TSLocation.TYPE_TRACKING), true);
            waitFor(() -> db.count() == 1);
            assertEquals(1, subscriber.events.size());
        } finally {
            // Unregistering in finally keeps the default EventBus from holding this subscriber
            // into later tests, even when an assertion fails.
            EventBus.getDefault().unregister(subscriber);
        }
    }
}
