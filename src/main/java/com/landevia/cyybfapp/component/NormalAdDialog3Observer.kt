/*
 * Observer for the third dialog ad's request. On a successful AdInfo it loads the ad into the
 * owner's bodyDialog3 and keeps the view in WVJBWebViewHelper.dialogAdView3. It wires the ad's
 * close and no-ad events to NormalAdDialog3OnClose and NormalAdDialog3OnNoAd, and a null or failed
 * result changes nothing.
 */
package com.landevia.cyybfapp.component

import ad.AdPoolFactory
import ad.repository.AdInfo
import androidx.lifecycle.Observer

internal class NormalAdDialog3Observer(internal val owner: ShowNormalAdDialog3Handler) :
    Observer<AdInfo> {
    override fun onChanged(adInfo: AdInfo?) {
        if (adInfo != null && adInfo.success) {
            WVJBWebViewHelper.dialogAdView3 = AdPoolFactory.loadAd(adInfo, owner.bodyDialog3!!)
            WVJBWebViewHelper.dialogAdView3
                ?.onAdShow(NormalAdDialog3OnShow)
            WVJBWebViewHelper.dialogAdView3
                ?.onAdClose(NormalAdDialog3OnClose(this))
            WVJBWebViewHelper.dialogAdView3
                ?.onNoAD(NormalAdDialog3OnNoAd(this))
        }
    }
}
