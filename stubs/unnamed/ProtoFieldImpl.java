package unnamed;

import java.lang.annotation.Annotation;

/** Stand-in for firebase-encoders' AtProtobuf: a ProtoField instance built at run time. */
public final class ProtoFieldImpl implements ProtoField {
    private final int tag;

    public ProtoFieldImpl(int tag) {
        this.tag = tag;
    }

    @Override
    public int tag() {
        return tag;
    }

    @Override
    public Class<? extends Annotation> annotationType() {
        return ProtoField.class;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ProtoField && ((ProtoField) o).tag() == tag;
    }

    /** As java.lang.annotation.Annotation specifies for one int member named "tag". */
    @Override
    public int hashCode() {
        return (127 * "tag".hashCode()) ^ tag;
    }

    @Override
    public String toString() {
        return "@unnamed.ProtoField(tag=" + tag + ")";
    }
}
