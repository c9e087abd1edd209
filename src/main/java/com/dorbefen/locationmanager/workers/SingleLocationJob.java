/*
 * Runs a one-shot location fetch as WorkManager work and publishes the outcome as a single event.
 * enqueue merges the action into the input Data and schedules unique work, and startWork hands a
 * completer to beginWork, which calls requestLocation. requestLocation asks for a current
 * location; a null fix, a task failure or a SecurityException falls back to the last known
 * location, limited by a maximum age. Every path ends in deliverResult, and reportResult's atomic
 * flag lets only the first of deliverResult and onStopped complete the shared future.
 */
package com.dorbefen.locationmanager.workers;

import android.app.Notification;
import android.content.Context;
import android.location.Location;
import android.os.WorkSource;

import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.ForegroundInfo;
import androidx.work.ListenableWorker;
import androidx.work.OutOfQuotaPolicy;
import androidx.work.WorkerParameters;

import com.google.android.gms.location.Granularity;
import com.google.android.gms.location.Priority;
import com.google.android.gms.tasks.CancellationTokenSource;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskExecutors;

import com.dorbefen.locationmanager.history.NotificationFactory;
import com.dorbefen.locationmanager.event.SingleLocationResult;
import com.dorbefen.locationmanager.location.LocationAuthorization;
import com.dorbefen.locationmanager.location.TSLocationManager;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.service.AbstractService;
import com.dorbefen.locationmanager.util.TSEventBus;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.collections.CollectionsKt;

import unnamed.AsyncResult;
import unnamed.Checks;
import unnamed.CompleterFuture;
import unnamed.ContinuationExceptions;
import unnamed.CurrentLocationSpec;
import unnamed.FutureCompleter;
import unnamed.GranularityChecks;
import unnamed.LocationClientImpl;
import unnamed.LocationClients;
import unnamed.OneShotWorkRequest;
import unnamed.OneShotWorkRequestBuilder;
import unnamed.PriorityValidator;
import unnamed.ResultFuture;
import unnamed.UniqueWorkContinuation;
import unnamed.WorkScheduler;
import unnamed.WorkSchedulerProvider;
import unnamed.WorkerBase;

/// One-shot location fetch for [TSLocationManager].
///
/// Input [Data] contract (all keys optional except [KEY_ACTION]):
///  - [KEY_ACTION] — Int, required. Action id passed back with the result.
///  - [KEY_FALLBACK_MAX_AGE_MS] — Long, default [DEFAULT_FALLBACK_MAX_AGE_MS].
///    Maximum accepted age of the last known location, used when the current-location
///    request yields no fix. A value of 0 or less disables the fallback.
///  - [KEY_PRIORITY] — Int, default [DEFAULT_PRIORITY].
///  - [KEY_GRANULARITY] — Int, default [DEFAULT_GRANULARITY].
///  - [KEY_MAX_UPDATE_AGE_MS] — Long, default [DEFAULT_MAX_UPDATE_AGE_MS].
///  - [KEY_DURATION_MS] — Long, default [DEFAULT_DURATION_MS]. Duration passed to the
///    current-location request.
///
/// Emits exactly one [SingleLocationResult] on [TSEventBus] under event key `singleLocation`,
/// with a null location when none could be obtained, then completes the work successfully.
public class SingleLocationJob extends WorkerBase {

    // Keys
    public static final String KEY_ACTION = "action";
    public static final String KEY_FALLBACK_MAX_AGE_MS = "fallbackMaxAgeMs";
    public static final String KEY_PRIORITY = "priority";
    public static final String KEY_GRANULARITY = "granularity";
    public static final String KEY_MAX_UPDATE_AGE_MS = "maxUpdateAgeMs";
    public static final String KEY_DURATION_MS = "durationMs";

    // Defaults.
    public static final int DEFAULT_PRIORITY = Priority.PRIORITY_HIGH_ACCURACY;
    public static final int DEFAULT_GRANULARITY = Granularity.GRANULARITY_FINE;
    /**
     * Zero is the smallest value that passes the maxUpdateAgeMillis >= 0 check in requestLocation.
     */
    public static final long DEFAULT_MAX_UPDATE_AGE_MS = 0L;
    public static final long DEFAULT_DURATION_MS = 30_000L;
    /**
     * With this default, a last known location 45_000 ms old is delivered, while one 90_000 ms old
     * is treated as stale and a null location is emitted instead.
     */
    public static final long DEFAULT_FALLBACK_MAX_AGE_MS = 60_000L;
    /**
     * Set by the first reportResult call; later calls see true and do nothing.
     */
    public final AtomicBoolean completed = new AtomicBoolean(false);
    /**
     * Only the current-location task receives this token; the getLastLocation call in
     * fallbackToLastLocation is not tied to it.
     */
    public final CancellationTokenSource cancellationSignal = new CancellationTokenSource();
    /// Completer of the future returned by [startWork]; completed once by [reportResult].
    public FutureCompleter resultCompleter;

    /// Constructor.
    /// @param context  Android context.
    /// @param params   WorkManager parameters carrying the [Data] input.
    ///
    public SingleLocationJob(
            Context context,
            WorkerParameters params) {
        super(context, params);
    }

    /// Enqueue a single-location request as unique work named after the action.
    /// @param context Android context.
    /// @param action  Action id.
    /// @param input   Optional extra input keys overriding defaults.
    ///
    public static void enqueue(Context context, int action, Data input) {
        WorkScheduler wm = WorkSchedulerProvider.getInstance(context);
        // The name depends only on the action, so two enqueues with the same action share one
        // unique-work slot, while different actions run side by side.
        String uniqueName = "single-location:" + action;
        OneShotWorkRequest request = buildWorkRequest(context, action, input);
        List requests = CollectionsKt.listOf(request);
        // REPLACE cancels any pending or running work with the same name and schedules this
        // request in its place.
        new UniqueWorkContinuation(wm, uniqueName, ExistingWorkPolicy.REPLACE, requests).enqueue();
    }

    @Override
    public AsyncResult startWork() {
        // Future completed through the completer; the value returned by beginWork tags it.
        FutureCompleter completer = new FutureCompleter();
        completer.delegate = new ResultFuture();
        CompleterFuture future = new CompleterFuture(completer);
        completer.future = future;
        // Default tag, replaced below by the description string that beginWork returns.
        completer.tag = ContinuationExceptions.class;
        try {
            Object tag = beginWork(completer);
            if (tag != null) {
                completer.tag = tag;
            }
        } catch (Exception e) {
            // An exception thrown while starting, such as a failed input check in requestLocation,
            // fails the returned future instead of escaping startWork.
            future.fail(e);
        }
        return future;
    }

    public final Object beginWork(FutureCompleter completer) {
        // This must be set before requestLocation runs. With the fallback disabled, a
        // SecurityException makes deliverResult call reportResult synchronously; a null completer
        // at that point would consume the flag and lose the result.
        resultCompleter = completer;
        requestLocation();
        return "[SingleLocationJob action="
                + getInputData().getInt(KEY_ACTION, 0)
                + " workId=" + getId() + "]";
    }

    /// Foreground info showing the plugin's notification.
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
        // The notification id is shared with AbstractService, and the foreground service type is
        // passed as 0.
        completer.complete(new ForegroundInfo(AbstractService.NOTIFICATION_ID, notification, 0));

        return "SingleLocationJob.getForegroundInfoAsync";
    }

    public final void requestLocation() {
        Data input = getInputData();
        int action = input.getInt(KEY_ACTION, 0);
        // Read once here and captured by the callbacks, so every fallback path uses the same
        // limit.
        long fallbackMaxAgeMs = input.getLong(KEY_FALLBACK_MAX_AGE_MS, DEFAULT_FALLBACK_MAX_AGE_MS);
        int priority = input.getInt(KEY_PRIORITY, DEFAULT_PRIORITY);

        // A thrown validation error propagates through beginWork, and startWork then fails the
        // future.
        PriorityValidator.validate(priority);

        int granularity = input.getInt(KEY_GRANULARITY, DEFAULT_GRANULARITY);

        GranularityChecks.validate(granularity);

        long maxUpdateAgeMillis = input.getLong(KEY_MAX_UPDATE_AGE_MS, DEFAULT_MAX_UPDATE_AGE_MS);

        Checks.require("maxUpdateAgeMillis must be greater than or equal to 0", maxUpdateAgeMillis >= 0);

        long durationMillis = input.getLong(KEY_DURATION_MS, DEFAULT_DURATION_MS);

        // Zero is rejected, so an input of durationMs = 0 fails the work at startup rather than
        // returning at once.
        Checks.require("durationMillis must be greater than 0", durationMillis > 0L);

        // Arguments are positional: max update age, granularity, priority and duration come from
        // the input, and the remaining values are fixed.
        CurrentLocationSpec request = new CurrentLocationSpec(
                maxUpdateAgeMillis,
                granularity,
                priority,
                durationMillis,
                false,
                0,
                new WorkSource(null),
                null);

        LocationClientImpl client = LocationClients.get(getApplicationContext());

        try {
            Task<Location> task = client.getCurrentLocation(request, cancellationSignal.getToken());

            // The success callback runs on the main thread and either delivers the fix or, for a
            // null fix, starts the fallback.
            task.addOnSuccessListener(TaskExecutors.MAIN_THREAD, (location) -> onCurrentLocation(action, input, client, fallbackMaxAgeMs, location));

            // Registered without an executor, so Task runs this callback on the main thread as
            // well.
            task.addOnFailureListener((exception) -> onCurrentLocationFailure(client, action, fallbackMaxAgeMs, input, exception));
        } catch (SecurityException e) {
            TSLog.logger.error(TSLog.error("SingleLocationJob SecurityException: " + e.getMessage()));

            // A synchronous SecurityException does not fail the work; it takes the same fallback
            // path as a missing fix.
            fallbackToLastLocation(client, action, fallbackMaxAgeMs, input);
        }
    }

    public final void onCurrentLocation(int action, Data input, LocationClientImpl client, long fallbackMaxAgeMs, Location location) {
        if (location != null) {
            deliverResult(action, location, input);
        } else {
            fallbackToLastLocation(client, action, fallbackMaxAgeMs, input);
        }
    }

    public final void onCurrentLocationFailure(LocationClientImpl client, int action, long fallbackMaxAgeMs, Data input, Exception e) {
        TSLog.logger.warn(TSLog.warn("SingleLocationJob: getCurrentLocation failure: " + e.getMessage()));

        fallbackToLastLocation(client, action, fallbackMaxAgeMs, input);
    }

    public final void fallbackToLastLocation(LocationClientImpl client, int action, long fallbackMaxAgeMs, Data input) {
        // A limit of 0 or less skips getLastLocation and completes the work with a null location.
        if (fallbackMaxAgeMs <= 0L) {
            TSLog.logger.warn(TSLog.warn("SingleLocationJob: fallback disabled; emitting null location"));

            deliverResult(action, null, input);

            return;
        }

        try {
            Task<Location> task = client.getLastLocation();

            task.addOnSuccessListener(TaskExecutors.MAIN_THREAD, (lastLocation) -> {
                if (lastLocation == null) {
                    TSLog.logger.warn(TSLog.warn("SingleLocationJob: getLastLocation null"));

                    deliverResult(action, null, input);

                    return;
                }

                // Age is wall-clock now minus the fix time, so a fix stamped in the future gives a
                // negative age and is accepted.
                long ageMs = System.currentTimeMillis() - lastLocation.getTime();

                // The comparison is strict, so with a 60_000 ms limit a fix exactly 60_000 ms old
                // is still delivered.
                if (ageMs > fallbackMaxAgeMs) {
                    TSLog.logger.warn(TSLog.warn("SingleLocationJob: getLastLocation stale (age="
                            + (ageMs / 1000) + "s > " + (fallbackMaxAgeMs / 1000) + "s)"));

                    deliverResult(action, null, input);

                    return;
                }

                deliverResult(action, lastLocation, input);

            });

            // A failed last-location task also ends in a null delivery, so every branch emits
            // exactly one result.
            task.addOnFailureListener((exception) -> onLastLocationFailure(action, input, exception));
        } catch (SecurityException e) {
            TSLog.logger.error(TSLog.error("SingleLocationJob: getLastLocation SecurityException: " + e.getMessage()));

            deliverResult(action, null, input);
        }
    }

    public final void onLastLocationFailure(int action, Data input, Exception e) {
        TSLog.logger.error(TSLog.error("SingleLocationJob: getLastLocation failure: " + e.getMessage()));

        deliverResult(action, null, input);
    }

    public final void deliverResult(int action, Location location, Data input) {
        // Called even when location is null on the fallback paths.
        TSLocationManager.materializeExtras(location);

        TSEventBus.get().emit("singleLocation", new SingleLocationResult(action, location, input));

        // Success is reported even for a null location, so WorkManager does not retry a fetch that
        // found nothing.
        reportResult(ListenableWorker.Result.success());
    }

    /// Complete the work future with the given result. Only the first call has an effect.
    public final void reportResult(ListenableWorker.Result result) {
        // Whichever of deliverResult and onStopped arrives first decides the outcome; a late
        // delivery cannot turn a stopped failure into a success.
        boolean firstCall = completed.compareAndSet(false, true);

        // When resultCompleter is still null, the flag is set anyway and the result is dropped.
        if (firstCall && resultCompleter != null) {
            try {
                resultCompleter.complete(result);
            } catch (Throwable ignored) {
                // Failures to complete the future are ignored.
            }
        }
    }

    @Override
    public void onStopped() {
        super.onStopped();

        // A last-location callback still pending after this point may emit its event, but its
        // reportResult call has no effect because the flag is already set.
        cancellationSignal.cancel();

        reportResult(ListenableWorker.Result.failure());
    }

    public static OneShotWorkRequest buildWorkRequest(Context context, int action, Data input) {
        Data.Builder dataBuilder = new Data.Builder();

        dataBuilder.putInt(KEY_ACTION, action);

        if (input != null) {
            // putAll runs after putInt, so an "action" key inside input overrides the action
            // argument in the worker's Data, while the unique name built in enqueue still uses the
            // argument.
            dataBuilder.putAll(input);
        }

        OneShotWorkRequestBuilder builder = new OneShotWorkRequestBuilder(SingleLocationJob.class);

        Data finalInput = dataBuilder.build();

        builder.spec.input = finalInput;

        // When the request runs out of expedited quota, it falls back to ordinary work instead of
        // being dropped.
        if (LocationAuthorization.canRunExpeditedWork(context)) {
            builder.spec.expedited = true;
            builder.spec.outOfQuotaPolicy = OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST;
        }
        return builder.build();
    }
}
