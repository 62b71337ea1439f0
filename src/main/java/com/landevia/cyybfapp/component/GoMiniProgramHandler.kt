/*
 * Launches a WeChat mini program's release build from the page's "userName" and optional "path",
 * answering "1" or "0" from the result of sendReq.
 */
package com.landevia.cyybfapp.component

import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram
import org.json.JSONObject
import wendu.WVJBWebView

/** Opens the page's WeChat mini program (its original id and optional path). */
internal object GoMiniProgramHandler : WVJBWebView.WVJBHandler<Any, Any> {
    override fun handler(data: Any, callback: WVJBWebView.WVJBResponseCallback<Any>) {
        kotlin.runCatching {
            val jsonObj = JSONObject(data.toString())
            val req = WXLaunchMiniProgram.Req().apply {
                // A missing userName throws, so the handler answers "0". An absent path becomes an
                // empty string.
                userName = jsonObj.getString("userName")
                path = jsonObj.optString("path")
                miniprogramType = WXLaunchMiniProgram.Req.MINIPTOGRAM_TYPE_RELEASE
            }
            callback.onResult(if (wxApi.sendReq(req)) "1" else "0")
        }.onFailure {
            it.printStackTrace()
            callback.onResult("0")
        }
    }
}
