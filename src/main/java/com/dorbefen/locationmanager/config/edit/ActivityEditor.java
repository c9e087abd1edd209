/*
 * Stages new values for the activity settings on top of an ActivityState snapshot: each setter
 * hands its value to the inherited put under a key spelled like the state field and returns the
 * editor, so calls chain. The values reach a new ActivityState only when the inherited build()
 * runs, as Editor.build() does for each group editor it created.
 */
package com.dorbefen.locationmanager.config.edit;

import com.dorbefen.locationmanager.config.state.ActivityState;

/** Edits the "activity" group. */
public final class ActivityEditor extends AbstractGroupEditor<ActivityState> {

    public ActivityEditor(ActivityState base, boolean trackExplicitChanges) {
        // "activity" is the ConfigState field name, the same name Editor.group() maps to this
        // editor.
        super("activity", base, trackExplicitChanges);
    }

    public ActivityEditor setActivityRecognitionInterval(double value) {
        put("activityRecognitionInterval", value);
        return this;
    }

    public ActivityEditor setDisableMotionActivityUpdates(boolean value) {
        put("disableMotionActivityUpdates", value);
        return this;
    }

    public ActivityEditor setDisableStopDetection(boolean value) {
        put("disableStopDetection", value);
        return this;
    }

    public ActivityEditor setMinimumActivityRecognitionConfidence(int value) {
        put("minimumActivityRecognitionConfidence", value);
        return this;
    }

    public ActivityEditor setMotionTriggerDelay(int value) {
        put("motionTriggerDelay", value);
        return this;
    }

    public ActivityEditor setStopOnStationary(boolean value) {
        put("stopOnStationary", value);
        return this;
    }

    public ActivityEditor setTriggerActivities(String value) {
        put("triggerActivities", value);
        return this;
    }
}
