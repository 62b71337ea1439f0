/*
 * No-ad event of the third dialog ad: destroys the shared ad view, then empties and hides the
 * owner's bodyDialog3.
 */
package com.landevia.cyybfapp.component

import android.view.View

internal class NormalAdDialog3OnNoAd(private val owner: NormalAdDialog3Observer) :
    () -> Unit {
    override fun invoke() {
        WVJBWebViewHelper.dialogAdView3?.destroy()
        owner.owner.bodyDialog3?.removeAllViews()
        owner.owner.bodyDialog3?.visibility = View.GONE
    }
}
