package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

/** Stand-in for Play services' SafeParcelableSerializer (byte-array form of a Parcelable). */
public final class ParcelBytes {
    private ParcelBytes() {
    }

    public static <T> T fromBytes(Parcelable.Creator<T> creator, byte[] bytes) {
        Parcel parcel = Parcel.obtain();
        try {
            parcel.unmarshall(bytes, 0, bytes.length);
            parcel.setDataPosition(0);
            return creator.createFromParcel(parcel);
        } finally {
            parcel.recycle();
        }
    }

    public static byte[] toBytes(Parcelable value) {
        Parcel parcel = Parcel.obtain();
        try {
            value.writeToParcel(parcel, 0);
            return parcel.marshall();
        } finally {
            parcel.recycle();
        }
    }
}
