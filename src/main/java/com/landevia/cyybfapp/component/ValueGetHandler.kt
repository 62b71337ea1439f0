/*
 * Reads a string stored under the page's key in the app's SharedPreferences and sends it back to
 * the page.
 */
package com.landevia.cyybfapp.component

import com.scholar.common.Kue
import configs.getSp
import org.json.JSONObject
import wendu.WVJBWebView

internal object ValueGetHandler : WVJBWebView.WVJBHandler<Any, Any> {
    override fun handler(data: Any, callback: WVJBWebView.WVJBResponseCallback<Any>) {
        kotlin.runCatching {
            val json = data.toString()
            val jsonObj = JSONObject(json)
            // An absent key answers "-1"; an unreadable request answers "0".
            val loginStatus = Kue.kue.getSp().getString(
                jsonObj.getString("key"),
                "-1"
            )
            callback.onResult(loginStatus)
        }.onFailure {
            it.printStackTrace()
            callback.onResult("0")
        }
    }
}
