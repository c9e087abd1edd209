package unnamed;

/** Stand-in for CameraX's camera-matching provider decorator; answers as the inner provider. */
public final class MatchedProfilesProvider implements ProfilesProvider {
    public final ProfilesProvider inner;
    public final InternalCameraInfo cameraInfo;
    public final EncoderInfoFinder finder;

    public MatchedProfilesProvider(ProfilesProvider inner, InternalCameraInfo cameraInfo, EncoderInfoFinder finder) {
        this.inner = inner;
        this.cameraInfo = cameraInfo;
        this.finder = finder;
    }

    @Override
    public EncoderProfileSet getProfiles(int profileId) {
        return inner.getProfiles(profileId);
    }
}
