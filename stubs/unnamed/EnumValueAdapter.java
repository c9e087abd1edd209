package unnamed;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/** Stand-in for Gson's enum adapter: maps each constant's name to the constant and back. */
public final class EnumValueAdapter extends ValueAdapter {
    public final Map<String, Enum<?>> nameToConstant;
    public final Map<Enum<?>, String> constantToName;

    public EnumValueAdapter(Class<?> enumClass) {
        Map<String, Enum<?>> byName = new HashMap<>();
        Map<Enum<?>, String> byConstant = new HashMap<>();
        for (Object constant : enumClass.getEnumConstants()) {
            Enum<?> e = (Enum<?>) constant;
            // Keys come from name() alone; Gson's enum adapter prefers a constant's
            // @SerializedName value.
            byName.put(e.name(), e);
            byConstant.put(e, e.name());
        }
        this.nameToConstant = Collections.unmodifiableMap(byName);
        this.constantToName = Collections.unmodifiableMap(byConstant);
    }
}
