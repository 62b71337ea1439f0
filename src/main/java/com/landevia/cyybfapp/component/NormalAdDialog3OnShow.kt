package com.landevia.cyybfapp.component

internal object NormalAdDialog3OnShow : () -> Unit {
    override fun invoke() {
        // nothing to do when the ad is shown
    }
}
