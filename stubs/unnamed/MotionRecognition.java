package unnamed;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.google.android.gms.common.internal.safeparcel.SafeParcelableSerializer;
import com.google.android.gms.location.ActivityTransitionEvent;
import com.google.android.gms.location.ActivityTransitionResult;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for Play services' ActivityRecognitionClient and the service behind it: calls run against
 * a registry of PendingIntents; deliver() is the service's side, sending each registration the events
 * it asked for as result bytes under the real extra key.
 */
public final class MotionRecognition {
    public static final String EXTRA_RESULT = "com.google.android.location.internal.EXTRA_ACTIVITY_TRANSITION_RESULT";

    static final Map<PendingIntent, TransitionRequest> registrations = new ConcurrentHashMap<>();
    // The application (device) the registrations belong to; another one starts with none.
    private static Context registry;

    public final String attributionTag;

    private MotionRecognition(Context context) {
        forApp(context);
        this.attributionTag = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ? context.getAttributionTag() : null;
    }

    public static MotionRecognition getClient(Context context) {
        return new MotionRecognition(context);
    }

    public Task<Void> execute(int kind, ApiCallBuilder.ApiCall call) {
        try {
            // Runs the call on the calling thread and returns an already finished task; Play
            // services performs the call asynchronously through its service.
            call.action.run(this);
            return Tasks.forResult(null);
        } catch (Exception e) {
            return Tasks.forException(e);
        }
    }

    private static synchronized void forApp(Context context) {
        if (registry != context.getApplicationContext()) {
            registrations.clear();
            registry = context.getApplicationContext();
        }
    }

    public static void deliver(Context context, ActivityTransitionResult result) {
        forApp(context);
        for (Map.Entry<PendingIntent, TransitionRequest> entry : registrations.entrySet()) {
            List<ActivityTransitionEvent> wanted = new ArrayList<>();
            for (ActivityTransitionEvent event : result.getTransitionEvents()) {
                for (Transition t : entry.getValue().transitions) {
                    if (t.activityType == event.getActivityType() && t.transitionType == event.getTransitionType()) {
                        wanted.add(event);
                        break;
                    }
                }
            }
            if (wanted.isEmpty()) {
                continue;
            }
            Intent extras = new Intent().putExtra(EXTRA_RESULT, SafeParcelableSerializer.serializeToBytes(new ActivityTransitionResult(wanted)));
            try {
                entry.getKey().send(context, 0, extras);
            } catch (PendingIntent.CanceledException e) {
                registrations.remove(entry.getKey());
            }
        }
    }
}
