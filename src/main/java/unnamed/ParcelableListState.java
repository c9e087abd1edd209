/*
 * Parcels a list of strings and a typed list of back stack record states. The constructor reads
 * names first and then fragments, the same order in which writeToParcel writes them. Both methods
 * must change together, or reading a parcel will pick up the wrong values.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public final class ParcelableListState implements Parcelable {
    public static final Parcelable.Creator<ParcelableListState> CREATOR = new IndexedCreator(4);
    public final ArrayList fragments;
    public final ArrayList names;

    public ParcelableListState(Parcel parcel) {
        this.names = parcel.createStringArrayList();
        this.fragments = parcel.createTypedArrayList(androidx.fragment.app.BackStackRecordStateAccess.CREATOR);
    }

    @Override // android.os.Parcelable
    public final int describeContents() {
        return 0;
    }

    @Override // android.os.Parcelable
    public final void writeToParcel(Parcel parcel, int i) {
        parcel.writeStringList(this.names);
        parcel.writeTypedList(this.fragments);
    }
}
