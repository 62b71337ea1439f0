package com.landevia.cyybfapp

import android.os.Looper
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
        Constants.AD_SWITCH_STATE = false
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        last = controller
        idle()
        return controller
    }

    /** Lets pending HTTP answers arrive and runs what they post to the main thread. */
    fun idle() {
        repeat(8) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(40)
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
        Constants.BASE_URL = TestApp.server.baseUrl
        super.onCreate()
    }
}
