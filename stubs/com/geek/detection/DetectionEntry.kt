/*
 * Stand-in for the risk detection SDK (com.geek.detection), which no registry serves. Its
 * evaluation is a plain setting: [value] (0 = an ordinary device; -1 and 1 are the SDK's risky
 * values). initialize reports it once to the callback.
 */
package com.geek.detection

import android.content.Context

object DetectionEntry {
    @JvmStatic
    var value = 0f
    private var current = 0f

    @JvmStatic
    fun initialize(context: Context, debug: Boolean, callback: DetectionCallback) {
        current = value
        callback.onEvaluateValueChanged(current)
    }

    @JvmStatic
    fun getEvaluateValue(): Float = current

    @JvmStatic
    fun release() {
        current = 0f
    }
}
