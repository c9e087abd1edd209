/*
 * Looks up config fields by bare name and converts loosely typed input, such as values parsed from
 * JSON, into each field's declared type. build() flattens every group of a FieldIndex into one
 * name map. validate() finds the field, runs coerce(), and accepts the value only if the result is
 * an instance of the field's boxed type. defaultFor() reads a field from a cached
 * default-constructed instance of its state class.
 */
package com.dorbefen.locationmanager.config.meta;

import com.dorbefen.locationmanager.util.ReflectionHelper;
import com.dorbefen.locationmanager.util.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Type-driven coercion, validation and defaults for the indexed config fields, by flat name. */
public final class SpecIndex {
    /**
     * One default instance per state class, created on first use by computeIfAbsent and then
     * reused.
     */
    private static final ConcurrentHashMap<Class<?>, Object> defaultInstances = new ConcurrentHashMap<>();

    public final Map<String, FieldIndex.Meta> byFlat;

    private SpecIndex(Map<String, FieldIndex.Meta> byFlat) {
        this.byFlat = byFlat;
    }

    public static SpecIndex build(FieldIndex idx) {
        final Map<String, FieldIndex.Meta> map = new HashMap<>();
        for (List<FieldIndex.Meta> members : idx.orderedByGroup.values()) {
            for (FieldIndex.Meta m : members) {
                // Flat names are unique because FieldIndex throws on repeated keys, so no put here
                // replaces another field.
                map.put(m.flat, m);
            }
        }
        return new SpecIndex(map);
    }

    /** Fails for an unknown name, a null value, or a value that can't be coerced to the field type. */
    public ValidationResult validate(String flat, Object v) {
        final FieldIndex.Meta m = byFlat.get(flat);
        if (m == null || v == null || v == JSONObject.NULL) {
            return ValidationResult.failure();
        }
        final Object value = coerce(m, v);
        // Example: "3.5" for an int field is a String, not a Number, so coerce leaves it unchanged
        // and the Integer check fails. A Double 3.5 becomes 3 and passes.
        return boxed(m.field.getType()).isInstance(value) ? ValidationResult.success(value) : ValidationResult.failure();
    }

    /** Converts {@code v} to the field's type where possible; otherwise returns it unchanged. */
    @SuppressWarnings("unchecked")
    public static Object coerce(FieldIndex.Meta m, Object v) {
        if (v == null || v == JSONObject.NULL) {
            return null;
        }
        final Class<?> t = m.field.getType();
        if (v instanceof Number) {
            final Number n = (Number) v;
            // These conversions narrow without error: 3.9 becomes 3 for an int, and a long outside
            // the int range wraps.
            if (t == int.class || t == Integer.class) return n.intValue();
            if (t == long.class || t == Long.class) return n.longValue();
            if (t == float.class || t == Float.class) return n.floatValue();
            if (t == double.class || t == Double.class) return n.doubleValue();
        }
        // Only the exact strings "true" and "false" convert. "TRUE", "1" or the number 1 pass
        // through unchanged and then fail validation.
        if ((t == boolean.class || t == Boolean.class) && ("true".equals(v) || "false".equals(v))) {
            return Boolean.valueOf((String) v);
        }
        if (List.class.isAssignableFrom(t) && v instanceof JSONArray) {
            final JSONArray a = (JSONArray) v;
            final List<String> out = new ArrayList<>(a.length());
            for (int i = 0; i < a.length(); i++) {
                // Every element becomes a string through String.valueOf, so [1, true] yields
                // ["1","true"].
                out.add(String.valueOf(a.opt(i)));
            }
            return out;
        }
        if (Map.class.isAssignableFrom(t) && v instanceof JSONObject) {
            try {
                return Util.toMap((JSONObject) v);
            } catch (JSONException e) {
                return v;
            }
        }
        if (t == JSONObject.class && v instanceof Map) {
            return new JSONObject((Map<String, Object>) v);
        }
        return v;
    }

    /** The field's value on a default instance of its declaring state class. */
    public static Object defaultFor(FieldIndex.Meta m) {
        final Class<?> owner = m.field.getDeclaringClass();
        final Object defaults = defaultInstances.computeIfAbsent(owner,
                c -> ReflectionHelper.createConstructorInvoker(c).invoke());
        return ReflectionHelper.createFieldAccessor(m.field).get(defaults);
    }

    private static Class<?> boxed(Class<?> t) {
        if (t == int.class) return Integer.class;
        if (t == long.class) return Long.class;
        if (t == float.class) return Float.class;
        if (t == double.class) return Double.class;
        if (t == boolean.class) return Boolean.class;
        return t;
    }
}
