package unnamed;

/** Stand-in for CameraX's quality-exploring provider decorator; answers as the inner provider. */
public final class ExploredProfilesProvider implements ProfilesProvider {
    public final ProfilesProvider inner;
    public final EncoderInfoFinder finder;
    public final InternalCameraInfo cameraInfo;
    public final DeviceQuirks quirks;

    public ExploredProfilesProvider(ProfilesProvider inner, EncoderInfoFinder finder, InternalCameraInfo cameraInfo,
                                    DeviceQuirks quirks) {
        this.inner = inner;
        this.finder = finder;
        this.cameraInfo = cameraInfo;
        this.quirks = quirks;
    }

    @Override
    public EncoderProfileSet getProfiles(int profileId) {
        // Returns only the inner answer; CameraX's explorer can also synthesize profiles the inner
        // provider lacks.
        return inner.getProfiles(profileId);
    }
}
