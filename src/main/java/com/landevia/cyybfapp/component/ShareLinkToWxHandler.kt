/*
 * Shares a link card to WeChat and answers whether the WeChat API accepted the request: "1" if
 * accepted, "0" if refused or if parsing fails.
 */
package com.landevia.cyybfapp.component

import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject
import org.json.JSONObject
import wendu.WVJBWebView

/** Shares the page's link to a WeChat chat (scene 0) or the moments (scene 1). */
internal object ShareLinkToWxHandler : WVJBWebView.WVJBHandler<Any, Any> {
    override fun handler(data: Any, callback: WVJBWebView.WVJBResponseCallback<Any>) {
        kotlin.runCatching {
            val jsonObj = JSONObject(data.toString())
            // "url" is required and its absence fails the call; a missing title or description
            // becomes an empty string.
            val msg = WXMediaMessage(WXWebpageObject(jsonObj.getString("url"))).apply {
                title = jsonObj.optString("title")
                description = jsonObj.optString("description")
            }
            val req = SendMessageToWX.Req().apply {
                transaction = "webpage" + System.currentTimeMillis()
                message = msg
                // Without "scene", the default is WXSceneSession, which sends to a chat.
                scene = jsonObj.optInt("scene", SendMessageToWX.Req.WXSceneSession)
            }
            callback.onResult(if (wxApi.sendReq(req)) "1" else "0")
        }.onFailure {
            it.printStackTrace()
            callback.onResult("0")
        }
    }
}
