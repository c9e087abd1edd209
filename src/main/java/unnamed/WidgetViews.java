/*
 * Builds the friends widget's RemoteViews from the names JS stored, writing one name into each row
 * that FriendsWidget.LAYOUT_IDS lists.
 */
package unnamed;

import android.content.Context;
import android.widget.RemoteViews;

import com.example.passby.R;

import expo.modules.passbylocation.FriendsWidget;

import org.json.JSONArray;
import org.json.JSONException;

/** The friends widget's views: the saved friends (a JSON array of names, or one plain name), one per row. */
public final class WidgetViews {
    private WidgetViews() {
    }

    public static RemoteViews build(Context context) {
        String friends = context.getSharedPreferences("passby_widget", Context.MODE_PRIVATE).getString("friends", "");
        JSONArray names;
        try {
            names = new JSONArray(friends);
        } catch (JSONException e) {
            // A value that is not a JSON array, the empty default included, becomes a one-element
            // array, so a plain name lands in the first row.
            names = new JSONArray().put(friends);
        }
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.friends_widget);
        int[] rows = FriendsWidget.LAYOUT_IDS;
        for (int i = 0; i < rows.length; i++) {
            // Rows past the end of the list are set to an empty string, and names beyond the third
            // are not shown.
            views.setTextViewText(rows[i], names.optString(i, ""));
        }
        return views;
    }
}
