/*
 * Checks how QualityProfilesSupplier builds ProfilesCapabilities from a camera, a source number
 * and device quirks. FakeCamera answers fixed profiles per id and records each id asked, which
 * shows which qualities were checked and in what order. For source 1, and for source 0, which is
 * treated as 1, the provider is layered: a matched provider over a finder-wrapped one over an
 * explored one over the camera's own provider. If no quality is usable, the bottom layer is a
 * backup provider instead, and an HLG 10-bit range adds a quirks layer under the matched one.
 * Source 2 gives the camera's provider unwrapped, or the empty provider without codec source.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.media.CamcorderProfile;
import android.util.Size;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class QualityProfilesSupplierTest {

    /** The camera (a host): fixed profiles per id, recording the ids asked. */
    static final class FakeCamera implements InternalCameraInfo {
        final Map<Integer, EncoderProfileSet> profiles = new HashMap<>();
        final List<Integer> askedIds = new ArrayList<>();
        // By identity, so that a camera can report the same range twice.
        final Set<DynamicRangeInfo> ranges = Collections.newSetFromMap(new IdentityHashMap<>());
        /**
         * Only source 2 reads this flag; when it is false that source gets ProfilesProvider.EMPTY.
         */
        boolean codecSource = true;
        final ProfilesProvider provider = id -> {
            askedIds.add(id);
            return profiles.get(id);
        };

        @Override
        public ProfilesProvider getEncoderProfilesProvider() {
            return provider;
        }

        @Override
        public boolean isCodecSourceSupported() {
            return codecSource;
        }

        @Override
        public Set<DynamicRangeInfo> getSupportedDynamicRanges() {
            return ranges;
        }
    }

    private static FakeCamera camera() {
        FakeCamera camera = new FakeCamera();
        // Only 720p has a profile, with one 1280x720 video profile, and every other id answers
        // null.
        camera.profiles.put(CamcorderProfile.QUALITY_720P, new EncoderProfileSet(30, 2,
                Collections.emptyList(), List.of(new VideoProfileInfo(new Size(1280, 720)))));
        return camera;
    }

    private static ProfilesCapabilities run(FakeCamera camera, int source, DeviceQuirks quirks) {
        // invoke returns Object, so the result is cast before its fields are read.
        return (ProfilesCapabilities) new QualityProfilesSupplier(camera, source, quirks).invoke();
    }

    /** Unwraps matched -> finder layer and returns the explored layer's provider. */
    private static ProfilesProvider innermost(ProfilesCapabilities caps) {
        WrappedProfilesProvider byFinder = (WrappedProfilesProvider) ((MatchedProfilesProvider) caps.provider).inner;
        assertSame(VideoEncoderInfoSource.FINDER, byFinder.finder);
        return ((ExploredProfilesProvider) byFinder.inner).inner;
    }

    @Test
    public void source1ValidatesEachQualityAndWrapsTheCameraProvider() {
        FakeCamera camera = camera();
        // Neither is HLG 10-bit, so no quirks layer.
        camera.ranges.add(new DynamicRangeInfo(3, 8));
        camera.ranges.add(new DynamicRangeInfo(4, 10));

        ProfilesCapabilities caps = run(camera, 1, new DeviceQuirks());

        assertEquals(1, caps.source);
        // The camera's ranges are passed through as an equal set.
        assertEquals(camera.ranges, caps.dynamicRanges);
        assertSame(camera.provider, innermost(caps));
        // All three qualities are asked, highest first, even though only 720p answers.
        assertEquals(List.of(CamcorderProfile.QUALITY_1080P, CamcorderProfile.QUALITY_720P,
                CamcorderProfile.QUALITY_480P), camera.askedIds);
    }

    @Test
    public void source2GivesTheCameraProviderOrEmptyWithoutCodecSource() {
        FakeCamera camera = camera();
        assertSame(camera.provider, run(camera, 2, new DeviceQuirks()).provider);
        // Source 2 queries no profile ids at all.
        assertEquals(List.of(), camera.askedIds);

        camera.codecSource = false;
        ProfilesCapabilities caps = run(camera, 2, new DeviceQuirks());
        assertEquals(2, caps.source);
        assertSame(ProfilesProvider.EMPTY, caps.provider);
    }

    @Test
    public void otherSourcesAreTreatedAs1() {
        ProfilesCapabilities caps = run(camera(), 0, new DeviceQuirks());

        assertEquals(1, caps.source);
        assertEquals(MatchedProfilesProvider.class, caps.provider.getClass());
    }

    @Test
    public void cameraWithoutUsableProfilesGetsTheBackupProvider() {
        FakeCamera camera = new FakeCamera();
        // Audio only: not a validated profile; the other qualities have none.
        camera.profiles.put(CamcorderProfile.QUALITY_1080P, new EncoderProfileSet(30, 2,
                List.of(new AudioProfileInfo()), Collections.emptyList()));

        BackupProfilesProvider backup = (BackupProfilesProvider) innermost(run(camera, 1, new DeviceQuirks()));

        // With nothing usable, the backup provider covers FHD, HD and SD, in the same order as the
        // ids were asked.
        assertEquals(List.of(VideoQuality.FHD, VideoQuality.HD, VideoQuality.SD), backup.qualities);
    }

    @Test
    public void hlg10RangeAddsTheQuirksLayerOnce() {
        FakeCamera camera = camera();
        // Two equal HLG 10-bit ranges are kept apart by the identity set, and the single quirks
        // layer checked below shows that the duplicate adds nothing.
        camera.ranges.add(new DynamicRangeInfo(3, 10));
        camera.ranges.add(new DynamicRangeInfo(3, 10));
        DeviceQuirks quirks = new DeviceQuirks();

        ProfilesCapabilities caps = run(camera, 1, quirks);

        // The quirks layer sits directly under the matched provider, with the finder layer beneath
        // it.
        WrappedProfilesProvider byQuirks = (WrappedProfilesProvider) ((MatchedProfilesProvider) caps.provider).inner;
        assertSame(quirks, byQuirks.quirks);
        WrappedProfilesProvider byFinder = (WrappedProfilesProvider) byQuirks.inner;
        assertSame(VideoEncoderInfoSource.FINDER, byFinder.finder);
        assertSame(camera.provider, ((ExploredProfilesProvider) byFinder.inner).inner);
    }
}
