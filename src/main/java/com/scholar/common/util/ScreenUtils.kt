/*
 * Reads display metrics from Kue's context on each call, so Kue must be created first.
 */
package com.scholar.common.util

import com.scholar.common.Kue

object ScreenUtils {
    private val metrics get() = Kue.getContext().resources.displayMetrics

    fun getScreenWidth(): Int = metrics.widthPixels

    fun getScreenHeight(): Int = metrics.heightPixels

    fun dp2px(dp: Float): Float = dp * metrics.density
}
