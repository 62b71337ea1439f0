/*
 * Sends a WeChat authorization request whose state tells the answer's receiver whether it was for
 * binding or login. The result of sendReq is returned to the page as "1" or "0".
 */
package com.landevia.cyybfapp.component

import com.tencent.mm.opensdk.modelmsg.SendAuth
import wendu.WVJBWebView

/** Asks WeChat to authorize; the answer comes back to WXEntryActivity with [state]. */
internal open class WxAuthHandler(private val state: String) : WVJBWebView.WVJBHandler<Any, Any> {
    override fun handler(data: Any, callback: WVJBWebView.WVJBResponseCallback<Any>) {
        kotlin.runCatching {
            val req = SendAuth.Req().apply {
                // snsapi_userinfo asks for the user's profile, not only the openid.
                scope = "snsapi_userinfo"
                // The qualified this picks the handler's own state, not the request's field of the
                // same name.
                state = this@WxAuthHandler.state
            }
            callback.onResult(if (wxApi.sendReq(req)) "1" else "0")
        }.onFailure {
            it.printStackTrace()
            callback.onResult("0")
        }
    }
}

/**
 * Uses state "bind", which WXEntryActivity matches to send the code to the bind endpoint.
 */
internal object BindWxHandler : WxAuthHandler("bind")

/**
 * Uses state "login"; WXEntryActivity treats any state other than "bind" as login.
 */
internal object WxLoginHandler : WxAuthHandler("login")
