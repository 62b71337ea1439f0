/*
 * Shows the third dialog-style ad. The handler clears the body_dialog3 container, makes it
 * visible, and observes an ad request for the page's adName. The handler itself is passed to
 * NormalAdDialog3Observer, which can then reach bodyDialog3 through this instance.
 */
package com.landevia.cyybfapp.component

import ad.AdViewFactory
import android.view.View
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import configs.Constants
import org.json.JSONObject
import wendu.WVJBWebView

internal class ShowNormalAdDialog3Handler(
    internal val bodyDialog3: FrameLayout?,
    private val activity: AppCompatActivity
) : WVJBWebView.WVJBHandler<Any, Any> {
    override fun handler(data: Any, callback: WVJBWebView.WVJBResponseCallback<Any>) {
        kotlin.runCatching {
            // With the ad switch on, nothing is shown and the page gets "1".
            if (Constants.AD_SWITCH_STATE) {
                callback.onResult("1")
                return@runCatching
            }
            val json = data.toString()
            val jsonObj = JSONObject(json)
            // read but not used; a malformed value still fails the call
            val call =
                if (jsonObj.has("callBack")) jsonObj.getString("callBack") else ""
            val transId =
                if (jsonObj.has("transId")) jsonObj.getInt(
                    "transId"
                ) else 0
            // The name is stored in WVJBWebViewHelper before the request, and that stored value is
            // what requestAd reads; a missing adName becomes "".
            WVJBWebViewHelper.dialogAdName3 = if (jsonObj.has("adName")) jsonObj.getString(
                "adName"
            ) else ""
            // Old views are removed first, so a dialog from an earlier call is not left under the
            // new one.
            bodyDialog3?.removeAllViews()
            bodyDialog3?.visibility = View.VISIBLE
            AdViewFactory.requestAd(WVJBWebViewHelper.dialogAdName3).observe(
                activity,
                NormalAdDialog3Observer(this)
            )
            // The page gets "1" as soon as the request is made, not when the ad appears.
            callback.onResult("1")
        }.onFailure {
            callback.onResult("0")
        }
    }
}
