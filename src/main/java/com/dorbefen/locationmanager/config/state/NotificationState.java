/*
 * Holds the immutable foreground-notification settings nested under app. The no-argument
 * constructor delegates its defaults to the full constructor, whose parameters follow the field
 * order.
 */
package com.dorbefen.locationmanager.config.state;

import android.app.NotificationManager;

import androidx.core.app.NotificationCompat;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/** The nested "app.notification" group. Constructor parameters follow the field names in alphabetical order. */
public final class NotificationState {
    public final List<String> actions;
    public final boolean allowTap;
    public final String channelDescription;
    public final String channelId;
    public final String channelName;
    public final String color;
    public final int importance;
    public final String largeIcon;
    public final String layout;
    public final int priority;
    public final String smallIcon;
    public final boolean sticky;
    public final Map<String, String> strings;
    public final String tapActivity;
    public final String text;
    public final String title;

    public NotificationState() {
        // Defaults are no actions, tap allowed, an empty string for every text field, importance
        // and priority from the platform's default constants, sticky off and an empty immutable
        // strings map.
        this(Collections.emptyList(), true, "", "", "", "", NotificationManager.IMPORTANCE_DEFAULT, "", "", NotificationCompat.PRIORITY_DEFAULT, "", false, Collections.emptyMap(), "", "", "");
    }

    /**
     * Sixteen parameters, most of them Strings, are assigned by position, so a caller who passes
     * title and text in the wrong order still compiles. By the defaults, importance takes
     * NotificationManager constants and priority takes NotificationCompat constants.
     */
    public NotificationState(List<String> actions, boolean allowTap, String channelDescription, String channelId, String channelName, String color, int importance, String largeIcon, String layout, int priority, String smallIcon, boolean sticky, Map<String, String> strings, String tapActivity, String text, String title) {
        this.actions = actions;
        this.allowTap = allowTap;
        this.channelDescription = channelDescription;
        this.channelId = channelId;
        this.channelName = channelName;
        this.color = color;
        this.importance = importance;
        this.largeIcon = largeIcon;
        this.layout = layout;
        this.priority = priority;
        this.smallIcon = smallIcon;
        this.sticky = sticky;
        this.strings = strings;
        this.tapActivity = tapActivity;
        this.text = text;
        this.title = title;
    }
}
