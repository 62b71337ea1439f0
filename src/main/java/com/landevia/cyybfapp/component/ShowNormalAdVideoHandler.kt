package com.landevia.cyybfapp.component

import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import com.landevia.cyybfapp.R
import org.json.JSONObject
import wendu.WVJBWebView

/**
 * showNormalAdVideo: plays the rewarded video of adName over the page. The page's callBack gets
 * {"type":"2","transId":transId} when the video is skipped or closed, and the reward dialog follows.
 */
internal class ShowNormalAdVideoHandler(
    private val activity: AppCompatActivity,
    private val rootView: ViewGroup,
    private val webview: WVJBWebView
) : WVJBWebView.WVJBHandler<Any, Any> {
    override fun handler(data: Any, callback: WVJBWebView.WVJBResponseCallback<Any>) {
        kotlin.runCatching {
            val jsonObj = JSONObject(data.toString())
            if (jsonObj.has("rewardGold")) WVJBWebViewHelper.rewardGold = jsonObj.getInt("rewardGold")
            WVJBWebViewHelper.createVideoAd(
                jsonObj.optString("adName"), activity, webview, rootView,
                rootView.findViewById(R.id.body_dialog2), jsonObj.optString("callBack"), jsonObj.optInt("transId")
            )
            callback.onResult("1")
        }.onFailure {
            callback.onResult("0")
        }
    }
}
