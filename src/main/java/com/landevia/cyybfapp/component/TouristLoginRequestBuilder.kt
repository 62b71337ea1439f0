package com.landevia.cyybfapp.component

import com.scholar.common.repository.http.okhttp.KueOkHttp
import com.scholar.common.repository.http.okhttp.mergeMap

import configs.Constants

import org.json.JSONObject

import wendu.WVJBWebView

/**
 * Points the request at the temporary login endpoint and hands the parsed JSON reply to the web
 * page callback; a reply that is not JSON with a code answers "0".
 */
internal class TouristLoginRequestBuilder(private val udi: String,
                                          private val qid: String,
                                          private val ydAppId: String,
                                          private val wvjbResponseCallback: WVJBWebView.WVJBResponseCallback<Any>) : (KueOkHttp.RequestWrapper) -> Unit {
    override fun invoke(request: KueOkHttp.RequestWrapper) {
        request.url = "/outer/uncheck/auth/login/temp"
        request.data = mapOf("udi" to udi)
        request.headers = request.headers.mergeMap(WVJBWebViewHelper.fillHeaders(udi, qid, ydAppId))
        request.then {
            try {
                val json = JSONObject(it.data)
                // Only a reply with code 0 gets udi, platform and version added; any other reply
                // reaches the callback unchanged.
                if (json.getInt("code") == 0) {
                    json.put("udi", udi)
                    json.put("platform", "android")
                    json.put("version", Constants.VERSION)
                }
                wvjbResponseCallback.onResult(json)
            } catch (e: kotlin.Exception) {
                wvjbResponseCallback.onResult("0")
            }
        }
    }
}
