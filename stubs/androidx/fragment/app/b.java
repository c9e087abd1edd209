package androidx.fragment.app;

import android.os.Parcelable;

/** Stand-in for fragment's shrinker-renamed BackStackRecordState: hands on to the real creator. */
public final class b {
    public static final Parcelable.Creator<?> CREATOR = BackStackRecordState.CREATOR;

    private b() {
    }
}
