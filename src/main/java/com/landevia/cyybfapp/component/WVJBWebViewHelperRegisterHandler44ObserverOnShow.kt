package com.landevia.cyybfapp.component

internal object WVJBWebViewHelperRegisterHandler44ObserverOnShow : () -> Unit {
    override fun invoke() {
        // nothing to do when the ad is shown
    }
}
