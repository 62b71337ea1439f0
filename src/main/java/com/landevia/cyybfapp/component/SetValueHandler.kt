/*
 * Saves one string key/value pair from the page into the app's SharedPreferences, answering "1",
 * or "0" when either field is missing.
 */
package com.landevia.cyybfapp.component

import com.scholar.common.Kue
import configs.getSp
import org.json.JSONObject
import wendu.WVJBWebView

internal object SetValueHandler : WVJBWebView.WVJBHandler<Any, Any> {
    override fun handler(data: Any, callback: WVJBWebView.WVJBResponseCallback<Any>) {
        kotlin.runCatching {
            val json = data.toString()
            val jsonObj = JSONObject(json)
            // apply() writes to disk in the background, so "1" is sent before the value is
            // persisted.
            Kue.kue.getSp().edit().apply {
                putString(jsonObj.getString("key"), jsonObj.getString("value"))
                apply()
            }
            callback.onResult("1")
        }.onFailure {
            it.printStackTrace()
            callback.onResult("0")
        }
    }
}
