/*
 * Tests how AppEditor builds AppState from a base state: notification and rationale values given
 * as JSON or maps are merged over the base, and bad or missing values fall back to defaults.
 */
package com.dorbefen.locationmanager.config.edit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.dorbefen.locationmanager.config.state.AppState;
import com.dorbefen.locationmanager.config.state.NotificationState;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppEditorTest {

    @Test
    public void notificationGivenAsJsonKeepsTheOtherBaseValues() throws Exception {
        AppEditor baseEditor = new AppEditor(new AppState());
        baseEditor.notification().setText("base text");
        // The second editor starts from a state whose notification text is set, so the JSON below
        // must leave that text in place.
        AppEditor editor = new AppEditor(baseEditor.build());
        // Priority arrives as a long and sticky as the string "true"; the asserts show they become
        // int 1 and boolean true.
        editor.setNotification(new JSONObject().put("title", "T").put("priority", 1L).put("sticky", "true"));
        NotificationState n = editor.build().notification;
        assertEquals("T", n.title);
        assertEquals(1, n.priority);
        assertEquals(true, n.sticky);
        assertEquals("base text", n.text);
    }

    @Test
    public void invalidNotificationFieldsFallBackToDefaults() throws Exception {
        // An importance of "bad" is replaced by the default, while the valid title is still
        // applied.
        NotificationState n = new AppEditor(new AppState()).buildNotificationState(new JSONObject().put("importance", "bad").put("title", "T"));
        assertEquals(new NotificationState().importance, n.importance);
        assertEquals("T", n.title);
    }

    @Test
    public void notificationGivenAsStateOrNotAtAll() {
        NotificationState given = new NotificationState();
        // A NotificationState passed in directly is kept as the same object, and null gives a
        // default notification with an empty title.
        assertSame(given, new AppEditor(new AppState()).setNotification(given).build().notification);
        AppEditor none = new AppEditor(new AppState());
        none.setNotification((NotificationState) null);
        assertEquals("", none.build().notification.title);
    }

    @Test
    public void rationaleIsMergedOverTheBase() throws Exception {
        Map<String, String> baseRationale = new HashMap<>();
        baseRationale.put("title", "A");
        baseRationale.put("message", "B");
        AppState base = new AppEditor(new AppState()).setBackgroundPermissionRationale(baseRationale).build();

        // Only title is given, so message stays at the base's "B".
        AppState merged = new AppEditor(base).setBackgroundPermissionRationale(Collections.singletonMap("title", "C")).build();
        assertEquals("C", merged.backgroundPermissionRationale.get("title"));
        assertEquals("B", merged.backgroundPermissionRationale.get("message"));

        AppEditor fromJson = new AppEditor(base);
        // Through put with JSON, message is replaced and title kept; the numeric "n" is left out,
        // leaving two entries.
        fromJson.put("backgroundPermissionRationale", new JSONObject().put("message", "D").put("n", 5));
        AppState parsed = fromJson.build();
        assertEquals("A", parsed.backgroundPermissionRationale.get("title"));
        assertEquals("D", parsed.backgroundPermissionRationale.get("message"));
        assertEquals(2, parsed.backgroundPermissionRationale.size());
    }
}
