package unnamed;

/** Stand-in for the Gson instance handed to adapter factories; only its type is used here. */
public final class JsonMapper {
}
