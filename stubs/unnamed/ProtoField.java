package unnamed;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** Stand-in for firebase-encoders' @Protobuf: the field's protobuf tag. */
@Retention(RetentionPolicy.RUNTIME)
public @interface ProtoField {
    int tag();
}
