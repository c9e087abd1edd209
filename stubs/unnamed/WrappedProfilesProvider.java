package unnamed;

/**
 * Stand-in for CameraX's provider decorators that adjust profiles by encoder info or by device
 * quirks; answers as the inner provider. Exactly one of finder and quirks is set.
 */
public final class WrappedProfilesProvider implements ProfilesProvider {
    public final ProfilesProvider inner;
    public final EncoderInfoFinder finder;
    public final DeviceQuirks quirks;

    public WrappedProfilesProvider(ProfilesProvider inner, EncoderInfoFinder finder) {
        this.inner = inner;
        this.finder = finder;
        this.quirks = null;
    }

    public WrappedProfilesProvider(ProfilesProvider inner, DeviceQuirks quirks) {
        this.inner = inner;
        this.finder = null;
        this.quirks = quirks;
    }

    @Override
    public EncoderProfileSet getProfiles(int profileId) {
        return inner.getProfiles(profileId);
    }
}
