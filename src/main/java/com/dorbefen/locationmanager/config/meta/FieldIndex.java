/*
 * Builds, once per process, a reflective map of every config field. ConfigState's own fields name
 * the groups, and each group's non-static fields are sorted by name. A field whose type is in
 * ConfigState's package is indexed again as a nested group. The constructor walks this tree
 * recursively and records, per group, the member list and any constructor invoker that
 * ReflectionHelper finds for those types in that order. getFromState reads one field from a
 * snapshot.
 */
package com.dorbefen.locationmanager.config.meta;

import com.dorbefen.locationmanager.config.state.ConfigState;
import com.dorbefen.locationmanager.util.ReflectionHelper;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Reflective index of the config state classes. Each field of ConfigState is a group named after
 * it; a member whose type is another state class is a nested group "group.key". Members are
 * sorted by name, the order of every state constructor's parameters.
 */
public final class FieldIndex {

    /**
     * key and flat hold the same field name. group is the dotted path of the owning group.
     * nestedGroup is set only when the field is itself a nested group.
     */
    public static final class Meta {
        public final String key;
        public final String group;
        public final String flat;
        public final Field field;
        public final boolean isNested;
        public final String nestedGroup;

        public Meta(String key, String group, String flat, Field field, boolean isNested, String nestedGroup) {
            this.key = key;
            this.group = group;
            this.flat = flat;
            this.field = field;
            this.isNested = isNested;
            this.nestedGroup = nestedGroup;
        }
    }

    /**
     * volatile so that the double-checked get() publishes a fully built index to other threads.
     */
    private static volatile FieldIndex instance;

    /** Constructor-argument order per group. */
    public final Map<String, List<Meta>> orderedByGroup = new LinkedHashMap<>();
    /**
     * This is the same map object as orderedByGroup, so both names always see identical entries.
     */
    public final Map<String, List<Meta>> byGroup = orderedByGroup;
    public final Map<String, ReflectionHelper.ConstructorInvoker> ctorsByGroup = new LinkedHashMap<>();
    /** Members of the top-level groups (nested groups appear once, as their own field). */
    public final List<Meta> all = new ArrayList<>();

    public static FieldIndex get() {
        if (instance == null) {
            synchronized (FieldIndex.class) {
                if (instance == null) {
                    instance = new FieldIndex();
                }
            }
        }
        return instance;
    }

    private FieldIndex() {
        final Set<String> keys = new HashSet<>();
        for (Field group : instanceFields(ConfigState.class)) {
            all.addAll(index(group.getName(), group.getType(), keys));
        }
    }

    private List<Meta> index(String group, Class<?> type, Set<String> keys) {
        final List<Field> fields = instanceFields(type);
        final List<Meta> metas = new ArrayList<>(fields.size());
        final Class<?>[] types = new Class<?>[fields.size()];
        for (int i = 0; i < fields.size(); i++) {
            final Field f = fields.get(i);
            final String key = f.getName();
            // One key set is shared by all groups, so a field name used in two groups throws here.
            // SpecIndex depends on this, because it looks fields up by bare name.
            if (!keys.add(key)) {
                throw new IllegalStateException("Duplicate config key '" + key + "' in group '" + group + "'");
            }
            // A field is nested when its type's package is ConfigState's package. For a primitive
            // type getPackage() returns null, so equals is false and the field is a plain member.
            final boolean nested = ConfigState.class.getPackage().equals(f.getType().getPackage());
            final String nestedGroup = nested ? group + "." + key : null;
            if (nested) {
                // The nested group is indexed first, so "geo.filter" enters orderedByGroup before
                // "geo", and its members are not added to this group's list.
                index(nestedGroup, f.getType(), keys);
            }
            metas.add(new Meta(key, group, key, f, nested, nestedGroup));
            types[i] = f.getType();
        }
        final List<Meta> members = Collections.unmodifiableList(metas);
        orderedByGroup.put(group, members);
        final Constructor<?> ctor = ReflectionHelper.findConstructor(type, types, group);
        // A group with no matching constructor simply gets no entry in ctorsByGroup.
        if (ctor != null) {
            ctorsByGroup.put(group, ReflectionHelper.createConstructorInvoker(ctor));
        }
        return members;
    }

    private static List<Field> instanceFields(Class<?> type) {
        final List<Field> out = new ArrayList<>();
        for (Field f : type.getDeclaredFields()) {
            if (!Modifier.isStatic(f.getModifiers()) && !f.isSynthetic()) {
                out.add(f);
            }
        }
        out.sort(Comparator.comparing(Field::getName));
        return out;
    }

    /** Reads {@code m} from {@code s}, walking its group path; null when a step is null. */
    public Object getFromState(ConfigState s, Meta m) {
        Object obj = s;
        // Example: for a member of "geo.filter", this reads the geo field from s, then its filter
        // field, then m.field from that object.
        for (String seg : m.group.split("\\.")) {
            if (obj == null) return null;
            obj = ReflectionHelper.getFieldValue(obj, seg);
        }
        return obj == null ? null : ReflectionHelper.createFieldAccessor(m.field).get(obj);
    }
}
