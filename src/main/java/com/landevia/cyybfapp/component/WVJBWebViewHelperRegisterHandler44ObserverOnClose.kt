package com.landevia.cyybfapp.component

import android.view.View

internal class WVJBWebViewHelperRegisterHandler44ObserverOnClose(private val owner: WVJBWebViewHelperRegisterHandler44Observer) :
    () -> Unit {
    override fun invoke() {
        WVJBWebViewHelper.dialogAdView3?.destroy()
        owner.owner.bodyDialog3?.removeAllViews()
        owner.owner.bodyDialog3?.visibility = View.GONE
    }
}
