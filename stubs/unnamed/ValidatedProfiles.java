package unnamed;

import java.util.List;

/** Stand-in for CameraX's validated profiles: a profile set with its default audio and video profile. */
public final class ValidatedProfiles extends EncoderProfileSet {
    public final AudioProfileInfo defaultAudioProfile;
    public final VideoProfileInfo defaultVideoProfile;

    public ValidatedProfiles(int defaultDurationSeconds, int recommendedFileFormat, List audioProfiles, List videoProfiles,
                             AudioProfileInfo defaultAudioProfile, VideoProfileInfo defaultVideoProfile) {
        super(defaultDurationSeconds, recommendedFileFormat, audioProfiles, videoProfiles);
        this.defaultAudioProfile = defaultAudioProfile;
        this.defaultVideoProfile = defaultVideoProfile;
    }
}
