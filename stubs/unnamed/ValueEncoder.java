package unnamed;

/** Stand-in for firebase-encoders' ObjectEncoder: encodes a value into a context. */
public interface ValueEncoder {
    void accept(Object value, Object context);
}
