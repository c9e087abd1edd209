package unnamed;

import java.lang.annotation.Annotation;

/**
 * Stand-in for firebase-encoders' FieldDescriptor builder. A node holds an annotation type, its
 * value (a ProtoField, or the inner node it wraps) and an index (0 until withIndex). Nodes are
 * immutable; nothing here throws, since the chains are built in static initializers.
 */
public final class Descriptors {
    public final Class<? extends Annotation> annotationType;
    public final Object value;
    public final int index;

    private Descriptors(Class<? extends Annotation> annotationType, Object value, int index) {
        this.annotationType = annotationType;
        this.value = value;
        this.index = index;
    }

    public static Descriptors withAnnotation(Class<? extends Annotation> annotationType, Object value) {
        return new Descriptors(annotationType, value, 0);
    }

    /** A copy of the node with the index set. */
    public static Descriptors withIndex(Object descriptor, int index) {
        Descriptors d = (Descriptors) descriptor;
        return new Descriptors(d.annotationType, d.value, index);
    }

    /** Ends the chain; nodes are already immutable, so it is handed back as it is. */
    public static Descriptors finish(Object descriptor) {
        return (Descriptors) descriptor;
    }
}
