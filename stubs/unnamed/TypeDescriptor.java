package unnamed;

/** Stand-in for Gson's TypeToken, reduced to its raw class. */
public final class TypeDescriptor {
    public final Class<?> rawType;

    public TypeDescriptor(Class<?> rawType) {
        this.rawType = rawType;
    }
}
