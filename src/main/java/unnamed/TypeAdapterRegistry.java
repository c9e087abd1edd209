/*
 * Provides a singleton ValueEncoder whose static block builds one nested descriptor chain made
 * with ProtoField annotations and index steps.
 */
package unnamed;

public final class TypeAdapterRegistry implements ValueEncoder {

    public static final TypeAdapterRegistry INSTANCE = new TypeAdapterRegistry();

    static {
        // The innermost ProtoFieldImpl(1) is annotated, and then each level applies withIndex with
        // 2, 3, 4, 5, 6 and finally 7, annotating again in between; finish receives the outermost,
        // annotated result.
        Descriptors.finish(Descriptors.withAnnotation(ProtoField.class,
                Descriptors.withIndex(Descriptors.withAnnotation(ProtoField.class,
                Descriptors.withIndex(Descriptors.withAnnotation(ProtoField.class,
                Descriptors.withIndex(Descriptors.withAnnotation(ProtoField.class,
                Descriptors.withIndex(Descriptors.withAnnotation(ProtoField.class,
                Descriptors.withIndex(Descriptors.withAnnotation(ProtoField.class,
                Descriptors.withIndex(Descriptors.withAnnotation(ProtoField.class, new ProtoFieldImpl(1)), 2)), 3)), 4)), 5)), 6)), 7)));
    }

    @Override
    public final void accept(Object value, Object encoderContext) {
        if (value == null) {
            EncoderContext context = (EncoderContext) encoderContext;
            throw null;
        }
        throw new ClassCastException();
    }
}
