package com.landevia.cyybfapp.component

import ad.AdPoolFactory
import ad.repository.AdInfo

import android.view.View
import android.widget.FrameLayout

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.Observer

/**
 * @Decs: dialog的广告Observer
 */
internal class DialogAdObserver(private val frameAd: ConstraintLayout?, private val bodyDialog2: FrameLayout?) : Observer<AdInfo> {
    /**
     * A null or unsuccessful ad info is ignored and the container is left as it is.
     */
    override fun onChanged(it: AdInfo?) {
        if (it?.success == true) {
            // frameAd must be non-null here. The view is kept in a shared field, so a later ad
            // replaces it; each ad's callbacks destroy that ad, and only the current one clears the
            // dialog container.
            val ad = AdPoolFactory.loadAd(it, frameAd!!)
            WVJBWebViewHelper.dialogAdView2 = ad
            WVJBWebViewHelper.dialogAdView2?.onAdShow {
            }

            // Close and no-fill both destroy the ad; while it is the current one they also clear and
            // hide the dialog container.
            WVJBWebViewHelper.dialogAdView2?.onAdClose {
                ad?.destroy()
                if (WVJBWebViewHelper.dialogAdView2 !== ad) return@onAdClose
                bodyDialog2?.removeAllViews()
                bodyDialog2?.visibility = View.GONE
            }

            WVJBWebViewHelper.dialogAdView2?.onNoAD {
                ad?.destroy()
                if (WVJBWebViewHelper.dialogAdView2 !== ad) return@onNoAD
                bodyDialog2?.removeAllViews()
                bodyDialog2?.visibility = View.GONE
            }
        }
    }
}
