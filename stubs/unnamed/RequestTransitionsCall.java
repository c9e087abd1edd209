package unnamed;

import android.app.PendingIntent;

/** Stand-in for the body of Play services' requestActivityTransitionUpdates call: registers the transitions for the PendingIntent. */
public final class RequestTransitionsCall implements ApiCallBuilder.Action {
    public final TransitionRequest request;
    public final int code;
    public final PendingIntent pendingIntent;

    public RequestTransitionsCall(TransitionRequest request, int code, PendingIntent pendingIntent) {
        this.request = request;
        this.code = code;
        this.pendingIntent = pendingIntent;
    }

    @Override
    public void run(MotionRecognition client) {
        MotionRecognition.registrations.put(pendingIntent, request);
    }
}
