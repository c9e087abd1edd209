package com.dorbefen.locationmanager.data;

import android.content.Context;

import com.dorbefen.locationmanager.history.LocationDatabase;
import com.dorbefen.locationmanager.history.UploadClient;
import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.config.TSConfig;
import com.dorbefen.locationmanager.config.state.HttpState;
import com.dorbefen.locationmanager.event.PersistEvent;
import com.dorbefen.locationmanager.http.HttpService;
import com.dorbefen.locationmanager.location.TSLocation;
import com.dorbefen.locationmanager.logger.TSLog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

/**
 * Facade for persisting and synchronizing location data.
 *
 * <p>This class is responsible for:</p>
 * <ul>
 *     <li>Persisting one or more {@link TSLocation} objects via {@link PersistTask}.</li>
 *     <li>Respecting configuration (persist filter, http params) and triggering sync when appropriate.</li>
 *     <li>Emitting {@link PersistEvent}s to subscribers, or inserting into {@link LocationDatabase}
 *         if no subscribers are present or the locations can't be handed to them.</li>
 * </ul>
 */
public final class DataStore {
    /**
     * Volatile so the double-checked lock in getInstance publishes a fully constructed instance to
     * other threads.
     */
    public static volatile DataStore instance;

    public final Context context;

    public final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();

    /** Stores the application context. */
    public DataStore(Context context) {
        // The application context is kept so the singleton never holds on to an Activity or
        // Service.
        this.context = context.getApplicationContext();
    }

    /**
     * Returns the singleton instance of {@link DataStore}, initializing it if necessary.
     *
     * @param context An Android {@link Context}.
     * @return The {@link DataStore} singleton.
     */
    public static DataStore getInstance(Context context) {
        if (instance == null) {
            synchronized (DataStore.class) {
                if (instance == null) {
                    instance = new DataStore(context);
                }
            }
        }
        return instance;
    }

    /**
     * The list must not be null. When every location is rejected by shouldPersist, nothing is
     * scheduled.
     */
    public void persistFiltered(List<TSLocation> receivedLocations) {
        TSConfig config = TSConfig.getInstance(context);
        List<TSLocation> toPersist = new ArrayList<>();
        for (TSLocation location : receivedLocations) {
            if (config.shouldPersist(location)) {
                toPersist.add(location);
            }
        }
        if (!toPersist.isEmpty()) {
            persistLocations(toPersist);
        }
    }

    /**
     * Tries to persist a single location.
     * If the config says the location should not be persisted, this method returns immediately.
     *
     * @param location The location to record.
     * @param force    Whether to force persist the location despite config.#persist.
     */
    public void tryPersist(TSLocation location, boolean force) {
        TSConfig config = TSConfig.getInstance(context);
        // With force set, the persist filter is bypassed entirely.
        if (force || config.shouldPersist(location)) {
            persistLocation(location);
        }
    }

    /**
     * Persists a single location on the background thread pool.
     *
     * @param location The location to persist.
     */
    public final void persistLocation(TSLocation location) {
        BackgroundGeolocation.getThreadPool().execute(new PersistTask(context, location));
    }

    /**
     * Persists a list of locations on the background thread pool.
     *
     * @param locations The locations to persist.
     */
    public final void persistLocations(List<TSLocation> locations) {
        BackgroundGeolocation.getThreadPool().execute(new PersistTask(context, locations));
    }

    /**
     * Background task that persists one or more {@link TSLocation}s and potentially triggers sync.
     */
    public static class PersistTask implements Runnable {
        /**
         * Weak so a queued task does not keep the context alive; run() drops the task when it has
         * been cleared.
         */
        public final WeakReference<Context> contextRef;
        public TSLocation location;
        public List<TSLocation> locations;

        // Force a flush for a single motionchange location.  For multiple persists, we respect autoSyncThreshold.
        public boolean forceFlush = false;

        public PersistTask(Context context, TSLocation location) {
            contextRef = new WeakReference<>(context);
            // Only a single motionchange location forces a flush. The list constructor leaves
            // forceFlush false, so batches always respect autoSyncThreshold.
            forceFlush = (location.getLocationType() == TSLocation.TYPE_MOTIONCHANGE);
            this.location = location;
        }

        public PersistTask(Context context, List<TSLocation> locations) {
            contextRef = new WeakReference<>(context);
            this.locations = locations;
        }

        private boolean shouldSync() {
            // Skip if not configured to sync at all.
            HttpState http = TSConfig.getInstance(contextRef.get()).http();
            // http.url must not be null. An empty url disables sync even when autoSync is on.
            if (!http.autoSync || http.url.isEmpty()) {
                return false;
            }
            // Check autoSyncThreshold
            int autoSyncThreshold = http.autoSyncThreshold;
            // The count is taken after this task's inserts. With threshold 5 and 4 rows stored, no
            // sync happens; at 5 rows a sync starts. A threshold of 0 or below syncs on every
            // persist.
            if (autoSyncThreshold > 0 && !forceFlush) {
                int recordsStored = LocationDatabase.getInstance(contextRef.get()).count();
                return recordsStored >= autoSyncThreshold;
            }
            return true;
        }

        private void recordIntoDatabase() {
            LocationDatabase dbHelper = LocationDatabase.getInstance(contextRef.get());
            // The constructors set only one of location and locations; a single location is
            // checked first.
            if (location != null) {
                dbHelper.insert(location);
            } else if (locations != null) {
                for (TSLocation l : locations) {
                    dbHelper.insert(l);
                }
            }
        }

        /**
         * The insert must happen before shouldSync() so the threshold count includes the rows just
         * written.
         */
        public final void storeAndSync() {
            // 1) Store into database
            recordIntoDatabase();

            // 2) If configured to auto-sync, flush via HttpService
            if (shouldSync()) {
                HttpService.getInstance(contextRef.get()).flush(forceFlush);
            }
        }

        public final void sendPersistEvents() {
            // Send PersistEvent directly
            JSONObject params = TSConfig.getInstance(contextRef.get()).http().params;
            if (location != null) {
                EventBus.getDefault().post(new PersistEvent(contextRef.get(), location, params));
            } else if (locations != null) {
                for (TSLocation l : locations) {
                    EventBus.getDefault().post(new PersistEvent(contextRef.get(), l, params));
                }
            }
        }

        @Override
        public void run() {
            // With the context gone, the locations are neither stored nor posted.
            if (contextRef.get() == null) {
                TSLog.logger.error(TSLog.warn("Null Context in PersistTask"));
                return;
            }

            EventBus eventbus = EventBus.getDefault();
            // If PersistEvent subscribers exist, hand the locations to them instead of the database.
            if (eventbus.hasSubscriberForEvent(PersistEvent.class)) {
                UploadClient upload = UploadClient.getInstance();
                String url = UploadClient.url;
                boolean canPost = upload.send(url);

                if (canPost) {
                    // Post the persistence events
                    sendPersistEvents();
                } else {
                    // Kept in the database instead, so the locations are not lost.
                    TSLog.logger.warn(TSLog.warn("Failed to persist location to " + url));
                    storeAndSync();
                }
            } else {
                storeAndSync();
            }
        }
    }
}
