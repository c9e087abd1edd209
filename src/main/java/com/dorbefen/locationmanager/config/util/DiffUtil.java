package com.dorbefen.locationmanager.config.util;

import com.dorbefen.locationmanager.config.meta.FieldIndex;
import com.dorbefen.locationmanager.config.state.ConfigState;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * <p>Pure, stateless value‑diff helpers for {@link ConfigState} snapshots.</p>
 *
 * <p>It answers one question:</p>
 *
 * <pre>
 *     “Which fields differ between these two ConfigState snapshots, and by what names?”
 * </pre>
 *
 * <h2>What it does</h2>
 * <ol>
 *   <li>Walks {@link FieldIndex#all} in declaration order, never mutating
 *       state or index structures.</li>
 *   <li>A <strong>nested group</strong> field counts as changed when any member of its
 *       group (from {@link FieldIndex#byGroup}) changed; it is reported once by its own name.</li>
 *   <li>Uses <em>semantic equality</em> per value:
 *       <ul>
 *         <li><code>JSONObject → compare toString()</code></li>
 *         <li><code>JSONArray  → compare toString()</code></li>
 *         <li>Everything else → <code>equals()</code></li>
 *       </ul>
 *   </li>
 *   <li>Emits flat names (from {@code Meta.flat}, else {@code group.key}) for changed fields.</li>
 * </ol>
 */
public final class DiffUtil {

    private DiffUtil() {}

    /**
     * Semantic equality used across the config pipeline.
     *
     * <p>Rules:</p>
     * <ul>
     *   <li>Reference equality short‑circuits (same instance).</li>
     *   <li><strong>JSONObject</strong>/<strong>JSONArray</strong>: compare
     *       <code>toString()</code>.</li>
     *   <li>All other types and mixed‑types: use <code>equals()</code> (e.g.
     *       <code>Integer(5)</code> vs <code>Long(5)</code> are not equal).</li>
     * </ul>
     */
    public static boolean valuesEqual(final Object a, final Object b) {
        // Also returns true when both are null; exactly one null is never equal to anything.
        if (a == b) return true;
        if (a == null || b == null) return false;

        // JSON values are equal only when their serialized text matches. A JSONObject compared
        // with a JSONArray falls through to equals().
        if (a instanceof JSONObject && b instanceof JSONObject) {
            return ((JSONObject) a).toString().equals(((JSONObject) b).toString());
        }
        if (a instanceof JSONArray && b instanceof JSONArray) {
            return ((JSONArray) a).toString().equals(((JSONArray) b).toString());
        }
        // Mixed numeric types differ here, so a field that holds Integer 5 before and Long 5 after
        // is reported as changed.
        return a.equals(b);
    }

    /**
     * Computes the list of changed flat names between <code>before</code>
     * and <code>after</code> snapshots, in the declaration order of {@link FieldIndex#all}.
     *
     * @param index  Field metadata; never mutated.
     * @param before Previous state snapshot.
     * @param after  Next state snapshot.
     * @return Ordered list of flat field names that changed.
     */
    public static List<String> diff(final FieldIndex index,
                                    final ConfigState before,
                                    final ConfigState after) {

        // Order follows index.all, so callers get a stable order for the same index.
        final List<String> changed = new ArrayList<>();

        for (FieldIndex.Meta m : index.all) {
            // A nested group is judged by its members but reported once under its own flat name.
            if (!isGroupUnchanged(index, before, after, m)) {
                changed.add(flatName(m));
            }
        }
        return changed;
    }

    /**
     * Returns true when the field {@code meta} is unchanged between {@code before}
     * and {@code after}. For a nested group with members under {@link FieldIndex#byGroup},
     * every member (checked recursively) must be unchanged.
     *
     * <p>When {@code meta} is not nested, or its group has no members, this performs a
     * normal value comparison of that one field.</p>
     */
    public static boolean isGroupUnchanged(final FieldIndex index,
                                           final ConfigState before,
                                           final ConfigState after,
                                           final FieldIndex.Meta meta) {

        if (meta.isNested) {
            // A nested field with no entry in byGroup, or an empty one, is compared as a plain
            // value below.
            final List<FieldIndex.Meta> members = index.byGroup.get(meta.nestedGroup);
            if (members != null && !members.isEmpty()) {
                for (FieldIndex.Meta child : members) {
                    // Members that are themselves nested recurse into their own groups. The index
                    // must not contain a group that reaches itself, or this never returns.
                    if (!isGroupUnchanged(index, before, after, child)) {
                        return false; // At least one member changed
                    }
                }
                return true; // All members identical
            }
        }

        // Non‑nested field, or a group without members: compare the single field value.
        final Object beforeValue = index.getFromState(before, meta);
        final Object afterValue = index.getFromState(after, meta);
        return valuesEqual(beforeValue, afterValue);
    }

    /**
     * Returns the flat name for a field: <code>Meta.flat</code> when set,
     * otherwise <code>group.key</code>.
     */
    public static String flatName(final FieldIndex.Meta m) {
        // With flat null or empty, group "geo" and key "distanceFilter" give "geo.distanceFilter".
        // A null group or key becomes the text "null" through string concatenation.
        return (m.flat != null && !m.flat.isEmpty()) ? m.flat : (m.group + "." + m.key);
    }
}
