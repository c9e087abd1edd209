package unnamed;

import android.os.IInterface;
import android.os.Parcel;

/** Stand-in for the Play-services parcel codec helper. */
public final class ParcelHelper {
    private ParcelHelper() {
    }

    public static void writeBinder(Parcel parcel, IInterface iface) {
        parcel.writeStrongBinder(iface == null ? null : iface.asBinder());
    }
}
