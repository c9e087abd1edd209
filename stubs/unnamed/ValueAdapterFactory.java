package unnamed;

/** Stand-in for Gson's TypeAdapterFactory: an adapter for the type, or null to pass it on. */
public interface ValueAdapterFactory {
    ValueAdapter create(JsonMapper mapper, TypeDescriptor type);
}
