package unnamed;

import java.util.Set;

/** Stand-in for CameraX's capabilities-by-quality result: provider, source (1 or 2), dynamic ranges. */
public final class ProfilesCapabilities {
    public final ProfilesProvider provider;
    public final int source;
    public final Set dynamicRanges;

    public ProfilesCapabilities(ProfilesProvider provider, int source, Set dynamicRanges) {
        this.provider = provider;
        this.source = source;
        this.dynamicRanges = dynamicRanges;
    }
}
