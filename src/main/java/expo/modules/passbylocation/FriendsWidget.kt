package expo.modules.passbylocation

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import com.example.passby.R
import unnamed.WidgetViews

// Home-screen widget listing the friends nearby that JS saved through updateWidget.
class FriendsWidget : AppWidgetProvider() {

  override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
    for (id in appWidgetIds) appWidgetManager.updateAppWidget(id, WidgetViews.build(context))
  }

  companion object {
    // The rows WidgetViews fills, one friend each.
    @JvmField
    val LAYOUT_IDS = intArrayOf(R.id.friend_1, R.id.friend_2, R.id.friend_3)
  }
}
