package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for Play services' ActivityTransitionResult: the reported events, oldest first. */
public final class TransitionResult implements Parcelable {
    public static final Parcelable.Creator<TransitionResult> CREATOR = new Parcelable.Creator<TransitionResult>() {
        @Override
        public TransitionResult createFromParcel(Parcel in) {
            int size = in.readInt();
            List<Transition> events = new ArrayList<>(size);
            for (int i = 0; i < size; i++) {
                events.add(new Transition(in.readInt(), in.readInt()));
            }
            return new TransitionResult(events);
        }

        @Override
        public TransitionResult[] newArray(int size) {
            return new TransitionResult[size];
        }
    };

    public final List<Transition> events;

    public TransitionResult(List<Transition> events) {
        this.events = events;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(events.size());
        for (Transition event : events) {
            out.writeInt(event.activityType);
            out.writeInt(event.transitionType);
        }
    }
}
