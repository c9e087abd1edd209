/*
 * Holds the immutable activity-detection settings. The no-argument constructor supplies defaults
 * by delegating to the full constructor, whose parameters must match the field declarations by
 * position.
 */
package com.dorbefen.locationmanager.config.state;

/** The "activity" group. Constructor parameters follow the field names in alphabetical order. */
public final class ActivityState {
    public final double activityRecognitionInterval;
    public final boolean disableMotionActivityUpdates;
    public final boolean disableStopDetection;
    public final int minimumActivityRecognitionConfidence;
    public final int motionTriggerDelay;
    public final boolean stopOnStationary;
    /** Comma list of trigger activity names. */
    public final String triggerActivities;

    public ActivityState() {
        // Arguments map by position: interval 10000, both disable flags false, confidence 75,
        // delay 0, stopOnStationary false, then the trigger list. Swapping two arguments of the
        // same type here compiles but silently changes their meaning.
        this(10000d, false, false, 75, 0, false, "walking,on_foot,running,on_bicycle,in_vehicle");
    }

    public ActivityState(double activityRecognitionInterval, boolean disableMotionActivityUpdates, boolean disableStopDetection, int minimumActivityRecognitionConfidence, int motionTriggerDelay, boolean stopOnStationary, String triggerActivities) {
        this.activityRecognitionInterval = activityRecognitionInterval;
        this.disableMotionActivityUpdates = disableMotionActivityUpdates;
        this.disableStopDetection = disableStopDetection;
        this.minimumActivityRecognitionConfidence = minimumActivityRecognitionConfidence;
        this.motionTriggerDelay = motionTriggerDelay;
        this.stopOnStationary = stopOnStationary;
        this.triggerActivities = triggerActivities;
    }
}
