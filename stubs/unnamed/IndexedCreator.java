package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

/** Stand-in for the shrinker-merged Parcelable creator; id 4 is ParcelableListState's. */
public final class IndexedCreator implements Parcelable.Creator<ParcelableListState> {
    public final int id;

    public IndexedCreator(int id) {
        this.id = id;
    }

    @Override
    public ParcelableListState createFromParcel(Parcel parcel) {
        return new ParcelableListState(parcel);
    }

    @Override
    public ParcelableListState[] newArray(int size) {
        return new ParcelableListState[size];
    }
}
