package com.landevia.cyybfapp

import android.os.Looper
import android.provider.Settings
import com.android.sdk.report.BaseReportSDK
import com.landevia.cyybfapp.application.MyApplication
import com.landevia.cyybfapp.component.MainActivity
import configs.Constants
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLog
import server.AppServer
import wendu.WVJBWebView

/** The app under Robolectric with the server stand-in on localhost, and the page's side of the bridge. */
object TestApp {
    val server: AppServer by lazy { AppServer().start() }

    private var last: ActivityController<MainActivity>? = null

    /** A new MainActivity; the one an earlier test started is destroyed, so its observers stop. */
    fun startMain(): ActivityController<MainActivity> {
        last?.let { runCatching { it.pause().stop().destroy() } }
        idle()
        // earlier MainActivities' 20 s competitor timers may still send requests: pick requests by path
        BaseReportSDK.events.clear()
        server.received.clear()
        Constants.AD_SWITCH_STATE = false
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        last = controller
        idle()
        return controller
    }

    /** Runs the main thread until the server has had no new request for 300 ms (5 s at most). */
    fun idle() {
        var seen = -1
        var quiet = 0
        var rounds = 0
        while (quiet < 12 && rounds++ < 200) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(25)
            val now = server.received.size
            if (now == seen) quiet++ else quiet = 0.also { seen = now }
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    fun pageCalls(): List<String> = ShadowLog.getLogsForTag("WVJBWebView").map { it.msg }

    fun clearPageCalls() = ShadowLog.clear()

    private var callbackId = 0

    /** A page message through the bridge; the handler's answer as sent to the page, or null. */
    fun page(webview: WVJBWebView, handlerName: String, data: String): String? {
        val id = "cb${++callbackId}"
        val page = shadowOf(webview.view as android.webkit.WebView).getJavascriptInterface("WVJBInterface")
        (page as WVJBWebView.Page).call(handlerName, data, id)
        idle()
        val prefix = "window.WVJBBridge.onResult(\"$id\","
        return pageCalls().lastOrNull { it.contains(prefix) }?.substringAfter(prefix)?.removeSuffix(")")
    }
}

/** MyApplication with the base-URL setting pointed at the server stand-in before the app starts. */
class TestMyApplication : MyApplication() {
    override fun onCreate() {
        Settings.Secure.putString(contentResolver, Settings.Secure.ANDROID_ID, "robolectric-device")
        Constants.BASE_URL = TestApp.server.baseUrl
        super.onCreate()
    }
}
