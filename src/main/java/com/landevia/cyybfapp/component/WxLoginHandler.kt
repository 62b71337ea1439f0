package com.landevia.cyybfapp.component

import com.tencent.mm.opensdk.modelmsg.SendAuth
import wendu.WVJBWebView

/** Asks WeChat to authorize; the answer comes back to WXEntryActivity with the state "login". */
internal object WxLoginHandler : WVJBWebView.WVJBHandler<Any, Any> {
    override fun handler(data: Any, callback: WVJBWebView.WVJBResponseCallback<Any>) {
        kotlin.runCatching {
            val req = SendAuth.Req().apply {
                scope = "snsapi_userinfo"
                state = "login"
            }
            callback.onResult(if (wxApi.sendReq(req)) "1" else "0")
        }.onFailure {
            it.printStackTrace()
            callback.onResult("0")
        }
    }
}
