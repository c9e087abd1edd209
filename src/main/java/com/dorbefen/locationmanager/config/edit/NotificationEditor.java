/*
 * Stages changes to the notification settings nested in the app group, over a NotificationState
 * snapshot. Every field has a setter that hands its value to put under the field name and returns
 * nothing. It also has a getter that asks getOverride for the same key, with the base value as the
 * fallback. The group name has the "group.key" form that FieldIndex gives nested groups.
 */
package com.dorbefen.locationmanager.config.edit;

import com.dorbefen.locationmanager.config.state.NotificationState;

import java.util.List;
import java.util.Map;

/** Edits the nested "app.notification" group; getters return the staged value, else the base value. */
public final class NotificationEditor extends AbstractGroupEditor<NotificationState> {

    public NotificationEditor(NotificationState base, boolean trackExplicitChanges) {
        super("app.notification", base, trackExplicitChanges);
    }

    public String getTitle() {
        return getOverride("title", base.title);
    }

    public void setTitle(String value) {
        put("title", value);
    }

    public String getText() {
        return getOverride("text", base.text);
    }

    public void setText(String value) {
        put("text", value);
    }

    public String getColor() {
        return getOverride("color", base.color);
    }

    public void setColor(String value) {
        put("color", value);
    }

    public String getSmallIcon() {
        return getOverride("smallIcon", base.smallIcon);
    }

    public void setSmallIcon(String value) {
        put("smallIcon", value);
    }

    public String getLargeIcon() {
        return getOverride("largeIcon", base.largeIcon);
    }

    public void setLargeIcon(String value) {
        put("largeIcon", value);
    }

    public int getPriority() {
        // priority and importance are separate int keys, so staging one leaves the other getter on
        // its own staged or base value.
        return getOverride("priority", base.priority);
    }

    public void setPriority(int value) {
        put("priority", value);
    }

    public int getImportance() {
        return getOverride("importance", base.importance);
    }

    public void setImportance(int value) {
        put("importance", value);
    }

    public String getChannelName() {
        return getOverride("channelName", base.channelName);
    }

    public void setChannelName(String value) {
        put("channelName", value);
    }

    public String getChannelId() {
        return getOverride("channelId", base.channelId);
    }

    public void setChannelId(String value) {
        put("channelId", value);
    }

    public String getChannelDescription() {
        return getOverride("channelDescription", base.channelDescription);
    }

    public void setChannelDescription(String value) {
        put("channelDescription", value);
    }

    public boolean getAllowTap() {
        return getOverride("allowTap", base.allowTap);
    }

    public void setAllowTap(boolean value) {
        put("allowTap", value);
    }

    public String getLayout() {
        return getOverride("layout", base.layout);
    }

    public void setLayout(String value) {
        put("layout", value);
    }

    public boolean getSticky() {
        return getOverride("sticky", base.sticky);
    }

    public void setSticky(boolean value) {
        put("sticky", value);
    }

    /**
     * When a list field is filled by name, SpecIndex.coerce turns a JSONArray into a List<String>
     * with String.valueOf on each element, so [1,"a"] becomes ["1","a"]. This setter takes the
     * list directly.
     */
    public List<String> getActions() {
        return getOverride("actions", base.actions);
    }

    public void setActions(List<String> value) {
        put("actions", value);
    }

    public String getTapActivity() {
        return getOverride("tapActivity", base.tapActivity);
    }

    public void setTapActivity(String value) {
        put("tapActivity", value);
    }

    /**
     * When a map field is filled by name, SpecIndex.coerce converts a JSONObject through
     * Util.toMap. If that throws JSONException, the raw JSONObject is kept, and it then fails
     * validation because it is not a Map.
     */
    public Map<String, String> getStrings() {
        return getOverride("strings", base.strings);
    }

    public void setStrings(Map<String, String> value) {
        put("strings", value);
    }
}
