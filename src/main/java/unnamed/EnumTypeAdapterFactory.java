/*
 * Supplies an EnumValueAdapter for every concrete enum type and returns null for all other types,
 * including Enum itself.
 */
package unnamed;

public class EnumTypeAdapterFactory implements ValueAdapterFactory {


    @Override
    public final ValueAdapter create(JsonMapper gson, TypeDescriptor type) {
        Class<?> rawType = type.rawType;
        if (!Enum.class.isAssignableFrom(rawType) || rawType == Enum.class) {
            return null;
        }
        if (!rawType.isEnum()) {
            // For example, a constant with its own body has a class where isEnum is false, and its
            // superclass is the declared enum.
            rawType = rawType.getSuperclass(); // handle anonymous subclasses
        }
        return new EnumValueAdapter(rawType);
    }
}
