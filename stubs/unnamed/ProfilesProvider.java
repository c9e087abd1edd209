package unnamed;

/** Stand-in for CameraX's encoder-profiles provider. */
public interface ProfilesProvider {
    /** Answers no profile id. */
    ProfilesProvider EMPTY = profileId -> null;

    /** The profiles for a CamcorderProfile quality id, or null when there are none. */
    EncoderProfileSet getProfiles(int profileId);
}
