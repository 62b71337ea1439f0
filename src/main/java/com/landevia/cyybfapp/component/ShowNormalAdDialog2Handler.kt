package com.landevia.cyybfapp.component

import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import com.landevia.cyybfapp.R
import configs.Constants
import org.json.JSONObject
import wendu.WVJBWebView

/**
 * showNormalAdDialog2: the reward dialog (rewardGold, with the dialog ad of adName) in
 * body_dialog2. Its double button, when videoAdName is given, closes it and plays that video;
 * the video's close calls the page's callBack and shows the dialog again with the reward added.
 */
internal class ShowNormalAdDialog2Handler(
    private val bodyDialog2: FrameLayout?,
    private val activity: AppCompatActivity,
    private val webview: WVJBWebView,
    private val root: ViewGroup
) : WVJBWebView.WVJBHandler<Any, Any> {
    override fun handler(data: Any, callback: WVJBWebView.WVJBResponseCallback<Any>) {
        kotlin.runCatching {
            if (Constants.AD_SWITCH_STATE) {
                callback.onResult("1")
                return@runCatching
            }
            val jsonObj = JSONObject(data.toString())
            WVJBWebViewHelper.dialogAdName2 = jsonObj.optString("adName")
            if (jsonObj.has("rewardGold")) WVJBWebViewHelper.rewardGold = jsonObj.getInt("rewardGold")
            val videoAdName = jsonObj.optString("videoAdName")
            WVJBWebViewHelper.createDialogAd(bodyDialog2, activity)
            bodyDialog2?.findViewById<ImageView>(R.id.iv_double)?.apply {
                visibility = if (videoAdName.isEmpty()) View.GONE else View.VISIBLE
                setOnClickListener {
                    DialogAdCloseListener(bodyDialog2).onClick(it)
                    WVJBWebViewHelper.createVideoAd(videoAdName, activity, webview, root, bodyDialog2,
                        jsonObj.optString("callBack"), jsonObj.optInt("transId"))
                }
            }
            callback.onResult("1")
        }.onFailure {
            callback.onResult("0")
        }
    }
}
