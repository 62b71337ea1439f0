package com.landevia.cyybfapp.component

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.os.Build
import androidx.appcompat.app.AppCompatActivity
import com.scholar.common.Kue
import configs.getSp
import org.json.JSONObject
import wendu.WVJBWebView

/** The app's own home-screen widget, if the launcher knows one (needs API 26). */
private fun widgetOf(context: Context): ComponentName? =
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) null
    else AppWidgetManager.getInstance(context).getInstalledProvidersForPackage(context.packageName, null)
        .firstOrNull()?.provider

/**
 * {"widgetId", "h5Url"}: keeps them for the widget's starts (WIDGET_ID, WIDGET_H5URL) and asks the launcher to pin
 * the app's widget: "1" when asked, "0" when that is not supported.
 */
internal class ShowWidgetHandler(private val activity: AppCompatActivity) : WVJBWebView.WVJBHandler<Any, Any> {
    override fun handler(data: Any, callback: WVJBWebView.WVJBResponseCallback<Any>) {
        kotlin.runCatching {
            val json = JSONObject(data.toString())
            Kue.kue.getSp().edit().putString("WIDGET_ID", json.optString("widgetId"))
                .putString("WIDGET_H5URL", json.optString("h5Url")).apply()
            val manager = AppWidgetManager.getInstance(activity)
            val widget = widgetOf(activity)
            val asked = widget != null && manager.isRequestPinAppWidgetSupported &&
                manager.requestPinAppWidget(widget, null, null)
            callback.onResult(if (asked) "1" else "0")
        }.onFailure {
            callback.onResult("0")
        }
    }
}

/** "1" when the app's widget is on the home screen, else "0". */
internal object GetWidgetStatusHandler : WVJBWebView.WVJBHandler<Any, Any> {
    override fun handler(data: Any, callback: WVJBWebView.WVJBResponseCallback<Any>) {
        val widget = widgetOf(Kue.getContext())
        val added = widget != null && AppWidgetManager.getInstance(Kue.getContext()).getAppWidgetIds(widget).isNotEmpty()
        callback.onResult(if (added) "1" else "0")
    }
}
