package unnamed;

import java.util.List;

/** Stand-in for CameraX's EncoderProfilesProxy: the encoder profiles of one quality. */
public class EncoderProfileSet {
    private final int defaultDurationSeconds;
    private final int recommendedFileFormat;
    private final List audioProfiles;
    private final List videoProfiles;

    /**
     * Keeps the lists as given, null included, whereas CameraX's EncoderProfilesProxy is an
     * interface whose AutoValue implementation rejects null lists.
     */
    public EncoderProfileSet(int defaultDurationSeconds, int recommendedFileFormat, List audioProfiles, List videoProfiles) {
        this.defaultDurationSeconds = defaultDurationSeconds;
        this.recommendedFileFormat = recommendedFileFormat;
        this.audioProfiles = audioProfiles;
        this.videoProfiles = videoProfiles;
    }

    public int getDefaultDurationSeconds() {
        return defaultDurationSeconds;
    }

    public int getRecommendedFileFormat() {
        return recommendedFileFormat;
    }

    public List getAudioProfiles() {
        return audioProfiles;
    }

    public List getVideoProfiles() {
        return videoProfiles;
    }

    @Override
    public String toString() {
        return "EncoderProfileSet{duration=" + defaultDurationSeconds + ", format=" + recommendedFileFormat
                + ", audio=" + audioProfiles + ", video=" + videoProfiles + "}";
    }
}
