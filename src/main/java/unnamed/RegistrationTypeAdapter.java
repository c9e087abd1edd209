package unnamed;

public final class RegistrationTypeAdapter implements ValueEncoder {
    public static final RegistrationTypeAdapter INSTANCE = new RegistrationTypeAdapter();

    static {
        Descriptors.finish(Descriptors.withAnnotation(ProtoField.class, new ProtoFieldImpl(1)));
    }

    @Override
    public final void accept(Object obj, Object obj2) {
        // Every path throws: null raises NullPointerException, anything else ClassCastException.
        if (obj == null) {
            EncoderContext context = (EncoderContext) obj2;
            throw null;
        }
        throw new ClassCastException();
    }
}
