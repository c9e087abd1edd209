package com.dorbefen.locationmanager.workers;

import android.app.Notification;
import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.os.WorkSource;

import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.ForegroundInfo;
import androidx.work.ListenableWorker;
import androidx.work.OutOfQuotaPolicy;
import androidx.work.WorkerParameters;

import com.google.android.gms.location.Granularity;
import com.google.android.gms.tasks.CancellationToken;
import com.google.android.gms.tasks.CancellationTokenSource;
import com.google.android.gms.tasks.Task;

import com.dorbefen.locationmanager.history.NotificationFactory;
import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.event.SecurityExceptionEvent;
import com.dorbefen.locationmanager.location.LocationAuthorization;
import com.dorbefen.locationmanager.location.LocationRequestProcessor;
import com.dorbefen.locationmanager.location.SingleLocationRequest;
import com.dorbefen.locationmanager.location.TSLocationManager;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.service.AbstractService;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.collections.CollectionsKt;

import org.greenrobot.eventbus.EventBus;

import unnamed.AsyncResult;
import unnamed.CompleterFuture;
import unnamed.ContinuationExceptions;
import unnamed.CurrentLocationSpec;
import unnamed.FutureCompleter;
import unnamed.GranularityChecks;
import unnamed.LocationClients;
import unnamed.OneShotWorkRequest;
import unnamed.OneShotWorkRequestBuilder;
import unnamed.PriorityValidator;
import unnamed.ResultFuture;
import unnamed.UniqueWorkContinuation;
import unnamed.WorkScheduler;
import unnamed.WorkSchedulerProvider;
import unnamed.WorkerBase;

/// Worker that keeps fetching and delivering locations for a pending [SingleLocationRequest]
/// until the request is finished, a fix is not delivered, or the worker is stopped.
public class LocationRequestJob extends WorkerBase {

    public static final String KEY_REQUEST_ID = "requestId";

    /**
     * Passed as the duration of each current-location fetch.
     */
    public static final long LOCATION_TIMEOUT_MS = 30_000L;
    /**
     * Delay before the next attempt after an empty fix or a failure. Retries have no count limit
     * and end only when a later fetch succeeds or the worker is stopped.
     */
    public static final long RETRY_DELAY_MS = 2_000L;

    /// Test-only injection point: when non-null, it is used instead of [LocationClients]
    /// to fetch the current location.
    public static volatile LocationFetcher sFetcherForTest = null;

    /**
     * Set by the first reportResult. Every later result is dropped.
     */
    public final AtomicBoolean completed = new AtomicBoolean(false);
    public final CancellationTokenSource cancellationSignal = new CancellationTokenSource();
    /**
     * Retries posted here run requestLocation on the main thread, while fix callbacks run on the
     * BackgroundGeolocation thread pool. requestLocation must therefore tolerate both threads.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());

    /// Completer of the future returned by [startWork]; completed once by [reportResult].
    public FutureCompleter resultCompleter;

    /// Elapsed-realtime nanos of the last accepted fix. When a repeated fetch returns
    /// a fix with unchanged elapsedRealtimeNanos, the provider has no new data,
    /// so the request finishes with the best collected location instead of looping.
    public volatile long lastElapsedNanos = Long.MIN_VALUE;

    /// Constructor.
    /// @param context  Android context.
    /// @param params   WorkManager parameters carrying [KEY_REQUEST_ID].
    ///
    public LocationRequestJob(Context context, WorkerParameters params) {
        super(context, params);
    }

    /// Enqueue the worker for a pending location request as unique work.
    /// @param context   Android context.
    /// @param requestId The request ID from [TSLocationManager].
    ///
    public static void enqueue(Context context, int requestId) {
        WorkScheduler scheduler = WorkSchedulerProvider.getInstance(context);
        String name = uniqueName(requestId);
        OneShotWorkRequest request = buildWorkRequest(context, requestId);
        List requests = CollectionsKt.listOf(request);
        new UniqueWorkContinuation(scheduler, name, ExistingWorkPolicy.REPLACE, requests).enqueue();
    }

    /// @param requestId Deferred request identifier.
    public static String uniqueName(int requestId) {
        // For example, requestId 42 gives "location-request:42". Enqueuing the same id twice uses
        // one unique-work name.
        return "location-request:" + requestId;
    }

    @Override
    public AsyncResult startWork() {
        // Future completed through the completer; the value returned by beginWork tags it.
        FutureCompleter completer = new FutureCompleter();
        completer.delegate = new ResultFuture();
        CompleterFuture future = new CompleterFuture(completer);
        completer.future = future;
        // This default tag is replaced by the string returned from beginWork. If beginWork throws,
        // the future fails instead of the exception reaching WorkManager.
        completer.tag = ContinuationExceptions.class;
        try {
            Object tag = beginWork(completer);
            if (tag != null) {
                completer.tag = tag;
            }
        } catch (Exception e) {
            future.fail(e);
        }
        return future;
    }

    public final Object beginWork(FutureCompleter completer) {
        // Must be assigned before requestLocation. That method can call reportResult
        // synchronously, for example when the request is already finished, and a call made while
        // this is null would use up the single result slot without completing the future.
        resultCompleter = completer;
        requestLocation();
        return "[LocationRequestJob requestId="
                + getInputData().getInt(KEY_REQUEST_ID, 0)
                + " workId=" + getId() + "]";
    }

    @Override
    public AsyncResult getForegroundInfoAsync() {
        Notification notification = NotificationFactory.create(getApplicationContext());

        FutureCompleter completer = new FutureCompleter();
        completer.delegate = new ResultFuture();
        CompleterFuture future = new CompleterFuture(completer);
        completer.future = future;
        completer.tag = ContinuationExceptions.class;
        try {
            Object tag = setForegroundNotification(notification, completer);
            if (tag != null) {
                completer.tag = tag;
            }
        } catch (Exception e) {
            future.fail(e);
        }
        return future;
    }

    public static Object setForegroundNotification(Notification notification, FutureCompleter completer) {
        completer.complete(new ForegroundInfo(AbstractService.NOTIFICATION_ID, notification, 0));

        return "LocationRequestJob.getForegroundInfoAsync";
    }

    /// Complete the work future with the given result. Only the first call has an effect.
    public final void reportResult(ListenableWorker.Result result) {
        boolean firstCall = completed.compareAndSet(false, true);
        if (firstCall && resultCompleter != null) {
            try {
                resultCompleter.complete(result);
            } catch (Throwable ignored) {
                // Failures to complete the future are ignored.
            }
        }
    }

    /// Called when the work is stopped: cancel the pending fetch and retries, then fail.
    @Override
    public void onStopped() {
        super.onStopped();
        // Order: cancel the token so a pending fetch stops, drop queued retries, then fail. If a
        // result was already reported, this failure is ignored.
        cancellationSignal.cancel();
        handler.removeCallbacksAndMessages(null);
        reportResult(ListenableWorker.Result.failure());
    }

    /// Issue a single current-location fetch and wire success/failure callbacks.
    public final void requestLocation() {
        if (isStopped()) {
            reportResult(ListenableWorker.Result.failure());
            return;
        }

        Context context = getApplicationContext();
        int requestId = getInputData().getInt(KEY_REQUEST_ID, 0);

        SingleLocationRequest locationRequest = TSLocationManager.getInstance(context)
                .getRequest(requestId);

        // A missing or finished request ends the loop with success. This is the normal exit after
        // the last delivery.
        if (locationRequest == null || locationRequest.isFinished()) {
            reportResult(ListenableWorker.Result.success());

            return;
        }

        int priority = LocationRequestProcessor.resolvePriority(context);
        PriorityValidator.validate(priority);
        GranularityChecks.validate(Granularity.GRANULARITY_PERMISSION_LEVEL);

        CurrentLocationSpec currentLocationRequest = new CurrentLocationSpec(
                0L,
                Granularity.GRANULARITY_PERMISSION_LEVEL,
                priority,
                LOCATION_TIMEOUT_MS,
                false,
                0,
                new WorkSource(null),
                null);

        try {
            Task<Location> computation = fetchLocation(context, currentLocationRequest);

            computation.addOnSuccessListener(BackgroundGeolocation.getThreadPool(), (location) -> onLocationReceived(locationRequest, context, requestId, location));
            computation.addOnFailureListener(BackgroundGeolocation.getThreadPool(), (exception) -> onLocationFailure(exception));
        } catch (SecurityException e) {
            // Location permission revoked: report the event and fail without retrying.
            TSLog.logger.error(TSLog.error("SecurityException while attempting to fetch location: " + e.getMessage()));
            EventBus.getDefault().post(new SecurityExceptionEvent(e, locationRequest.getAction()));
            reportResult(ListenableWorker.Result.failure());
        }
    }

    public final void onLocationReceived(SingleLocationRequest locationRequest, Context context, int requestId, Location location) {
        if (location == null) {
            // No fix: retry after a delay.
            scheduleRetry();
            return;
        }

        TSLocationManager.materializeExtras(location);

        // Same elapsedRealtimeNanos as the last fix: no new data, finish the request.
        long elapsed = location.getElapsedRealtimeNanos();
        // The initial Long.MIN_VALUE means the first fix is never taken as a repeat.
        if (elapsed == lastElapsedNanos) {

            locationRequest.finishWithBestCollected();
            reportResult(ListenableWorker.Result.success());
            return;
        }
        // Updated only after the repeat check, so the comparison is always against the previous
        // accepted fix.
        lastElapsedNanos = elapsed;

        LocationRequestProcessor.Outcome outcome = LocationRequestProcessor.deliver(
                context, locationRequest.getAction(), requestId, location);

        // After delivery the next fetch starts immediately, with no delay. A provider that returns
        // the same cached fix ends the loop through the repeat check.
        if (outcome == LocationRequestProcessor.Outcome.DELIVERED) {
            // Delivered: fetch the next fix.
            requestLocation();
        } else {
            // Not delivered: finish.
            reportResult(ListenableWorker.Result.success());
        }
    }

    public final void onLocationFailure(Exception exception) {
        TSLog.logger.warn(TSLog.warn("LocationRequestJob: getCurrentLocation failure: " + exception.getMessage()));

        scheduleRetry();
    }

    public final void scheduleRetry() {
        if (isStopped()) {
            reportResult(ListenableWorker.Result.failure());
            return;
        }

        handler.postDelayed(this::requestLocation, RETRY_DELAY_MS);
    }

    /// Dispatch the current-location fetch. Prefers the test-only seam if set.
    public final Task<Location> fetchLocation(Context context, CurrentLocationSpec request) {
        // The volatile field is read once, so a concurrent reset cannot turn the checked value
        // into null before it is used.
        LocationFetcher testSeam = sFetcherForTest;
        if (testSeam != null) {
            return testSeam.fetch(context, request, cancellationSignal.getToken());
        }
        return LocationClients.get(context)
                .getCurrentLocation(request, cancellationSignal.getToken());
    }

    /// Build the work request for a pending location request, expedited when allowed.
    /// @param context   Android context.
    /// @param requestId request ID passed as [KEY_REQUEST_ID] input.
    ///
    public static OneShotWorkRequest buildWorkRequest(Context context, int requestId) {
        OneShotWorkRequestBuilder builder = new OneShotWorkRequestBuilder(LocationRequestJob.class);
        Data input = new Data.Builder().putInt(KEY_REQUEST_ID, requestId).build();
        builder.spec.input = input;
        // The request is expedited only when LocationAuthorization allows it; otherwise it is
        // enqueued as regular work.
        if (LocationAuthorization.canRunExpeditedWork(context)) {
            builder.spec.expedited = true;
            builder.spec.outOfQuotaPolicy = OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST;
        }
        return builder.build();
    }

    /// Test seam with the call shape used by [fetchLocation].
    public interface LocationFetcher {
        /// @param context Android context.
        /// @param request Current-location request.
        /// @param signal  Cancellation token.
        ///
        Task<Location> fetch(Context context, CurrentLocationSpec request, CancellationToken signal);
    }
}
