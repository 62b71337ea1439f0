package com.landevia.cyybfapp.component

import android.content.Intent
import android.net.Uri
import android.os.Process
import androidx.appcompat.app.AppCompatActivity
import configs.H5
import org.json.JSONObject
import utils.download.browser.AdBrowserActivity
import wendu.WVJBWebView

/** {"url", "name"}: opens the url in the in-app browser page; closing it shows the page's panel "name". */
internal class GoWebViewPageHandler(private val activity: AppCompatActivity) : ActionHandler() {
    override fun action(data: String) = JSONObject(data).let {
        activity.startActivity(Intent(activity, AdBrowserActivity::class.java)
            .putExtra("url", it.getString("url")).putExtra("name", it.optString("name")))
    }
}

/** {"url"}: opens a game link (another app's game or its page) with whatever handles it. */
internal class GoGamePageHandler(private val activity: AppCompatActivity) : ActionHandler() {
    override fun action(data: String) =
        activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(JSONObject(data).getString("url"))))
}

/** Drops the page's cache and history and loads the game again. */
internal class RefreshAndClearHandler(
    private val activity: AppCompatActivity,
    private val webview: WVJBWebView
) : ActionHandler() {
    override fun action(data: String) = activity.runOnUiThread {
        webview.clearCache(true)
        webview.clearHistory()
        webview.loadUrl(H5.GAME_URL)
    }
}

internal class FinishActivityHandler(private val activity: AppCompatActivity) : ActionHandler() {
    override fun action(data: String) = activity.finish()
}

/** Closes every page of the app and ends its process. */
internal class ExitAppHandler(private val activity: AppCompatActivity) : ActionHandler() {
    override fun action(data: String) {
        activity.finishAffinity()
        Process.killProcess(Process.myPid())
    }
}

/** Sends the app to the background, as Home does. */
internal class BackAppHandler(private val activity: AppCompatActivity) : ActionHandler() {
    override fun action(data: String) {
        activity.moveTaskToBack(true)
    }
}
