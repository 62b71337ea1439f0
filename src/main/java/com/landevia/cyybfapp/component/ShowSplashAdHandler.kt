/*
 * Shows a splash ad in the given container through WVJBWebViewHelper when the page passes a
 * non-empty adName.
 */
package com.landevia.cyybfapp.component

import android.text.TextUtils
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import org.json.JSONObject
import wendu.WVJBWebView

internal class ShowSplashAdHandler(
    private val activity: AppCompatActivity,
    private val splashAd: FrameLayout
) : WVJBWebView.WVJBHandler<Any, Any> {
    override fun handler(data: Any, callback: WVJBWebView.WVJBResponseCallback<Any>) {
        kotlin.runCatching {
            val json = data.toString()
            val jsonObj = JSONObject(json)
            val adName =
                if (jsonObj.has("adName")) jsonObj.getString("adName") else ""
            // A missing or empty adName shows nothing, but the page still gets "1".
            if (!TextUtils.isEmpty(adName))
                WVJBWebViewHelper.createSplashAd(activity, splashAd, adName)
            callback.onResult("1")
        }.onFailure {
            callback.onResult("0")
        }
    }
}
