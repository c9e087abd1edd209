package unnamed;

/** Stand-in for CameraX's VideoEncoderInfoImpl: holds the one encoder-info finder. */
public final class VideoEncoderInfoSource implements EncoderInfoFinder {
    public static final EncoderInfoFinder FINDER = new VideoEncoderInfoSource();

    private VideoEncoderInfoSource() {
    }
}
