package com.dorbefen.locationmanager.history;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;

import com.dorbefen.locationmanager.logger.TSLog;

import java.lang.ref.WeakReference;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Process-level singleton that queues runtime permission requests for the plugin and runs
 * them one at a time via a main-thread {@link Handler}.
 *
 * <p>Requests that come back with an empty result are retried after a short delay while
 * attempts remain; a request without any result is abandoned after a timeout.  Results are
 * reported to each request's {@link PermissionListener}.
 *
 * <h3>Public API</h3>
 * <ul>
 *   <li>{@link #getInstance(Context)} — obtain the singleton.</li>
 *   <li>{@link #request(List, PermissionListener)} — enqueue a permission request.</li>
 *   <li>{@link #setActivity(Activity)} — register/clear the current Activity.</li>
 *   <li>{@link #isActivityRecognitionRequested()} — has ACTIVITY_RECOGNITION been requested this session.</li>
 *   <li>{@link #setActivityRecognitionRequested(boolean)} — directly set the flag.</li>
 *   <li>{@link #wasActivityRequested(Context)} — persistent cross-launch request flag.</li>
 *   <li>{@link #markActivityRequested(Context)} — persist the flag.</li>
 *   <li>{@link #reset(Context)} — wipe all state.</li>
 * </ul>
 */
public final class PermissionManager {

    // ---- Static singleton instance --------------------------------------------------------
    public static PermissionManager instance;

    // ---- SharedPreferences keys -----------------------------------------------------------
    public static final String PREFS_NAME = "tslocationmanager_permissions";
    public static final String KEY_DID_REQUEST_ACTIVITY_PERMISSION = "didRequestActivityPermission";

    // ---- Retry / timeout constants -------------------------------------------------------
    public static final long RETRY_DELAY_MS = 1000L;
    public static final int MAX_ATTEMPTS = 30;
    public static final long REQUEST_TIMEOUT_MS = 300000L;

    // ---- Process-level shared state ------------------------------------------------------

    /** Permissions of the most recently started request. */
    public static volatile List<String> cachedPermissions;

    // ==========================================================================================
    // PermissionRequest — value object for one queued permission sequence
    // ==========================================================================================

    public static final class PermissionRequest {
        public final List<String> permissions;
        public final PermissionListener listener;

        /** Number of retries remaining (decremented on each failed attempt). */
        public int retryCount = MAX_ATTEMPTS;

        /** Earliest {@link android.os.SystemClock#uptimeMillis()} at which the next attempt may run. */
        public long nextAttemptTime = 0L;

        public PermissionRequest(List<String> permissions, PermissionListener listener) {
            // Copied so later changes to the caller's list can't alter a queued request.
            this.permissions = new ArrayList<>(permissions);
            this.listener = listener;
        }
    }

    // ---- Instance fields -----------------------------------------------------------------

    public final Context context;

    /**
     * Bound to the main looper, so queue processing, listener calls and timeouts all run on the
     * main thread, whichever thread called request().
     */
    public final Handler handler = new Handler(Looper.getMainLooper());

    /** Queue of pending permission requests, processed FIFO. Guarded by {@link #lock}. */
    public final ArrayDeque<PermissionRequest> pendingRequests = new ArrayDeque<>();

    /** The request whose permissions are currently being asked. Null when idle. Guarded by {@link #lock}. */
    public PermissionRequest currentRequest = null;

    /** Lock used to guard {@link #pendingRequests} and {@link #currentRequest}. */
    public final Object lock = new Object();

    /** Weak reference to the currently-visible Activity (for requesting permissions). */
    public WeakReference<Activity> activityRef;

    // ==========================================================================================
    // Singleton access
    // ==========================================================================================

    /**
     * Obtain the process-level singleton, creating it if necessary.
     * The instance is created with the <em>application</em> context so it never leaks an Activity.
     */
    @NonNull
    public static synchronized PermissionManager getInstance(@NonNull Context context) {
        if (instance == null) {
            // The application context is kept, so the singleton never holds an Activity.
            instance = new PermissionManager(context.getApplicationContext());
        }
        return instance;
    }

    public PermissionManager(Context appContext) {
        this.context = appContext;
    }

    // ==========================================================================================
    // Public API
    // ==========================================================================================

    /**
     * Register the current {@link Activity} so it can be used when requesting permissions,
     * or clear it with {@code null}.
     */
    public void setActivity(@Nullable Activity activity) {
        // Held weakly so the manager doesn't keep a destroyed Activity alive.
        activityRef = (activity != null) ? new WeakReference<>(activity) : null;
    }

    /**
     * Enqueue a set of permissions for requesting.  Thread-safe.
     */
    public void request(@NonNull List<String> permissions, @NonNull PermissionListener listener) {
        // An empty list is answered with onGranted, posted to the main thread, and never enters
        // the queue. Every queued request therefore has at least one permission.
        if (permissions.isEmpty()) {
            handler.post(listener::onGranted);
            return;
        }
        synchronized (lock) {
            pendingRequests.addLast(new PermissionRequest(permissions, listener));
        }
        handler.post(this::processNext);
    }

    // ==========================================================================================
    // ACTIVITY_RECOGNITION state
    // ==========================================================================================

    /*
     * Whether ACTIVITY_RECOGNITION has been requested during this process session.
     */
    public static final AtomicBoolean activityRecognitionRequested = new AtomicBoolean(false);

    /**
     * Explicitly set the {@link #activityRecognitionRequested} flag.
     */
    public static void setActivityRecognitionRequested(boolean requested) {
        activityRecognitionRequested.set(requested);
    }

    /**
     * Returns {@code true} if ACTIVITY_RECOGNITION has been requested during this process session.
     */
    public static boolean isActivityRecognitionRequested() {
        return activityRecognitionRequested.get();
    }

    // ==========================================================================================
    // Cross-launch persistence
    // ==========================================================================================

    /** True once the ACTIVITY_RECOGNITION request flag has been persisted. */
    public static boolean wasActivityRequested(@NonNull Context context) {
        return context.getApplicationContext()
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getBoolean(KEY_DID_REQUEST_ACTIVITY_PERMISSION, false);
    }

    public static void markActivityRequested(@NonNull Context context) {
        persistRequestFlag(context);
    }

    // ==========================================================================================
    // Reset
    // ==========================================================================================

    /**
     * Reset all process-level state and clear the persisted flags.
     */
    public static synchronized void reset(@NonNull Context context) {
        if (instance != null) {
            // Lock order is the class monitor first, then instance.lock.
            synchronized (instance.lock) {
                instance.pendingRequests.clear();
                instance.currentRequest = null;
            }
        }
        // The next getInstance call builds a fresh manager with an empty queue.
        instance = null;
        activityRecognitionRequested.set(false);
        cachedPermissions = null;
        // Clears the whole preferences file, including the persisted ACTIVITY_RECOGNITION flag.
        context.getApplicationContext()
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit().clear().apply();
    }

    // ==========================================================================================
    // Processing pipeline
    // ==========================================================================================

    public static void persistRequestFlag(@NonNull Context context) {
        context.getApplicationContext()
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit()
                .putBoolean(KEY_DID_REQUEST_ACTIVITY_PERMISSION, true)
                .apply();
    }

    public final void processNext() {
        final PermissionRequest next;
        final long delayMs;
        synchronized (lock) {
            // Only one request is in flight at a time, so extra processNext posts while one is
            // running do nothing. Posting it freely is harmless.
            if (currentRequest != null) return;  // dispatch already in progress
            next = pendingRequests.peekFirst();
            if (next == null) return;            // queue is empty
            final long now = SystemClock.uptimeMillis();
            // A head waiting out its retry delay blocks everything behind it, keeping FIFO order.
            // Example: nextAttemptTime = now + 1000 reschedules this check in 1000 ms.
            if (next.nextAttemptTime > now) {
                delayMs   = next.nextAttemptTime - now;
                // Leave in queue — will re-enter processNext() on the next scheduled post.
            } else {
                delayMs       = 0L;
                pendingRequests.pollFirst();     // take from head
                currentRequest = next;           // mark as in-flight
            }
        }
        if (delayMs > 0L) {
            handler.postDelayed(this::processNext, delayMs);
        } else {
            // Started outside the lock because it calls into the Activity and fragment machinery.
            startRequest(next);
        }
    }

    public final void startRequest(PermissionRequest req) {
        cachedPermissions = new ArrayList<>(req.permissions);
        Activity activity = getActivity();

        if (activity == null) {
            // No Activity to ask from: finish the request with the current permission state.
            abandonRequest(req);
            return;
        }

        PermissionHandler permissionHandler = PermissionHandler.create(activity);
        permissionHandler.requestPermissions(req.permissions, results -> onPermissionsResult(req, results));

        // Safety net in case no result ever arrives.
        this.handler.postDelayed(
            () -> onRequestTimeout(req),
            REQUEST_TIMEOUT_MS
        );
    }

    /**
     * Finishes a request that could not be shown and moves on to the next one.
     */
    public final void abandonRequest(PermissionRequest req) {
        synchronized (lock) {
            if (currentRequest == req) {
                currentRequest = null;
            }
        }
        grantPermitted(req);
        handler.post(this::processNext);
    }

    /**
     * Called on the main thread with the result delivered for a request.
     * An empty result is retried after {@link #RETRY_DELAY_MS} while attempts remain.
     * Otherwise the request, and every queued request whose permissions were all answered,
     * is reported to its listener.
     */
    public final void onPermissionsResult(PermissionRequest req, Map<String, Boolean> result) {
        if (result.isEmpty()) {
            // No answer for any permission: retry while attempts remain, else finish the request.
            final boolean retryNow;
            synchronized (lock) {
                if (currentRequest != req) return;  // stale fallback
                currentRequest = null;
                // retryCount starts at 30 and is tested before it is decremented, so the first
                // attempt is followed by up to 30 retries at least 1 s apart.
                retryNow = (req.retryCount--) > 0;
                if (retryNow) {
                    req.nextAttemptTime = SystemClock.uptimeMillis() + RETRY_DELAY_MS;
                    // Put back at the head so a retry keeps its place ahead of requests queued
                    // after it.
                    pendingRequests.addFirst(req);
                }
            }
            if (retryNow) {
                this.handler.post(this::processNext);
                return;
            }
            grantPermitted(req);
            this.handler.post(this::processNext);
        } else {
            // This runs before the staleness check, so the flag is recorded even when the result
            // is then ignored.
            checkActivityRecognition(result.keySet());
            final List<PermissionRequest> supersededRequests = new ArrayList<>();
            synchronized (lock) {
                if (currentRequest != req) return;  // stale fallback
                currentRequest = null;
                final Iterator<PermissionRequest> iter = pendingRequests.iterator();
                while (iter.hasNext()) {
                    final PermissionRequest pending = iter.next();
                    // A queued request whose permissions were all answered by this result is
                    // finished with it instead of prompting again. containsAll is never trivially
                    // true, because queued lists are never empty.
                    if (result.keySet().containsAll(pending.permissions)) {
                        iter.remove();
                        supersededRequests.add(pending);
                    }
                }
            }
            // Listeners run after the lock is released.
            notifyListener(req, result);
            for (PermissionRequest superseded : supersededRequests) {
                notifyListener(superseded, result);
            }
            this.handler.post(this::processNext);
        }
    }

    /**
     * Notify the listener for a single request.
     */
    public final void notifyListener(PermissionRequest req, Map<String, Boolean> permResult) {
        boolean allGranted = true;
        DenialReport denied = new DenialReport();
        Activity act = getActivity();
        for (String p : req.permissions) {
            // A permission missing from the result counts as denied.
            boolean granted = Boolean.TRUE.equals(permResult.get(p));
            if (!granted) {
                allGranted = false;
                // With no Activity available, showRationale is reported as false.
                boolean showRationale = act != null && ActivityCompat.shouldShowRequestPermissionRationale(act, p);
                denied.denials.add(new PermissionDenial(p, showRationale));
            }
        }
        if (allGranted) {
            req.listener.onGranted();
        } else {
            req.listener.onDenied(denied);
        }
    }

    /**
     * Called on the main thread when the safety-net timeout fires.
     * Does nothing if the request is no longer the current one.
     */
    public final void onRequestTimeout(PermissionRequest req) {
        synchronized (lock) {
            // A result, an empty-result retry or an abandon already cleared this request, so the
            // timeout has nothing to do.
            if (currentRequest != req) return; // result already arrived
            currentRequest = null;
        }
        TSLog.logger.warn(TSLog.warn("PermissionManager: no result after 300s — abandoning request " + req.permissions));
        grantPermitted(req);
        handler.post(this::processNext);
    }

    /** Marks ACTIVITY_RECOGNITION as requested and persists the flag when it is among the given permissions. */
    public final void checkActivityRecognition(@NonNull Iterable<String> permissions) {
        for (String perm : permissions) {
            if (Manifest.permission.ACTIVITY_RECOGNITION.equals(perm)) {
                activityRecognitionRequested.set(true);
                persistRequestFlag(context);
                return;
            }
        }
    }

    /**
     * Finishes a request without a result: marks ACTIVITY_RECOGNITION as requested when it is
     * part of the request, then reports granted if every permission is held, otherwise
     * abandoned followed by denied.
     */
    public final void grantPermitted(PermissionRequest req) {
        // Only the in-memory flag is set here; the persisted flag is written only by
        // checkActivityRecognition when an actual result names the permission.
        for (String p : req.permissions) {
            if (Manifest.permission.ACTIVITY_RECOGNITION.equals(p)) {
                activityRecognitionRequested.set(true);
                break;
            }
        }

        boolean allGranted = true;
        DenialReport denied = new DenialReport();
        Activity act = getActivity();
        for (String p : req.permissions) {
            // Checks the permissions currently held rather than a dialog result, since none
            // arrived.
            boolean granted = ActivityCompat.checkSelfPermission(context, p) == PackageManager.PERMISSION_GRANTED;
            if (!granted) {
                allGranted = false;
                boolean showRationale = act != null && ActivityCompat.shouldShowRequestPermissionRationale(act, p);
                denied.denials.add(new PermissionDenial(p, showRationale));
            }
        }
        if (allGranted) {
            // All permissions are already held.
            req.listener.onGranted();
        } else {
            // At least one permission is not held.
            req.listener.onAbandoned();
            // Listeners see onAbandoned first, then onDenied with the permissions not held.
            req.listener.onDenied(denied);
        }
    }

    public final Activity getActivity() {
        // Returns null once the Activity is cleared or garbage-collected; callers treat that as
        // "no Activity to ask from".
        return (activityRef != null) ? activityRef.get() : null;
    }
}
