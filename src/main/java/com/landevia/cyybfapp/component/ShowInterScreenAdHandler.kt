/*
 * Lets the page request a full-screen interstitial ad by name. The LiveData from AdViewFactory is
 * observed for the activity's lifecycle, and InterScreenAdObserver places the ad into the root
 * view once it arrives.
 */
package com.landevia.cyybfapp.component

import ad.AdPoolFactory
import ad.AdViewFactory
import ad.repository.AdInfo
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer
import configs.Constants
import org.json.JSONObject
import wendu.WVJBWebView

/** showInterScreenAd: the interstitial of adName over the whole screen. */
internal class ShowInterScreenAdHandler(
    private val activity: AppCompatActivity,
    private val rootView: ViewGroup
) : WVJBWebView.WVJBHandler<Any, Any> {
    override fun handler(data: Any, callback: WVJBWebView.WVJBResponseCallback<Any>) {
        kotlin.runCatching {
            // When the ad switch is on, no ad is requested, yet the page still gets "1".
            if (Constants.AD_SWITCH_STATE) {
                callback.onResult("1")
                return@runCatching
            }
            // A missing adName becomes an empty string and is still requested.
            val adName = JSONObject(data.toString()).optString("adName")
            // The page gets "1" once the request is made, before any ad has loaded.
            AdViewFactory.requestAd(adName).observe(activity, InterScreenAdObserver(rootView))
            callback.onResult("1")
        }.onFailure {
            callback.onResult("0")
        }
    }
}

/** Loads the interstitial into rootView; closing it destroys it. */
internal class InterScreenAdObserver(private val rootView: ViewGroup) : Observer<AdInfo> {
    override fun onChanged(it: AdInfo?) {
        // A null or unsuccessful result shows nothing.
        if (it?.success == true) {
            val adView = AdPoolFactory.loadAd(it, rootView)
            // Destroying the ad view on close frees it once the user dismisses it.
            adView?.onAdClose { adView.destroy() }
        }
    }
}
