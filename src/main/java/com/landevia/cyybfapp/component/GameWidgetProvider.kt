/*
 * Home-screen widget whose tap opens MainActivity with the extra type "widget". onUpdate gives
 * every widget id the same layout and click intent.
 */
package com.landevia.cyybfapp.component

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.widget.RemoteViews
import com.landevia.cyybfapp.R

/** The home-screen widget that showWidget pins: a tap opens the game as a widget start (type "widget"). */
class GameWidgetProvider : AppWidgetProvider() {
    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        // The "type" extra marks this start as a widget start.
        val open = Intent(context, MainActivity::class.java).putExtra("type", "widget")
        val views = RemoteViews(context.packageName, R.layout.widget_game)
        views.setOnClickPendingIntent(R.id.widget_open, PendingIntent.getActivity(context, 0, open,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT))
        appWidgetManager.updateAppWidget(appWidgetIds, views)
    }
}
