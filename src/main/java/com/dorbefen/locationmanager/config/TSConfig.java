/*
 * Holds the SDK's configuration as one volatile ConfigState that is swapped whole on commit.
 * Beside it sit runtime flags (enabled, isMoving, trackingMode, schedulerEnabled), each written
 * straight to SharedPreferences under its own key. getInstance loads everything once per process.
 * Edits go through Editor, which hands a built state to commit(); there a field diff decides
 * whether anything is stored, logged and passed on to the odometer. The config is stored as
 * grouped JSON built by reflection from FieldIndex, with the two tokens replaced by ciphertext and
 * the cipher's wrapped key stored next to it. A failed load keeps the current state, which is the
 * defaults at first, and marks the config unavailable until a later load succeeds.
 */
package com.dorbefen.locationmanager.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;

import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.config.edit.AbstractGroupEditor;
import com.dorbefen.locationmanager.config.edit.Editor;
import com.dorbefen.locationmanager.config.meta.FieldIndex;
import com.dorbefen.locationmanager.config.state.ActivityState;
import com.dorbefen.locationmanager.config.state.AppState;
import com.dorbefen.locationmanager.config.state.AuthState;
import com.dorbefen.locationmanager.config.state.ConfigState;
import com.dorbefen.locationmanager.config.state.GeoState;
import com.dorbefen.locationmanager.config.state.HttpState;
import com.dorbefen.locationmanager.config.state.LoggerState;
import com.dorbefen.locationmanager.config.state.PersistenceState;
import com.dorbefen.locationmanager.config.util.DiffUtil;
import com.dorbefen.locationmanager.geofence.GeofencingProcessor;
import com.dorbefen.locationmanager.history.UploadClient;
import com.dorbefen.locationmanager.location.Odometer;
import com.dorbefen.locationmanager.location.TSLocation;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.util.ReflectionHelper;
import com.dorbefen.locationmanager.util.Util;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The SDK's configuration: the current immutable ConfigState plus the runtime flags, persisted in
 * SharedPreferences as the grouped JSON. Authorization tokens are stored only encrypted.
 */
public final class TSConfig {
    /**
     * Keys inside PREFS_NAME: persist writes the config JSON and the wrapped key, load writes the
     * boot count, and putFlag writes the runtime flags.
     */
    public static final String PREFS_NAME = "tslocationmanager_config";
    static final String KEY_CONFIG = "config";
    static final String KEY_WRAPPED_KEY = "wrappedKey";
    static final String KEY_BOOT_COUNT = "bootCount";
    static final String KEY_ENABLED = "enabled";
    static final String KEY_IS_MOVING = "isMoving";
    static final String KEY_TRACKING_MODE = "trackingMode";
    static final String KEY_SCHEDULER_ENABLED = "schedulerEnabled";

    public static TSConfig instance;

    private final Context context;
    /**
     * Encrypts the tokens in persist and decrypts them in fromJson, using the wrapped key stored
     * under KEY_WRAPPED_KEY.
     */
    private final WrappedKeyCipher cipher = new WrappedKeyCipher();
    /**
     * Null until load obtains the SharedPreferences. While it is null, persist and putFlag write
     * nothing, though the in-memory values still change.
     */
    private SharedPreferences prefs;
    /**
     * Replaced whole and never mutated here; volatile so the group getters see the latest
     * committed state without locking.
     */
    private volatile ConfigState state = new ConfigState();
    private volatile boolean available;
    private boolean firstBoot;
    private boolean deviceRebooted;
    private volatile boolean enabled;
    private volatile boolean isMoving;
    private volatile int trackingMode = BackgroundGeolocation.TRACKING_MODE_LOCATION;
    private volatile boolean schedulerEnabled;

    /**
     * Prefers the application context, so the singleton doesn't hold an Activity. The instance is
     * kept even if its load fails, and later calls return it without reloading.
     */
    public static synchronized TSConfig getInstance(Context context) {
        if (instance == null) {
            // Assigned before loading, so a log call made while loading finds this instance.
            instance = new TSConfig(context.getApplicationContext() != null ? context.getApplicationContext() : context);
            instance.load();
        }
        return instance;
    }

    private TSConfig(Context context) {
        this.context = context;
    }

    // ─── Load / persist ─────────────────────────────────────────────────────

    /** Reads the stored config and runtime flags; false while storage can't be read. */
    private synchronized boolean load() {
        try {
            final SharedPreferences p = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            // Kept even when the stored JSON is unreadable, so the next commit replaces it.
            prefs = p;
            final String raw = p.getString(KEY_CONFIG, null);
            // With no stored JSON, the defaults are used. Otherwise the JSON is parsed with the
            // stored wrapped key; if that key is absent, the tokens come back empty.
            final ConfigState loaded = raw == null ? new ConfigState() : fromJson(new JSONObject(raw), p.getString(KEY_WRAPPED_KEY, null));
            state = loaded;
            // Mirrors the http url into UploadClient, as commit() does on every change.
            UploadClient.url = loaded.http.url;
            // Only an absent config counts as a first boot; unreadable JSON throws before this
            // line.
            firstBoot = raw == null;
            enabled = p.getBoolean(KEY_ENABLED, false);
            isMoving = p.getBoolean(KEY_IS_MOVING, false);
            trackingMode = p.getInt(KEY_TRACKING_MODE, BackgroundGeolocation.TRACKING_MODE_LOCATION);
            schedulerEnabled = p.getBoolean(KEY_SCHEDULER_ENABLED, false);
            // BOOT_COUNT requires API 24 (N); older devices read -1.
            final int bootCount = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                    ? Settings.Global.getInt(context.getContentResolver(), Settings.Global.BOOT_COUNT, -1) : -1;
            final int lastBootCount = p.getInt(KEY_BOOT_COUNT, -1);
            // Stored -1, meaning no earlier load, gives false; stored 7 with current 8 gives true;
            // stored 7 with current 7 gives false. Before N, both are -1, so it stays false.
            deviceRebooted = lastBootCount != -1 && bootCount != lastBootCount;
            // The current count is stored on every load, so a reboot is reported only by the first
            // load after it.
            p.edit().putInt(KEY_BOOT_COUNT, bootCount).apply();
            available = true;
        } catch (Exception e) {
            TSLog.logger.warn(TSLog.warn("TSConfig: stored config unavailable: " + e), e);
            // Any failure, bad JSON included, lands here; prefs may already be set and state keeps
            // its previous value.
            available = false;
        }
        return available;
    }

    /** Builds a state from stored JSON: every group's keys are put over the defaults. */
    private ConfigState fromJson(JSONObject json, String wrappedKey) throws JSONException {
        final JSONObject auth = json.optJSONObject("authorization");
        if (auth != null) {
            auth.put("accessToken", unseal(wrappedKey, auth.optString("accessToken", "")));
            auth.put("refreshToken", unseal(wrappedKey, auth.optString("refreshToken", "")));
        }
        final Editor editor = new Editor(this, new ConfigState(), false);
        for (Iterator<String> groups = json.keys(); groups.hasNext();) {
            final String name = groups.next();
            final AbstractGroupEditor<?> group = editor.group(name);
            final JSONObject values = json.optJSONObject(name);
            if (group == null || values == null) continue;
            for (Iterator<String> keys = values.keys(); keys.hasNext();) {
                final String key = keys.next();
                group.put(key, values.get(key));
            }
        }
        return editor.build();
    }

    /**
     * toJson builds the JSON from the state, then seal()'s output replaces both token fields
     * before anything is written. The wrapped key is read after sealing, so the one stored is the
     * one the cipher holds once the tokens are encrypted.
     */
    private void persist(ConfigState s) throws JSONException {
        // With no prefs, commit still swaps the state in memory but nothing is stored.
        if (prefs == null) return;
        final JSONObject json = toJson(s);
        final JSONObject auth = json.getJSONObject("authorization");
        auth.put("accessToken", seal(s.authorization.accessToken));
        auth.put("refreshToken", seal(s.authorization.refreshToken));
        final SharedPreferences.Editor e = prefs.edit().putString(KEY_CONFIG, json.toString());
        final String wrappedKey = cipher.getWrappedKey();
        if (wrappedKey != null) {
            e.putString(KEY_WRAPPED_KEY, wrappedKey);
        }
        // apply() writes in the background; reads through the same SharedPreferences see the
        // change at once.
        e.apply();
    }

    /** The stored form of a token: encrypted, or "" when empty or when encryption fails. */
    private String seal(String token) {
        if (token == null || token.isEmpty()) return "";
        try {
            return cipher.encrypt(token);
        } catch (Exception e) {
            TSLog.logger.warn(TSLog.warn("TSConfig: token not stored: " + WrappedKeyCipher.describeFailure(e)));
            return "";
        }
    }

    private String unseal(String wrappedKey, String stored) {
        // Without a wrapped key nothing can be decrypted, so the token comes back empty.
        if (stored.isEmpty() || wrappedKey == null) return "";
        try {
            return cipher.decrypt(wrappedKey, stored);
        } catch (Exception e) {
            TSLog.logger.warn(TSLog.warn("TSConfig: token not restored: " + WrappedKeyCipher.describeFailure(e)));
            return "";
        }
    }

    /**
     * The setters pass only Boolean or Integer; any value that isn't Boolean is cast to Integer.
     */
    private void putFlag(String key, Object value) {
        if (prefs == null) return;
        final SharedPreferences.Editor e = prefs.edit();
        if (value instanceof Boolean) e.putBoolean(key, (Boolean) value);
        else e.putInt(key, (Integer) value);
        e.apply();
    }

    // ─── Editing ────────────────────────────────────────────────────────────

    public Editor edit() {
        // Starts from the current state, whereas editFromDefaults starts from a fresh ConfigState,
        // so a commit from it resets every field not set on the editor.
        return new Editor(this, state);
    }

    public Editor editFromDefaults() {
        return new Editor(this, new ConfigState());
    }

    /** Every group back to its defaults; the runtime flags are kept. */
    public void reset() {
        // If the config already equals the defaults, the diff is empty and nothing is written or
        // logged.
        editFromDefaults().commit();
    }

    /** Swaps in {@code after} and persists it, unless nothing changed. Called by Editor.commit(). */
    public void commit(ConfigState after) {
        // The diff, the swap, the url update and persist happen under the lock, so two commits
        // can't interleave. Logging and the odometer update run after the lock is released.
        final List<String> changed;
        synchronized (this) {
            // FieldIndex drives the comparison; equal states return here with no write, no log and
            // no odometer change.
            changed = DiffUtil.diff(FieldIndex.get(), state, after);
            if (changed.isEmpty()) return;
            state = after;
            UploadClient.url = after.http.url;
            try {
                persist(after);
            } catch (JSONException e) {
                // The new state stays in memory even though storing it failed.
                TSLog.logger.error(TSLog.error("TSConfig: failed to persist config"), e);
            }
        }
        TSLog.logger.info(TSLog.info("Config changed: " + changed));
        // The odometer is reconfigured only when the diff lists "filter", and it is handed the new
        // geo.filter.
        if (changed.contains("filter")) {
            Odometer.getInstance(context).applyConfig(after.geo.filter);
        }
    }

    // ─── Groups ─────────────────────────────────────────────────────────────

    public GeoState geo() { return state.geo; }

    /**
     * Each group getter reads state at call time, so two calls can straddle a commit and return
     * groups from different states.
     */
    public AppState app() { return state.app; }

    public HttpState http() { return state.http; }

    public PersistenceState persistence() { return state.persistence; }

    public ActivityState activity() { return state.activity; }

    public LoggerState logger() { return state.logger; }

    public AuthState auth() { return state.authorization; }

    // ─── Runtime flags ──────────────────────────────────────────────────────

    public boolean getEnabled() { return enabled; }

    /**
     * The field changes at once; the stored flag follows through apply(), and not at all while
     * prefs is null.
     */
    public void setEnabled(boolean value) {
        enabled = value;
        putFlag(KEY_ENABLED, value);
    }

    public boolean getIsMoving() { return isMoving; }

    public void setIsMoving(boolean value) {
        isMoving = value;
        putFlag(KEY_IS_MOVING, value);
    }

    /** 1 location tracking, 0 geofences only. */
    public int getTrackingMode() { return trackingMode; }

    public void setTrackingMode(int value) {
        trackingMode = value;
        putFlag(KEY_TRACKING_MODE, value);
    }

    /**
     * Only the value 1 counts as location mode; any other stored int reads as geofence mode.
     */
    public boolean isLocationTrackingMode() { return getTrackingMode() == BackgroundGeolocation.TRACKING_MODE_LOCATION; }

    public boolean getSchedulerEnabled() { return schedulerEnabled; }

    public void setSchedulerEnabled(boolean value) {
        schedulerEnabled = value;
        putFlag(KEY_SCHEDULER_ENABLED, value);
    }

    /** True when no stored config existed when this process loaded it. */
    public boolean isFirstBoot() { return firstBoot; }

    /** True when the boot count changed since the previous load. */
    public boolean didDeviceReboot() { return deviceRebooted; }

    public double getOdometerError() {
        final Odometer odometer = Odometer.getInstance(context);
        odometer.ensureLoaded(this);
        return odometer.getOdometerError();
    }

    /** True, and logged, while the stored config can't be read (one reload is tried first). */
    public boolean ignoreWhileConfigUnavailable(String what) {
        // Reloads only while the config is unavailable. A successful reload returns false so the
        // action proceeds; while storage stays unreadable, each call tries a load and logs a
        // warning.
        if (available || load()) return false;
        TSLog.logger.warn(TSLog.warn(what + " ignored: config unavailable"));
        return true;
    }

    /** Whether {@code location} is stored under persistence().persistMode. */
    public boolean shouldPersist(TSLocation location) {
        // Geofence records are told apart from every other fix by comparing the location type with
        // GeofencingProcessor.sourceId.
        final boolean isGeofence = location.getLocationType() == GeofencingProcessor.sourceId;
        // Mode 1 stores ordinary fixes and drops geofence ones; -1 does the reverse; 0 stores
        // nothing; any other value, for example 2, stores both.
        switch (persistence().persistMode) {
            case 0: return false;
            case 1: return !isGeofence;
            case -1: return isGeofence;
            default: return true;
        }
    }

    // ─── Export ─────────────────────────────────────────────────────────────

    /** The grouped config; {@code flat} is not used (every caller passes false). */
    public JSONObject toJson(boolean flat) {
        // On a JSON failure, the error is logged and an empty object is returned, so the result is
        // never null.
        try {
            return toJson(state);
        } catch (JSONException e) {
            TSLog.logger.error(TSLog.error("TSConfig.toJson failed"), e);
            return new JSONObject();
        }
    }

    public Map<String, Object> toMap(boolean flat) {
        try {
            // Converts the grouped JSON; a conversion failure is logged and gives an empty map.
            return Util.toMap(toJson(flat));
        } catch (JSONException e) {
            TSLog.logger.error(TSLog.error("TSConfig.toMap failed"), e);
            return new HashMap<>();
        }
    }

    /**
     * Top-level groups are the FieldIndex keys with no dot; dotted keys are nested groups, reached
     * through groupJson's recursion. Each group's value is read from the ConfigState field of the
     * same name.
     */
    private static JSONObject toJson(ConfigState s) throws JSONException {
        final FieldIndex idx = FieldIndex.get();
        final JSONObject out = new JSONObject();
        for (String group : idx.orderedByGroup.keySet()) {
            if (group.indexOf('.') < 0) {
                out.put(group, groupJson(idx, group, ReflectionHelper.getFieldValue(s, group)));
            }
        }
        return out;
    }

    private static JSONObject groupJson(FieldIndex idx, String group, Object groupState) throws JSONException {
        final JSONObject out = new JSONObject();
        // Fields come in FieldIndex's order. A nested field recurses into its named group; other
        // values go through JSONObject.wrap, which turns null into JSONObject.NULL.
        for (FieldIndex.Meta m : idx.orderedByGroup.get(group)) {
            final Object v = ReflectionHelper.createFieldAccessor(m.field).get(groupState);
            out.put(m.key, m.isNested ? groupJson(idx, m.nestedGroup, v) : JSONObject.wrap(v));
        }
        return out;
    }
}
