/*
 * Takes a screenshot of the WebView by drawing it onto a new bitmap. It wraps that bitmap in a
 * WeChat image message and sends it through MainActivity's WeChat API, to the scene the page
 * picks. Any failure answers the page with "0".
 */
package com.landevia.cyybfapp.component

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.appcompat.app.AppCompatActivity
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXImageObject
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage
import org.json.JSONObject
import wendu.WVJBWebView

/** Shares the page, drawn to a bitmap, as an image to a WeChat chat (scene 0) or the moments (scene 1). */
internal class ShareBitmapToWxHandler(
    private val activity: AppCompatActivity,
    private val webview: WVJBWebView
) : WVJBWebView.WVJBHandler<Any, Any> {
    override fun handler(data: Any, callback: WVJBWebView.WVJBResponseCallback<Any>) {
        kotlin.runCatching {
            val jsonObj = JSONObject(data.toString())
            // The bitmap matches the WebView's current size, so a WebView that has not been laid
            // out yet (width or height 0) makes createBitmap throw and the call answers "0".
            val bitmap = Bitmap.createBitmap(webview.width, webview.height, Bitmap.Config.ARGB_8888)
            webview.draw(Canvas(bitmap))
            val req = SendMessageToWX.Req().apply {
                // The timestamp suffix keeps each request's transaction distinct, for example
                // "img1700000000000".
                transaction = "img" + System.currentTimeMillis()
                message = WXMediaMessage(WXImageObject(bitmap))
                scene = jsonObj.optInt("scene", SendMessageToWX.Req.WXSceneSession)
            }
            bitmap.recycle()
            // The activity must be a MainActivity; any other activity fails the cast and the page
            // gets "0".
            callback.onResult(if ((activity as MainActivity).iwxAPI.sendReq(req)) "1" else "0")
        }.onFailure {
            it.printStackTrace()
            callback.onResult("0")
        }
    }
}
