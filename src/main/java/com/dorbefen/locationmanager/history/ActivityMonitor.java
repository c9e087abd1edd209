package com.dorbefen.locationmanager.history;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.dorbefen.locationmanager.config.TSConfig;
import com.dorbefen.locationmanager.event.ActivityChangeEvent;
import com.dorbefen.locationmanager.event.EventManager;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.util.Util;
import com.google.android.gms.common.internal.safeparcel.SafeParcelableSerializer;
import com.google.android.gms.location.ActivityTransition;
import com.google.android.gms.location.ActivityTransitionEvent;
import com.google.android.gms.location.ActivityTransitionResult;
import com.google.android.gms.location.DetectedActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import unnamed.ApiCallBuilder;
import unnamed.MotionRecognition;
import unnamed.RemoveTransitionsCall;
import unnamed.RequestTransitionsCall;
import unnamed.Transition;
import unnamed.TransitionRequest;

/**
 * Holds the current motion activity reported by activity recognition, emits "activitychange"
 * and answers whether that activity may trigger a stationary departure.
 */
public final class ActivityMonitor {

    /** DetectedActivity type code of "unknown". */
    public static final int UNKNOWN = DetectedActivity.UNKNOWN;

    /** One activity-recognition result: DetectedActivity type code and confidence (0-100). */
    public static final class DetectedMotion {
        public final int type;
        public final int confidence;

        public DetectedMotion(int type, int confidence) {
            this.type = type;
            this.confidence = confidence;
        }
    }

    public static final AtomicReference<DetectedMotion> currentActivity =
            new AtomicReference<>(new DetectedMotion(UNKNOWN, 0));

    /** Broadcast that activity recognition sends its transition results with. */
    public static final String ACTION_TRANSITION = "com.dorbefen.locationmanager.ACTIVITY_TRANSITION";
    private static final int[] RECOGNIZED_TYPES = {DetectedActivity.IN_VEHICLE, DetectedActivity.ON_BICYCLE,
            DetectedActivity.ON_FOOT, DetectedActivity.STILL, DetectedActivity.WALKING, DetectedActivity.RUNNING};

    /** The context the receiver is registered on; null = not registered. */
    private static Context registeredContext;
    private static final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            byte[] bytes = intent.getByteArrayExtra(MotionRecognition.EXTRA_RESULT);
            if (bytes == null) return;
            List<ActivityTransitionEvent> events = SafeParcelableSerializer.deserializeFromBytes(bytes, ActivityTransitionResult.CREATOR).getTransitionEvents();
            if (events.isEmpty()) return;
            // Transitions carry no confidence: the latest ENTER is taken as certain.
            onActivityDetected(context, events.get(events.size() - 1).getActivityType(), 100);
        }
    };

    private ActivityMonitor() {
    }

    /**
     * Asks activity recognition for ENTER transitions of the recognized activities, unless
     * activity.disableMotionActivityUpdates.
     */
    public static synchronized void start(Context context) {
        Context app = context.getApplicationContext();
        if (TSConfig.getInstance(app).activity().disableMotionActivityUpdates) return;
        if (registeredContext != app) {
            IntentFilter filter = new IntentFilter(ACTION_TRANSITION);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                app.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                app.registerReceiver(receiver, filter);
            }
            registeredContext = app;
        }
        List<Transition> transitions = new ArrayList<>();
        for (int type : RECOGNIZED_TYPES) transitions.add(new Transition(type, ActivityTransition.ACTIVITY_TRANSITION_ENTER));
        execute(app, new RequestTransitionsCall(new TransitionRequest(null, null, transitions, null), 0, pendingIntent(app)));
    }

    /** Stops activity recognition; the current activity becomes unknown. */
    public static synchronized void stop(Context context) {
        Context app = context.getApplicationContext();
        execute(app, new RemoveTransitionsCall(pendingIntent(app), 0));
        if (registeredContext != null) {
            registeredContext.unregisterReceiver(receiver);
            registeredContext = null;
        }
        currentActivity.set(new DetectedMotion(UNKNOWN, 0));
    }

    private static PendingIntent pendingIntent(Context context) {
        Intent intent = new Intent(ACTION_TRANSITION).setPackage(context.getPackageName());
        return PendingIntent.getBroadcast(context, 0, intent, Util.getPendingIntentFlags(PendingIntent.FLAG_UPDATE_CURRENT));
    }

    private static void execute(Context context, ApiCallBuilder.Action action) {
        ApiCallBuilder call = ApiCallBuilder.create();
        call.action = action;
        MotionRecognition.getClient(context).execute(1, call.build())
                .addOnFailureListener(e -> TSLog.logger.warn(TSLog.warn("Activity recognition request failed: " + e)));
    }

    /**
     * Entry point of activity recognition. Results below activity.minimumActivityRecognitionConfidence
     * are ignored; a new activity type becomes current and is emitted as "activitychange".
     */
    public static void onActivityDetected(Context context, int type, int confidence) {
        if (confidence < TSConfig.getInstance(context).activity().minimumActivityRecognitionConfidence) return;
        DetectedMotion previous = currentActivity.getAndSet(new DetectedMotion(type, confidence));
        if (previous.type == type) return;
        String name = Util.getActivityName(type);
        TSLog.logger.info(TSLog.info("Motion activity: " + Util.getActivityName(previous.type) + " -> " + name + " (" + confidence + "%)"));
        EventManager.getInstance(context).emit("activitychange", new ActivityChangeEvent(name, confidence));
    }

    /**
     * True when a departure must be denied: activity.triggerActivities is set and the current,
     * known activity is not one of them.
     */
    public static boolean isTriggerActivityActive(Context context) {
        String triggers = TSConfig.getInstance(context).activity().triggerActivities;
        if (triggers == null || triggers.trim().isEmpty()) return false;
        int type = currentActivity.get().type;
        if (type == UNKNOWN) return false;
        String name = Util.getActivityName(type);
        for (String trigger : triggers.split(",")) {
            if (trigger.trim().equals(name)) return false;
        }
        return true;
    }

    /** Same check as {@link #isTriggerActivityActive(Context)}. */
    public static boolean isMotionActive(Context context) {
        return isTriggerActivityActive(context);
    }
}
