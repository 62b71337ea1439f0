/*
 * Page-callable banner handlers that share their state in WVJBWebViewHelper. showBannerAd stores
 * the slot name, rate and alignment there, moves amfBanner and loads the ad into flBanner.
 * closeBannerAd, a failed request and the ad's own close or no-ad events all go through
 * closeBanner. ErrorClickListener reads the bannerAdName and bannerRate that the last showBannerAd
 * stored, and GetAdRateHandler only reads the ad config.
 */
package com.landevia.cyybfapp.component

import ad.AdPoolFactory
import ad.AdViewFactory
import ad.repository.AdConfigManager
import ad.repository.AdInfo
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.RelativeLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.Observer
import com.scholar.common.component.AroundMoveFrameLayout
import configs.Constants
import kotlin.random.Random
import org.json.JSONObject
import wendu.WVJBWebView

/**
 * showBannerAd: the banner of adName in fl_banner, at the top or bottom (align) of the screen.
 * rate is the share (percent) of the banner's close clicks that open an interstitial.
 */
internal class ShowBannerAdHandler(
    private val bodyBanner: ConstraintLayout?,
    private val activity: AppCompatActivity,
    private val flBanner: FrameLayout?,
    private val amfBanner: AroundMoveFrameLayout
) : WVJBWebView.WVJBHandler<Any, Any> {
    override fun handler(data: Any, callback: WVJBWebView.WVJBResponseCallback<Any>) {
        kotlin.runCatching {
            // With the ad switch on, the handler answers "1" without showing anything, so the page
            // carries on as if the banner were shown.
            if (Constants.AD_SWITCH_STATE) {
                callback.onResult("1")
                return@runCatching
            }
            val jsonObj = JSONObject(data.toString())
            WVJBWebViewHelper.apply {
                bannerAdName = jsonObj.optString("adName")
                // An absent rate becomes -1, and Random.nextInt(100) < -1 is never true, so the
                // close button then never opens an interstitial.
                bannerRate = jsonObj.optInt("rate", -1)
                bannerNowAlign = alignRule(jsonObj.optString("align"), RelativeLayout.ALIGN_PARENT_BOTTOM)
                (amfBanner.layoutParams as? RelativeLayout.LayoutParams)?.let {
                    // The previous rule is removed before the new one is added. Otherwise an old
                    // ALIGN_PARENT_TOP and a new ALIGN_PARENT_BOTTOM would both stay on the
                    // params.
                    it.removeRule(bannerLastAlign)
                    it.addRule(bannerNowAlign)
                    // Assigning the params back makes the view lay out again with the new rule.
                    amfBanner.layoutParams = it
                }
                bannerLastAlign = bannerNowAlign
            }
            // Views left from an earlier banner are cleared so that the new ad is not stacked on
            // them.
            flBanner?.removeAllViews()
            amfBanner.visibility = View.VISIBLE
            bodyBanner?.visibility = View.VISIBLE
            // The observer is bound to the activity's lifecycle, so it stops when the activity is
            // destroyed.
            AdViewFactory.requestAd(WVJBWebViewHelper.bannerAdName).observe(activity, Observer<AdInfo> {
                if (it?.success == true) {
                    WVJBWebViewHelper.bannerAdView = AdPoolFactory.loadAd(it, flBanner!!)
                    WVJBWebViewHelper.bannerAdView?.onAdClose { closeBanner(flBanner, amfBanner, bodyBanner) }
                    WVJBWebViewHelper.bannerAdView?.onNoAD { closeBanner(flBanner, amfBanner, bodyBanner) }
                } else closeBanner(flBanner, amfBanner, bodyBanner)
            })
            // The answer goes out once the request has started, before the ad's result is known.
            callback.onResult("1")
        }.onFailure {
            callback.onResult("0")
        }
    }
}

/**
 * Destroys the helper's banner view, empties the container and hides both layers. The close
 * handler, its failure path and the ad's close and no-ad events all use it.
 */
internal fun closeBanner(flBanner: FrameLayout?, amfBanner: AroundMoveFrameLayout, bodyBanner: ConstraintLayout?) {
    WVJBWebViewHelper.bannerAdView?.destroy()
    flBanner?.removeAllViews()
    bodyBanner?.visibility = View.GONE
    amfBanner.visibility = View.GONE
}

/** closeBannerAd: removes the banner and calls the page's callBack with transId. */
internal class CloseBannerAdHandler(
    private val flBanner: FrameLayout?,
    private val amfBanner: AroundMoveFrameLayout,
    private val bodyBanner: ConstraintLayout?,
    private val webview: WVJBWebView
) : WVJBWebView.WVJBHandler<Any, Any> {
    override fun handler(data: Any, callback: WVJBWebView.WVJBResponseCallback<Any>) {
        kotlin.runCatching {
            // The banner is closed before the JSON is parsed, so even data that is not valid JSON
            // hides it.
            closeBanner(flBanner, amfBanner, bodyBanner)
            val jsonObj = JSONObject(data.toString())
            val call = jsonObj.optString("callBack")
            if (!TextUtils.isEmpty(call))
                // An absent transId is sent as 0, the default of optInt.
                webview.callHandler(call, jsonObj.optInt("transId"))
            callback.onResult("1")
        }.onFailure {
            closeBanner(flBanner, amfBanner, bodyBanner)
            callback.onResult("0")
        }
    }
}

/**
 * error_click, the banner's close button: hides the banner; bannerRate percent of the clicks also
 * open an interstitial of the banner's slot over the screen.
 */
internal class ErrorClickListener(
    private val bodyBanner: ConstraintLayout?,
    private val activity: AppCompatActivity,
    private val rootView: ViewGroup
) : View.OnClickListener {
    override fun onClick(v: View?) {
        WVJBWebViewHelper.bannerAdView?.destroy()
        bodyBanner?.visibility = View.GONE
        // nextInt(100) gives 0..99, so a bannerRate of 30 lets the values 0..29 through, which is
        // 30 percent of clicks. A rate of 0 or less never opens the interstitial, and 100 always
        // does.
        if (Random.nextInt(100) < WVJBWebViewHelper.bannerRate)
            // The interstitial uses the banner's own slot name and is shown over rootView by
            // InterScreenAdObserver.
            AdViewFactory.requestAd(WVJBWebViewHelper.bannerAdName).observe(activity, InterScreenAdObserver(rootView))
    }
}

/** getAdRate: answers the rate the ad config gives the slot adName, or "-1" when it gives none. */
internal object GetAdRateHandler : WVJBWebView.WVJBHandler<Any, Any> {
    override fun handler(data: Any, callback: WVJBWebView.WVJBResponseCallback<Any>) {
        kotlin.runCatching {
            val adName = JSONObject(data.toString()).optString("adName")
            // A slot that has no "rate" in the config answers "-1", while data that is not valid
            // JSON answers "0".
            callback.onResult(AdConfigManager.getExtendString(adName, "rate") ?: "-1")
        }.onFailure {
            callback.onResult("0")
        }
    }
}
