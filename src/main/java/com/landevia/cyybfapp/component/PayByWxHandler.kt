/*
 * Starts a WeChat payment for an order the page has already prepared. The handler copies the
 * signed order fields into a PayReq and hands it to the shared WeChat API, then answers the page
 * with "1" or "0". The wxApi getter reaches that API through the current BaseActivity, so it works
 * only while that activity is a MainActivity.
 */
package com.landevia.cyybfapp.component

import com.scholar.common.BaseActivity
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.openapi.IWXAPI
import org.json.JSONObject
import wendu.WVJBWebView

/** The app's WeChat API, registered by MainActivity. */
internal val wxApi: IWXAPI get() = (BaseActivity.activity as MainActivity).iwxAPI

/** Pays the page's order through WeChat; answers whether the request reached WeChat. */
internal object PayByWxHandler : WVJBWebView.WVJBHandler<Any, Any> {
    override fun handler(data: Any, callback: WVJBWebView.WVJBResponseCallback<Any>) {
        // A missing field throws from getString, and so does a current activity that is not a
        // MainActivity; either way the page gets "0" and nothing is sent.
        kotlin.runCatching {
            val jsonObj = JSONObject(data.toString())
            val req = PayReq().apply {
                appId = jsonObj.getString("appid")
                partnerId = jsonObj.getString("partnerid")
                prepayId = jsonObj.getString("prepayid")
                packageValue = jsonObj.getString("package")
                nonceStr = jsonObj.getString("noncestr")
                timeStamp = jsonObj.getString("timestamp")
                sign = jsonObj.getString("sign")
            }
            callback.onResult(if (wxApi.sendReq(req)) "1" else "0")
        }.onFailure {
            it.printStackTrace()
            callback.onResult("0")
        }
    }
}
