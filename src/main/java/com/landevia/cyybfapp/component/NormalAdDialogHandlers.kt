/*
 * Dialog-ad handlers that share one popADView reference and the dialog state in WVJBWebViewHelper.
 * showNormalAdDialog places bodyDialog by align and margins, puts a new FrameLayout in it and
 * loads the ad there. closeNormalAdDialog and the ad's close and no-ad events tear it down through
 * closeDialogAd. alignRule turns the page's align word into a RelativeLayout rule.
 */
package com.landevia.cyybfapp.component

import ad.AdPoolFactory
import ad.AdViewFactory
import ad.repository.AdInfo
import android.text.TextUtils
import android.view.View
import android.widget.FrameLayout
import android.widget.RelativeLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer
import com.scholar.common.component.AroundMoveFrameLayout
import com.scholar.common.util.ScreenUtils
import configs.Constants
import kotlin.jvm.internal.Ref
import org.json.JSONObject
import wendu.WVJBWebView

/** The RelativeLayout rule for the page's align value: "top", "bottom", "center", else the default. */
internal fun alignRule(align: String, default: Int) = when (align) {
    "top" -> RelativeLayout.ALIGN_PARENT_TOP
    "bottom" -> RelativeLayout.ALIGN_PARENT_BOTTOM
    "center" -> RelativeLayout.CENTER_IN_PARENT
    else -> default
}

/**
 * showNormalAdDialog: the dialog ad of adName in body_dialog, placed by align and the margins (dp),
 * in a fresh popADView shared with closeNormalAdDialog.
 */
internal class ShowNormalAdDialogHandler(
    private val bodyDialog: AroundMoveFrameLayout?,
    private val popADView: Ref.ObjectRef<FrameLayout>,
    private val activity: AppCompatActivity
) : WVJBWebView.WVJBHandler<Any, Any> {
    override fun handler(data: Any, callback: WVJBWebView.WVJBResponseCallback<Any>) {
        kotlin.runCatching {
            // With the ad switch on, the handler answers "1" without showing anything.
            if (Constants.AD_SWITCH_STATE) {
                callback.onResult("1")
                return@runCatching
            }
            val jsonObj = JSONObject(data.toString())
            // Each margin comes in dp and goes through ScreenUtils.dp2px to pixels. An absent key
            // gives optInt's 0, which means no margin.
            fun dp(key: String) = ScreenUtils.dp2px(jsonObj.optInt(key).toFloat()).toInt()
            WVJBWebViewHelper.apply {
                dialogAdName = jsonObj.optString("adName")
                dialogMarginLeft = dp("marginLeft")
                dialogMarginTop = dp("marginTop")
                dialogMarginRight = dp("marginRight")
                dialogMarginBottom = dp("marginBottom")
                // An unknown or absent align centres the dialog.
                dialogNowAlign = alignRule(jsonObj.optString("align"), RelativeLayout.CENTER_IN_PARENT)
                (bodyDialog?.layoutParams as? RelativeLayout.LayoutParams)?.let {
                    // The previous rule is removed first. Otherwise, for example, ALIGN_PARENT_TOP
                    // would stay next to a new CENTER_IN_PARENT.
                    it.removeRule(dialogLastAlign)
                    it.addRule(dialogNowAlign)
                    it.setMargins(dialogMarginLeft, dialogMarginTop, dialogMarginRight, dialogMarginBottom)
                    bodyDialog.layoutParams = it
                }
                dialogLastAlign = dialogNowAlign
            }
            bodyDialog?.removeAllViews()
            // Each show creates a new container and stores it in the shared Ref, so
            // closeNormalAdDialog empties this same instance.
            popADView.element = FrameLayout(activity)
            bodyDialog?.addView(popADView.element)
            bodyDialog?.visibility = View.VISIBLE
            AdViewFactory.requestAd(WVJBWebViewHelper.dialogAdName).observe(activity, Observer<AdInfo> {
                if (it?.success == true) {
                    WVJBWebViewHelper.dialogAdView = AdPoolFactory.loadAd(it, popADView.element)
                    WVJBWebViewHelper.dialogAdView?.onAdClose { closeDialogAd(popADView, bodyDialog) }
                    WVJBWebViewHelper.dialogAdView?.onNoAD { closeDialogAd(popADView, bodyDialog) }
                }
            })
            // The answer goes out once the request has started, before the ad's result is known.
            callback.onResult("1")
        }.onFailure {
            callback.onResult("0")
        }
    }
}

/**
 * Destroys the helper's dialog ad view, empties both the inner popADView and bodyDialog, and hides
 * bodyDialog.
 */
internal fun closeDialogAd(popADView: Ref.ObjectRef<FrameLayout>, bodyDialog: FrameLayout?) {
    WVJBWebViewHelper.dialogAdView?.destroy()
    popADView.element?.removeAllViews()
    bodyDialog?.removeAllViews()
    bodyDialog?.visibility = View.GONE
}

/** closeNormalAdDialog: removes the dialog ad and calls the page's callBack with transId. */
internal class CloseNormalAdDialogHandler(
    private val popADView: Ref.ObjectRef<FrameLayout>,
    private val bodyDialog: AroundMoveFrameLayout?,
    private val webview: WVJBWebView
) : WVJBWebView.WVJBHandler<Any, Any> {
    override fun handler(data: Any, callback: WVJBWebView.WVJBResponseCallback<Any>) {
        kotlin.runCatching {
            // The dialog is closed before the JSON is parsed, so even data that is not valid JSON
            // removes it.
            closeDialogAd(popADView, bodyDialog)
            val jsonObj = JSONObject(data.toString())
            val call = jsonObj.optString("callBack")
            if (!TextUtils.isEmpty(call))
                webview.callHandler(call, jsonObj.optInt("transId"))
            callback.onResult("1")
        }.onFailure {
            // On failure the dialog is closed again and "0" is answered.
            closeDialogAd(popADView, bodyDialog)
            callback.onResult("0")
        }
    }
}
