package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.media.CamcorderProfile;
import android.util.Size;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class QualityProfilesSupplierTest {

    /** A camera (the host side) answering fixed profiles per id and recording the ids asked. */
    static final class FakeCamera implements InternalCameraInfo {
        final Map<Integer, EncoderProfileSet> profiles = new HashMap<>();
        final List<Integer> askedIds = new ArrayList<>();
        final Set<DynamicRangeInfo> ranges = new HashSet<>();
        boolean codecSourceSupported = true;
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
            return codecSourceSupported;
        }

        @Override
        public Set<DynamicRangeInfo> getSupportedDynamicRanges() {
            return ranges;
        }
    }

    private static EncoderProfileSet profileAt(int w, int h) {
        return new EncoderProfileSet(30, 2, Collections.singletonList(new AudioProfileInfo()),
                Collections.singletonList(new VideoProfileInfo(new Size(w, h))));
    }

    private static FakeCamera cameraWithAllQualities() {
        FakeCamera camera = new FakeCamera();
        camera.profiles.put(CamcorderProfile.QUALITY_1080P, profileAt(1920, 1080));
        camera.profiles.put(CamcorderProfile.QUALITY_720P, profileAt(1280, 720));
        camera.profiles.put(CamcorderProfile.QUALITY_480P, profileAt(720, 480));
        return camera;
    }

    private static ProfilesCapabilities run(FakeCamera camera, int source) {
        return (ProfilesCapabilities) new QualityProfilesSupplier(camera, source, new DeviceQuirks()).invoke();
    }

    @Test
    public void source1WrapsTheCameraProviderExploredFinderMatched() {
        FakeCamera camera = cameraWithAllQualities();
        camera.ranges.add(new DynamicRangeInfo(1, 8));

        ProfilesCapabilities caps = run(camera, 1);

        assertEquals(1, caps.source);
        assertEquals(camera.ranges, caps.dynamicRanges);
        MatchedProfilesProvider matched = (MatchedProfilesProvider) caps.provider;
        WrappedProfilesProvider byFinder = (WrappedProfilesProvider) matched.inner;
        assertSame(VideoEncoderInfoSource.FINDER, byFinder.finder);
        ExploredProfilesProvider explored = (ExploredProfilesProvider) byFinder.inner;
        assertSame(camera.provider, explored.inner);
        // Each constant quality was looked up by its regular id, highest first.
        assertEquals(Arrays.asList(CamcorderProfile.QUALITY_1080P, CamcorderProfile.QUALITY_720P,
                CamcorderProfile.QUALITY_480P), camera.askedIds);
        assertEquals(new Size(1280, 720),
                ((VideoProfileInfo) caps.provider.getProfiles(CamcorderProfile.QUALITY_720P).getVideoProfiles().get(0)).getResolution());
    }

    @Test
    public void source2GivesTheCameraProviderAsIs() {
        FakeCamera camera = cameraWithAllQualities();

        ProfilesCapabilities caps = run(camera, 2);

        assertEquals(2, caps.source);
        assertSame(camera.provider, caps.provider);
        assertTrue(camera.askedIds.isEmpty());
    }

    @Test
    public void source2WithoutCodecSourceSupportGivesTheEmptyProvider() {
        FakeCamera camera = cameraWithAllQualities();
        camera.codecSourceSupported = false;

        ProfilesCapabilities caps = run(camera, 2);

        assertEquals(2, caps.source);
        assertSame(ProfilesProvider.EMPTY, caps.provider);
    }

    @Test
    public void otherSourcesAreNormalisedTo1() {
        for (int source : new int[] {0, -1, 3}) {
            FakeCamera camera = cameraWithAllQualities();

            ProfilesCapabilities caps = run(camera, source);

            assertEquals(1, caps.source);
            assertTrue(caps.provider instanceof MatchedProfilesProvider);
            assertEquals(CamcorderProfile.QUALITY_1080P, (int) camera.askedIds.get(0));
        }
    }

    @Test
    public void cameraWithoutProfilesGetsTheBackupProvider() {
        FakeCamera camera = new FakeCamera();

        ProfilesCapabilities caps = run(camera, 1);

        ExploredProfilesProvider explored = (ExploredProfilesProvider)
                ((WrappedProfilesProvider) ((MatchedProfilesProvider) caps.provider).inner).inner;
        BackupProfilesProvider backup = (BackupProfilesProvider) explored.inner;
        assertEquals(Arrays.asList(VideoQuality.FHD, VideoQuality.HD, VideoQuality.SD), backup.qualities);
        EncoderProfileSet fhd = caps.provider.getProfiles(CamcorderProfile.QUALITY_1080P);
        assertEquals(new Size(1920, 1080), ((VideoProfileInfo) fhd.getVideoProfiles().get(0)).getResolution());
        assertNull(caps.provider.getProfiles(CamcorderProfile.QUALITY_2160P));
    }

    @Test
    public void profilesWithoutVideoDoNotCountAndLeadToTheBackupProvider() {
        FakeCamera camera = new FakeCamera();
        EncoderProfileSet audioOnly = new EncoderProfileSet(30, 2,
                Collections.singletonList(new AudioProfileInfo()), Collections.emptyList());
        camera.profiles.put(CamcorderProfile.QUALITY_1080P, audioOnly);
        camera.profiles.put(CamcorderProfile.QUALITY_720P, audioOnly);
        camera.profiles.put(CamcorderProfile.QUALITY_480P, audioOnly);

        ProfilesCapabilities caps = run(camera, 1);

        ExploredProfilesProvider explored = (ExploredProfilesProvider)
                ((WrappedProfilesProvider) ((MatchedProfilesProvider) caps.provider).inner).inner;
        assertTrue(explored.inner instanceof BackupProfilesProvider);
    }

    @Test
    public void oneUsableQualityKeepsTheCameraProvider() {
        FakeCamera camera = new FakeCamera();
        camera.profiles.put(CamcorderProfile.QUALITY_480P, profileAt(720, 480));

        ProfilesCapabilities caps = run(camera, 1);

        ExploredProfilesProvider explored = (ExploredProfilesProvider)
                ((WrappedProfilesProvider) ((MatchedProfilesProvider) caps.provider).inner).inner;
        assertSame(camera.provider, explored.inner);
    }

    @Test
    public void hlg10RangeAddsOneQuirksLayer() {
        FakeCamera camera = cameraWithAllQualities();
        camera.ranges.add(new DynamicRangeInfo(1, 8));
        camera.ranges.add(new DynamicRangeInfo(3, 10));
        camera.ranges.add(new DynamicRangeInfo(4, 10));
        DeviceQuirks quirks = new DeviceQuirks();

        ProfilesCapabilities caps = (ProfilesCapabilities) new QualityProfilesSupplier(camera, 1, quirks).invoke();

        WrappedProfilesProvider byQuirks = (WrappedProfilesProvider) ((MatchedProfilesProvider) caps.provider).inner;
        assertSame(quirks, byQuirks.quirks);
        WrappedProfilesProvider byFinder = (WrappedProfilesProvider) byQuirks.inner;
        assertSame(VideoEncoderInfoSource.FINDER, byFinder.finder);
        assertTrue(byFinder.inner instanceof ExploredProfilesProvider);
    }

    @Test
    public void hlgWithout10BitOr10BitWithoutHlgAddsNoQuirksLayer() {
        FakeCamera camera = cameraWithAllQualities();
        camera.ranges.add(new DynamicRangeInfo(3, 8));
        camera.ranges.add(new DynamicRangeInfo(4, 10));

        ProfilesCapabilities caps = run(camera, 1);

        WrappedProfilesProvider wrapped = (WrappedProfilesProvider) ((MatchedProfilesProvider) caps.provider).inner;
        assertNull(wrapped.quirks);
        assertTrue(wrapped.inner instanceof ExploredProfilesProvider);
    }
}
