package androidx.fragment.app;

import android.os.Parcelable;

/** Stand-in giving other packages fragment's BackStackRecordState creator (the class itself is package-private). */
public final class BackStackRecordStateAccess {
    public static final Parcelable.Creator<?> CREATOR = BackStackRecordState.CREATOR;

    private BackStackRecordStateAccess() {
    }
}
