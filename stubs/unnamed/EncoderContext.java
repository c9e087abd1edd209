package unnamed;

/** Stand-in for firebase-encoders' ObjectEncoderContext marker. */
public interface EncoderContext {
}
