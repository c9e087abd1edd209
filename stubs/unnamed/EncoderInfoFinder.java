package unnamed;

/** Stand-in for CameraX's video encoder-info finder; no member is called here. */
public interface EncoderInfoFinder {
}
