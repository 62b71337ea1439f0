/*
 * closeNormalAdDialog2 destroys WVJBWebViewHelper.dialogAdView2, empties and hides bodyDialog2,
 * calls the page's callBack with transId and answers "1". The teardown runs before parsing and
 * again on failure, so the dialog is gone even for invalid data, which answers "0".
 */
package com.landevia.cyybfapp.component

import android.text.TextUtils
import android.view.View
import android.widget.FrameLayout
import org.json.JSONObject
import wendu.WVJBWebView

internal class CloseNormalAdDialog2Handler(
    private val bodyDialog2: FrameLayout?,
    private val webview: WVJBWebView
) : WVJBWebView.WVJBHandler<Any, Any> {
    override fun handler(data: Any, callback: WVJBWebView.WVJBResponseCallback<Any>) {
        kotlin.runCatching {
            WVJBWebViewHelper.dialogAdView2?.destroy()
            bodyDialog2?.removeAllViews()
            bodyDialog2?.visibility = View.GONE
            val json = data.toString()
            val jsonObj = JSONObject(json)
            val call =
                if (jsonObj.has("callBack")) jsonObj.getString("callBack") else ""
            // getInt throws on a transId that is not a number, and that path ends in the failure
            // branch.
            val transId =
                if (jsonObj.has("transId")) jsonObj.getInt("transId") else 0
            if (!TextUtils.isEmpty(call))
                webview.callHandler(call, transId)
            callback.onResult("1")
        }.onFailure {
            WVJBWebViewHelper.dialogAdView2?.destroy()
            bodyDialog2?.removeAllViews()
            bodyDialog2?.visibility = View.GONE
            callback.onResult("0")
        }
    }
}
