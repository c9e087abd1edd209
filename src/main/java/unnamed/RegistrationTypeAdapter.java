/*
 * Provides a singleton ValueEncoder whose static block builds a descriptor carrying a ProtoField
 * annotation made from ProtoFieldImpl(1).
 */
package unnamed;

public final class RegistrationTypeAdapter implements ValueEncoder {
    public static final RegistrationTypeAdapter INSTANCE = new RegistrationTypeAdapter();

    static {
        Descriptors.finish(Descriptors.withAnnotation(ProtoField.class, new ProtoFieldImpl(1)));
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
