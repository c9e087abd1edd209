/*
 * Records per-key overrides for one config group and builds a new immutable state by reflection.
 * FieldIndex supplies the group's ordered field metadata and constructor, and build passes that
 * constructor one argument per field. Each argument is the override when the key was put,
 * otherwise the base state's field value. The argument then goes through the subclass hook
 * coerceValue and then SpecIndex.coerce. Nested groups given as a JSONObject are first turned into
 * state objects by buildNestedFromJson, which fills gaps from the existing value and then from
 * spec defaults.
 */
package com.dorbefen.locationmanager.config.edit;

import com.dorbefen.locationmanager.config.meta.FieldIndex;
import com.dorbefen.locationmanager.config.meta.SpecIndex;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.util.ReflectionHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

/**
 * Collects overrides for one config group and builds a new state snapshot from them.
 *
 * @param <S> type of state
 */
public abstract class AbstractGroupEditor<S> {
    /**
     * FieldIndex lookup key, such as "app" or "authorization" in the subclasses.
     */
    protected final String group;
    protected final S base;
    /**
     * build checks containsKey, so a key put with null still counts as overridden and null
     * replaces the base value.
     */
    protected final Map<String, Object> overrides = new LinkedHashMap<>();
    protected final boolean trackExplicit;
    /**
     * Filled only when trackExplicit is set and never cleared, so it covers the editor's whole
     * lifetime.
     */
    private final Set<String> explicitKeys = new LinkedHashSet<>();

    /**
     * Creates an editor for the named group, basing it off of {@code base}.
     *
     * @param group the group name in the FieldIndex
     * @param base initial version, whose values are copied into the resulting state
     * @param trackExplicit whether to record the keys set via {@link #put(String, Object)}
     */
    public AbstractGroupEditor(String group, S base, boolean trackExplicit) {
        this.group = group;
        this.base = base;
        this.trackExplicit = trackExplicit;
    }

    /**
     * Builds a nested group's state from a JSONObject, falling back to the fields of the
     * existing value and then to spec defaults.  Returns the JSONObject unchanged if the
     * nested group isn't indexed.
     */
    public final Object buildNestedFromJson(FieldIndex fieldIndex, FieldIndex.Meta meta, JSONObject jo, Object existingValue) {
        // When the source is null, use an empty object so the nested group isn't null.
        if (jo == null) {
            jo = new JSONObject();
        }

        // The nested key is "group.key", or just the key when meta has no group; e.g. group "app"
        // and key "notification" give "app.notification".
        final String groupName = meta.group == null || meta.group.isEmpty() ? meta.key : meta.group + "." + meta.key;
        final List<FieldIndex.Meta> args = fieldIndex.orderedByGroup.get(groupName);
        final ReflectionHelper.ConstructorInvoker ctor = fieldIndex.ctorsByGroup.get(groupName);

        if (args == null || ctor == null) {
            // No-op, just return it as-is
            TSLog.logger.warn("[AbstractGroupEditor.buildNestedFromJson] No nested group '" + groupName + "' in FieldIndex; leaving raw JSONObject");
            return jo;
        }

        final List<Object> ctorArgs = new ArrayList<>(args.size());

        for (FieldIndex.Meta m : args) {
            // 1) incoming value from JSON, if present
            Object candidate = jo.has(m.key) ? jo.opt(m.key) : null;

            // 2) otherwise the value already on the existing state
            // The fallback applies only when existingValue is an instance of the field's declaring
            // class; a JSON null arrives as JSONObject.NULL, which is non-null and so skips this
            // fallback.
            if (candidate == null && m.field.getDeclaringClass().isInstance(existingValue)) {
                // use the value already on the state
                ReflectionHelper.FieldAccessor acc = ReflectionHelper.createFieldAccessor(m.field);
                candidate = acc.get(existingValue);
            }

            // 3) coerce, then SpecIndex default for anything missing
            candidate = SpecIndex.coerce(m, candidate);
            if (candidate == null) {
                candidate = SpecIndex.defaultFor(m);
            }

            ctorArgs.add(candidate);
        }

        try {
            // Arguments are positional, so the order in orderedByGroup must match the
            // constructor's parameters.
            return ctor.invoke(ctorArgs.toArray());
        } catch (Throwable t) {
            throw new RuntimeException("Failed to build nested group '" + groupName + "': " + t.getMessage(), t);
        }
    }

    /** Builds a new snapshot of {@code base} with the overrides applied. */
    @SuppressWarnings("unchecked")
    public S build(S base) {
        // Any failure, including a missing group, is rethrown as a RuntimeException that names the
        // group.
        try {
            FieldIndex idx = FieldIndex.get();
            final List<FieldIndex.Meta> args = idx.orderedByGroup.get(this.group);
            final ReflectionHelper.ConstructorInvoker ctor = idx.ctorsByGroup.get(this.group);

            if (args == null || ctor == null) {
                throw new IllegalStateException("Group '" + this.group + "' not found in FieldIndex. Available groups: " + idx.orderedByGroup.keySet());
            }

            final List<Object> ctorArgs = new ArrayList<>(args.size());

            for (FieldIndex.Meta m : args) {
                ReflectionHelper.FieldAccessor acc = ReflectionHelper.createFieldAccessor(m.field);
                // The base value is read even for overridden fields, because buildNestedFromJson
                // uses it as the fallback for nested JSON.
                final Object fromBase = acc.get(base);
                // E.g. after put("heartbeatInterval", 60.0) this argument is 60.0, while every
                // other field keeps its base value.
                final Object fromOverrides = overrides.containsKey(m.key) ? overrides.get(m.key) : fromBase;
                Object src;

                // Nested groups given as a JSONObject are built into their state objects.
                if (m.isNested && fromOverrides instanceof JSONObject) {
                    src = buildNestedFromJson(idx, m, (JSONObject) fromOverrides, fromBase);
                } else {
                    src = fromOverrides;
                }

                // The subclass hook runs first, so SpecIndex.coerce sees the value it converted;
                // nested states built above pass through both as well.
                ctorArgs.add(SpecIndex.coerce(m, coerceValue(m, src)));
            }

            return (S) ctor.invoke(ctorArgs.toArray());
        } catch (Throwable t) {
            throw new RuntimeException("Failed to build snapshot for group '" + this.group + "': " + t.getMessage(), t);
        }
    }

    /**
     * The immutable set of field keys the caller explicitly set via
     * {@link #put(String, Object)}.
     *
     * <p>Always empty when {@link #trackExplicit} was false at construction
     * time.</p>
     */
    public Set<String> getExplicitKeys() {
        return Collections.unmodifiableSet(explicitKeys);
    }

    /** Put an overwrite for a field by key. */
    public AbstractGroupEditor<S> put(String key, Object value) {
        // A second put for the same key replaces the value but keeps the key's original position
        // in insertion order.
        overrides.put(key, value);
        // Null or empty keys are still stored as overrides but are never marked explicit.
        if (trackExplicit && key != null && !key.isEmpty()) {
            explicitKeys.add(key);
        }
        return this;
    }

    /**
     * Returns true if at least one key was explicitly set via
     * {@link #put(String, Object)}.
     *
     * @return `true` if there's been any user interaction.
     */
    public boolean userConfigured() {
        // Always false when tracking is off, since explicitKeys then stays empty.
        return !explicitKeys.isEmpty();
    }

    /**
     * Returns true if the named config key was explicitly set by the caller
     * during this editing session.
     *
     * @param key The case-sensitive config key (e.g. "logLevel").
     * @return true if the user explicitly set this key.
     */
    public boolean wasExplicitlySet(String key) {
        return key != null && explicitKeys.contains(key);
    }

    /**
     * Defaults to tracking explicitly set keys.
     */
    public AbstractGroupEditor(String group, S base) {
        this(group, base, true);
    }

    /** Build using the current instance's base. */
    public S build() {
        // build(S) takes the base as an argument, so the same overrides can also be applied to a
        // different snapshot.
        return build(this.base);
    }

    /** Typed lookup with fallback; handy for setters/debug. */
    @SuppressWarnings("unchecked")
    public <T> T getOverride(String key, T fallback) {
        // A key present with a null value returns null rather than fallback, since getOrDefault
        // falls back only for absent keys; the unchecked cast fails at the caller's assignment if
        // T is wrong.
        return (T) overrides.getOrDefault(key, fallback);
    }

    // Optional hook that group editors can override for bespoke coercions
    public Object coerceValue(FieldIndex.Meta meta, Object value) {
        // Identity by default; overrides should return value unchanged for keys they do not
        // handle.
        return value;
    }
}
