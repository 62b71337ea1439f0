package com.landevia.cyybfapp.component

import ad.AdPoolFactory
import ad.repository.AdInfo
import androidx.lifecycle.Observer

internal class WVJBWebViewHelperRegisterHandler44Observer(internal val owner: WVJBWebViewHelperRegisterHandler44) :
    Observer<AdInfo> {
    override fun onChanged(adInfo: AdInfo?) {
        if (adInfo != null && adInfo.success) {
            WVJBWebViewHelper.dialogAdView3 = AdPoolFactory.loadAd(adInfo, owner.bodyDialog3!!)
            WVJBWebViewHelper.dialogAdView3
                ?.onAdShow(WVJBWebViewHelperRegisterHandler44ObserverOnShow)
            WVJBWebViewHelper.dialogAdView3
                ?.onAdClose(WVJBWebViewHelperRegisterHandler44ObserverOnClose(this))
            WVJBWebViewHelper.dialogAdView3
                ?.onNoAD(WVJBWebViewHelperRegisterHandler44ObserverOnNoAd(this))
        }
    }
}
