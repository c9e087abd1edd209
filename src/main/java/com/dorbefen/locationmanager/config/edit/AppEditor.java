/*
 * Edits the "app" config group. Most setters store plain overrides under field keys. During build,
 * coerceValue gives two fields special handling: notification, whether given as a
 * NotificationState, a JSONObject or nothing, always becomes a NotificationState, while
 * backgroundPermissionRationale maps are filtered to string entries and merged over the base's
 * map. When notification() has created a nested NotificationEditor, build() builds it first and
 * stores its result as the notification override.
 */
package com.dorbefen.locationmanager.config.edit;

import com.dorbefen.locationmanager.config.meta.FieldIndex;
import com.dorbefen.locationmanager.config.meta.SpecIndex;
import com.dorbefen.locationmanager.config.meta.ValidationResult;
import com.dorbefen.locationmanager.config.state.AppState;
import com.dorbefen.locationmanager.config.state.NotificationState;
import com.dorbefen.locationmanager.util.ReflectionHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import unnamed.GroupIndexReporter;

public final class AppEditor extends AbstractGroupEditor<AppState> {

    /**
     * Created lazily by notification(); when it is present, build() overwrites any notification
     * override with its result.
     */
    private NotificationEditor notificationEditor;

    public AppEditor(AppState base) {
        this(base,true);
    }

    public AppEditor(AppState base, boolean trackExplicitChanges) {
        super("app", base, trackExplicitChanges);
    }

    /**
     * Builds a NotificationState from a JSONObject, using defaults for invalid or missing fields.
     * */
    public final NotificationState buildNotificationState(JSONObject jo) {
        FieldIndex idx = FieldIndex.get();
        // The SpecIndex is rebuilt from the FieldIndex on every call.
        SpecIndex specIndex = SpecIndex.build(idx);
        List<FieldIndex.Meta> notificationMetaArgs = idx.orderedByGroup.get("app.notification");
        ReflectionHelper.ConstructorInvoker ctor = idx.ctorsByGroup.get("app.notification");
        if (notificationMetaArgs == null || ctor == null) {
            // When the group is missing, the result is null rather than an exception, and that
            // null becomes the notification constructor argument.
            GroupIndexReporter.report(idx.orderedByGroup.keySet(), "NotificationState not indexed: app.notification. Available groups: ");
            return null;
        }
        final List<Object> ctorArgs = new ArrayList<>(notificationMetaArgs.size());
        for (FieldIndex.Meta mm : notificationMetaArgs) {
            // jo must be non-null; a JSON null reaches validate as JSONObject.NULL rather than
            // Java null.
            final Object incoming = jo.has(mm.key) ? jo.opt(mm.key) : null;
            ValidationResult vr = specIndex.validate(mm.flat, incoming);
            // Each field is validated separately, so one bad value falls back to its own default
            // without affecting the others; e.g. an empty object gives a state made entirely of
            // defaults.
            final Object value = vr.ok ? vr.value : SpecIndex.defaultFor(mm);
            ctorArgs.add(value);
        }
        try {
            return (NotificationState) ctor.invoke(ctorArgs.toArray());
        } catch (Throwable t) {
            throw new RuntimeException("Failed to build NotificationState: " + t.getMessage(), t);
        }
    }

    /**
     * Collects the string values of a JSONObject.
     * */
    @SuppressWarnings("unchecked")
    public final Map<String, String> parseBackgroundPermissionRationale(JSONObject object) {
        Map<String, String> incoming = new HashMap<>();
        for (Iterator<String> it = object.keys(); it.hasNext();) {
            String key = it.next();
            Object val = object.opt(key);
            // Non-string values, including numbers and JSON null, are dropped.
            if (val != null && val != JSONObject.NULL && val instanceof String) {
                incoming.put(key, (String) val);
            }
        }
        // Returns the shared immutable empty map when nothing qualifies, so callers must not
        // modify the result.
        return incoming.isEmpty() ? Collections.emptyMap() : incoming;
    }

    @Override
    public AppState build() {
        if (notificationEditor != null) {
            // This goes through put, so it replaces any notification set directly with
            // setNotification and marks "notification" as explicit when tracking is on.
            setNotification(notificationEditor.build());
        }
        return super.build();
    }
    
    /**
     * Returns the nested NotificationEditor, creating it on first use.
     */
    public NotificationEditor notification() {
        if (notificationEditor == null) {
            // Starts from the base's notification and uses this editor's tracking mode.
            notificationEditor = new NotificationEditor(this.base.notification, trackExplicit);
        }
        return notificationEditor;
    }

    public AppEditor setBackgroundPermissionRationale(Map<String, String> backgroundPermissionRationale) {
        // A copy is stored, so later changes to the caller's map do not reach the override.
        put("backgroundPermissionRationale", backgroundPermissionRationale == null ? null : new HashMap<>(backgroundPermissionRationale));
        return this;
    }

    public AppEditor setEnableHeadless(boolean enableHeadless) {
        put("enableHeadless", enableHeadless);
        return this;
    }

    public AppEditor setForegroundService(boolean foregroundService) {
        put("foregroundService", foregroundService);
        return this;
    }

    public AppEditor setHeadlessJobService(String name) {
        put("headlessJobService", name);
        return this;
    }

    public AppEditor setHeartbeatInterval(int interval) {
        // Stored as a double, so both heartbeatInterval overloads put the same type.
        put("heartbeatInterval", (double)interval);
        return this;
    }

    public AppEditor setMainActivityName(String mainActivityName) {
        put("mainActivityName", mainActivityName);
        return this;
    }

    /**
     * Set NotificationState
     * */
    public AppEditor setNotification(NotificationState notification) {
        put("notification", notification);
        return this;
    }

    /**
     * Set Notification config
     * */
    public AppEditor setNotification(JSONObject notification) {
        put("notification", notification);
        return this;
    }

    public AppEditor setSchedule(String... schedule) {
        // Arrays.asList gives a fixed-size list backed by the varargs array.
        put("schedule", Arrays.asList(schedule));
        return this;
    }
    public AppEditor setSchedule(List<String> schedule) {
        put("schedule", schedule);
        return this;
    }

    public AppEditor setHeartbeatInterval(double period) {
        put("heartbeatInterval", period);
        return this;
    }

    public AppEditor setScheduleUseAlarmManager(boolean scheduleUseAlarmManager) {
        put("scheduleUseAlarmManager", scheduleUseAlarmManager);
        return this;
    }

    public AppEditor setServiceLaunchDelay(long mills) {
        put("serviceLaunchDelay", mills);
        return this;
    }

    public AppEditor setStartOnBoot(boolean startOnBoot) {
        put("startOnBoot", startOnBoot);
        return this;
    }

    public AppEditor setStopOnTerminate(boolean stopOnTerminate) {
        put("stopOnTerminate", stopOnTerminate);
        return this;
    }

    // Background-permission rationale is merged instead of replaced
    public final Map<String, String> mergeBackgroundPermissionRationale(Map<String, String> rationale) {
        // Null or empty input returns the base map itself. Otherwise incoming entries win on
        // shared keys; e.g. base {title:A, message:B} plus {title:C} gives {title:C, message:B}.
        if (rationale == null || rationale.isEmpty()) {
            return this.base.backgroundPermissionRationale;
        }
        Map<String, String> merged = new HashMap<>(this.base.backgroundPermissionRationale);
        merged.putAll(rationale);
        return merged;
    }

    @Override
    @SuppressWarnings("unchecked")
    public Object coerceValue(FieldIndex.Meta meta, Object value) {
        // Any notification value other than a state, a JSON object or null passes through
        // unchanged.
        if ("notification".equals(meta.key)) {
            if (value instanceof NotificationState) {
                return value;
            }
            if (value instanceof JSONObject) {
                return buildNotificationState((JSONObject) value);
            }
            if (value == null) {
                // If no `notification` specified, use an empty set of defaults.
                return buildNotificationState(new JSONObject());
            }
        }
        if ("backgroundPermissionRationale".equals(meta.key)) {
            // When nothing was overridden, build passes the base map here too, so it is merged
            // with itself and its string entries stay unchanged.
            if (value instanceof Map) {
                return mergeBackgroundPermissionRationale(toStringMap((Map<Object, Object>) value));
            }
            if (value instanceof JSONObject) {
                return mergeBackgroundPermissionRationale(parseBackgroundPermissionRationale((JSONObject) value));
            }
            if (value == null) {
                // If no `backgroundPermissionRationale` specified, use an empty set of defaults.
                return Collections.emptyMap();
            }
        }
        return value;
    }

    /**
     * Keeps only entries whose key and value are both strings; an empty result returns the
     * immutable empty map.
     */
    public final Map<String, String> toStringMap(Map<Object, Object> incoming) {
        Map<String, String> out = new HashMap<>();
        for (Map.Entry<Object, Object> entry : incoming.entrySet()) {
            final Object k = entry.getKey();
            final Object v = entry.getValue();

            if ((k instanceof String) && (v != null) && (v != JSONObject.NULL) && (v instanceof String)) {
                out.put((String) k, (String) v);
            }
        }

        return out.isEmpty() ? Collections.emptyMap() : out;
    }
}
