package unnamed;

import java.util.LinkedHashMap;
import java.util.Map;

/** Stand-in for WorkManager's Data.Builder. */
public final class WorkDataBuilder {
    public final Map<String, Object> entries = new LinkedHashMap<>();

    /** @param unused R8 class id of the merged original; ignored. */
    public WorkDataBuilder(int unused) {
    }

    public WorkDataBuilder putAll(Map<String, ?> values) {
        for (Map.Entry<String, ?> e : values.entrySet()) {
            Object v = e.getValue();
            if (v != null && !(v instanceof Boolean || v instanceof Integer || v instanceof Long || v instanceof Float
                    || v instanceof Double || v instanceof String || v instanceof Byte || v instanceof boolean[]
                    || v instanceof int[] || v instanceof long[] || v instanceof float[] || v instanceof double[]
                    || v instanceof String[] || v instanceof byte[])) {
                throw new IllegalArgumentException("Key " + e.getKey() + " has invalid type " + v.getClass());
            }
            entries.put(e.getKey(), v);
        }
        return this;
    }

    public WorkData build() {
        WorkData data = new WorkData(entries);
        WorkDataLimits.check(data);
        return data;
    }
}
