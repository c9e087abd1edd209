package unnamed;

import android.util.Size;

import java.util.Comparator;

/** Stand-in for CameraX's CompareSizesByArea: orders sizes by area, reversed on request. */
public final class SizeAreaComparator implements Comparator<Size> {
    private final boolean reverse;

    public SizeAreaComparator(boolean reverse) {
        this.reverse = reverse;
    }

    @Override
    public int compare(Size a, Size b) {
        int order = Long.compare((long) a.getWidth() * a.getHeight(), (long) b.getWidth() * b.getHeight());
        return reverse ? -order : order;
    }
}
