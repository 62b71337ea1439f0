package com.landevia.cyybfapp.component

import androidx.appcompat.app.AppCompatActivity
import com.scholar.common.Kue
import configs.Constants
import configs.getSp
import org.json.JSONObject
import wendu.WVJBWebView

/** {"version"}: keeps the game's version in GLOBAL_SP (GAME_VERSION). */
internal object SetGameVersionHandler : ActionHandler() {
    override fun action(data: String) =
        Kue.kue.getSp().edit().putString("GAME_VERSION", JSONObject(data).getString("version")).apply()
}

/**
 * {"status"}: 1 when the game has loaded (Constants.GAME_ISLOADED). Once loaded, the panel a widget or
 * commercialization start saved (widgetUrl / syhUrl) is opened through the page's showPanel, once.
 */
internal class SetGameStatusHandler(
    private val webview: WVJBWebView,
    private val activity: AppCompatActivity
) : ActionHandler() {
    override fun action(data: String) {
        Constants.GAME_ISLOADED = JSONObject(data).getInt("status") == 1
        if (!Constants.GAME_ISLOADED) return
        activity.runOnUiThread {
            listOf(WVJBWebViewHelper.widgetUrl, WVJBWebViewHelper.syhUrl).firstOrNull { it.isNotEmpty() }?.let {
                webview.callHandler("showPanel", JSONObject().put("name", it))
            }
            WVJBWebViewHelper.widgetUrl = ""
            WVJBWebViewHelper.syhUrl = ""
        }
    }
}
