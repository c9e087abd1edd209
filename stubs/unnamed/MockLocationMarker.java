package unnamed;

import android.location.Location;

/** Stand-in for the AndroidX LocationCompat mock-flag setter (API 31+). */
public final class MockLocationMarker {
    private MockLocationMarker() {
    }

    public static void markAsMock(Location location) {
        location.setMock(true);
    }
}
