/*
 * Tests the location-request worker with a stubbed fetcher that records each cancellation token
 * and answers with no fix. A pending current-position request must fetch again after each empty
 * answer, spaced by at least the retry delay. Stopping a watch must cancel the running fetch and
 * end the retries.
 */
package com.dorbefen.locationmanager.workers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;

import com.dorbefen.locationmanager.location.TSCurrentPositionRequest;
import com.dorbefen.locationmanager.location.TSLocationManager;
import com.dorbefen.locationmanager.location.TSWatchPositionRequest;
import com.google.android.gms.tasks.CancellationToken;
import com.google.android.gms.tasks.Tasks;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Retry on an empty fix, and stop of the location-request worker by a closed watch. */
@RunWith(RobolectricTestRunner.class)
public class LocationRequestJobTest {
    private Application app;
    /**
     * Copy-on-write, because the fetcher may add tokens from a thread other than the test's while
     * the test reads the list.
     */
    private final List<CancellationToken> fetches = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // A fresh manager keeps requests from earlier tests out.
        TSLocationManager.clearInstance();
        LocationRequestJob.sFetcherForTest = (context, request, token) -> {
            fetches.add(token);
            // A null result is the empty fix that triggers a retry.
            return Tasks.forResult(null);
        };
    }

    @After
    public void tearDown() {
        // Clearing the hook keeps the stub from reaching other test classes.
        LocationRequestJob.sFetcherForTest = null;
    }

    private void pendingRequest() {
        TSLocationManager.getInstance(app).getCurrentPosition(
                new TSCurrentPositionRequest.Builder(app).setTimeout(60).build());
    }

    @Test
    public void anEmptyFixIsRetriedEveryTwoSeconds() throws Exception {
        pendingRequest();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, fetches.size());
        for (int i = 2; i <= 4; i++) {
            long waitedMs = 0;
            // Each pass gives the worker 10 ms of real time and moves the main looper 100 ms, so
            // waitedMs counts simulated time, capped at 10 s per retry.
            while (fetches.size() < i && waitedMs < 10_000) {
                Thread.sleep(10);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                waitedMs += 100;
            }
            assertEquals(i, fetches.size());
            // Each retry must come no sooner than RETRY_DELAY_MS after the one before it.
            assertTrue("retried after " + waitedMs + " ms", waitedMs >= LocationRequestJob.RETRY_DELAY_MS);
        }
    }

    @Test
    public void aClosedWatchStopsItsWorkerFetchAndRetries() throws Exception {
        TSLocationManager manager = TSLocationManager.getInstance(app);
        manager.watchPosition(new TSWatchPositionRequest.Builder(app).setTimeout(60).build());
        shadowOf(Looper.getMainLooper()).idle();
        manager.stopWatchPosition();
        // Stopping the watch cancels the token handed to the first fetch.
        assertTrue(fetches.get(0).isCancellationRequested());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        Thread.sleep(50);
        // After ten simulated seconds, no retry has fetched again.
        assertEquals(1, fetches.size());
    }
}
