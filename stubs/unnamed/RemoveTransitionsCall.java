package unnamed;

import android.app.PendingIntent;

/** Stand-in for the body of Play services' removeActivityTransitionUpdates call: drops the PendingIntent's registration. */
public final class RemoveTransitionsCall implements ApiCallBuilder.Action {
    public final PendingIntent pendingIntent;
    public final int code;

    public RemoveTransitionsCall(PendingIntent pendingIntent, int code) {
        this.pendingIntent = pendingIntent;
        this.code = code;
    }

    @Override
    public void run(MotionRecognition client) {
        MotionRecognition.registrations.remove(pendingIntent);
    }
}
