/*
 * Checks that ParcelableListState reads a string list of names and then a parcel list of
 * back-stack records, and writes them back so that a second read gives the same names and record
 * count. writeRecord writes one record's fields by hand, in the order that fragment's
 * BackStackRecordState reads them.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import android.os.Parcel;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ParcelableListStateTest {

    /** Writes one back-stack record the way fragment 1.6.2's BackStackRecordState parcels itself. */
    private static void writeRecord(Parcel p, String name) {
        p.writeIntArray(new int[0]);
        p.writeStringList(new ArrayList<>());
        p.writeIntArray(new int[0]);
        p.writeIntArray(new int[0]);
        p.writeInt(0);
        p.writeString(name);
        p.writeInt(3);
        p.writeInt(0);
        TextUtils.writeToParcel(null, p, 0);
        p.writeInt(0);
        TextUtils.writeToParcel(null, p, 0);
        p.writeStringList(new ArrayList<>());
        p.writeStringList(new ArrayList<>());
        p.writeInt(1);
    }

    @Test
    public void parcelRoundTripKeepsNamesThenRecords() {
        Parcel in = Parcel.obtain();
        in.writeStringList(List.of("home", "details"));
        // The two ints before the record follow the shape Parcel.writeTypedList gives: a size of
        // 1, then 1 to mark a non-null entry.
        in.writeInt(1);
        in.writeInt(1);
        writeRecord(in, "open-details");
        // Rewinds the parcel so the reader starts at the names, not past the record.
        in.setDataPosition(0);

        ParcelableListState state = ParcelableListState.CREATOR.createFromParcel(in);

        assertEquals(List.of("home", "details"), state.names);
        assertEquals("BackStackRecordState", state.fragments.get(0).getClass().getSimpleName());

        Parcel out = Parcel.obtain();
        state.writeToParcel(out, 0);
        out.setDataPosition(0);
        ParcelableListState copy = ParcelableListState.CREATOR.createFromParcel(out);
        assertEquals(state.names, copy.names);
        assertEquals(1, copy.fragments.size());
        in.recycle();
        out.recycle();
    }
}
