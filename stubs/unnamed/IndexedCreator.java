package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

/** Stand-in for a Parcelable creator picked by id; only id 4, ParcelableListState's, is written here. */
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
