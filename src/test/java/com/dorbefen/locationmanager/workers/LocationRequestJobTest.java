package com.dorbefen.locationmanager.workers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;

import com.dorbefen.locationmanager.location.TSCurrentPositionRequest;
import com.dorbefen.locationmanager.location.TSLocationManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

import unnamed.LocationTaskImpl;
import unnamed.WorkFailure;
import unnamed.WorkScheduler;
import unnamed.WorkSchedulerProvider;

/** Retry on an empty fix, and stop (cancel / REPLACE) of the location-request worker. */
@RunWith(RobolectricTestRunner.class)
public class LocationRequestJobTest {
    private Application app;
    private final AtomicInteger fetches = new AtomicInteger();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        TSLocationManager.clearInstance();
        LocationRequestJob.sFetcherForTest = (context, request, token) -> {
            fetches.incrementAndGet();
            return LocationTaskImpl.forResult(null);
        };
    }

    @After
    public void tearDown() {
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
        assertEquals(1, fetches.get());
        for (int i = 2; i <= 4; i++) {
            long waitedMs = 0;
            while (fetches.get() < i && waitedMs < 10_000) {
                Thread.sleep(10);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                waitedMs += 100;
            }
            assertEquals(i, fetches.get());
            assertTrue("retried after " + waitedMs + " ms", waitedMs >= LocationRequestJob.RETRY_DELAY_MS);
        }
    }

    @Test
    public void cancellingStopsTheWorkerWithAFailure() throws Exception {
        pendingRequest();
        shadowOf(Looper.getMainLooper()).idle();
        WorkScheduler scheduler = WorkSchedulerProvider.getInstance(app);
        String name = LocationRequestJob.uniqueName(1);
        LocationRequestJob worker = (LocationRequestJob) scheduler.getRunningWorker(name);
        scheduler.cancelUniqueWork(name);
        assertTrue(worker.isStopped());
        assertTrue(worker.cancellationSignal.token.isCancellationRequested());
        assertTrue(scheduler.getLastResult(name) instanceof WorkFailure);
        int before = fetches.get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        Thread.sleep(50);
        assertEquals(before, fetches.get());
    }

    @Test
    public void enqueuingTheSameRequestReplacesTheRunningWorker() {
        pendingRequest();
        shadowOf(Looper.getMainLooper()).idle();
        WorkScheduler scheduler = WorkSchedulerProvider.getInstance(app);
        String name = LocationRequestJob.uniqueName(1);
        LocationRequestJob first = (LocationRequestJob) scheduler.getRunningWorker(name);
        LocationRequestJob.enqueue(app, 1);
        assertTrue(first.isStopped());
        shadowOf(Looper.getMainLooper()).idle();
        LocationRequestJob second = (LocationRequestJob) scheduler.getRunningWorker(name);
        assertTrue(second != first && !second.isStopped());
    }
}
