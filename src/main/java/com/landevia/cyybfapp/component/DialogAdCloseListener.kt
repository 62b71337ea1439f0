/*
 * A click listener that empties the given dialog ad container and hides it; with a null container,
 * clicks do nothing.
 */
package com.landevia.cyybfapp.component

import android.view.View
import android.widget.FrameLayout

/**
 * @Decs: 点击时清空并隐藏dialog广告容器
 */
internal class DialogAdCloseListener(private val bodyDialog2: FrameLayout?) : View.OnClickListener {
    override fun onClick(v: View?) {
        bodyDialog2?.removeAllViews()
        bodyDialog2?.visibility = View.GONE
    }
}
