/*
 * Stand-in for the risk detection SDK (com.geek.detection), which no registry serves. Its
 * evaluation is a plain setting: [value] (0 = an ordinary device; -1 and 1 are the SDK's risky
 * values). initialize keeps the app's callback and reports the value to it once.
 */
package com.geek.detection

import android.content.Context

object DetectionEntry {
    @JvmStatic
    var value = 0f
    private var current = 0f
    var callback: DetectionCallback? = null
        private set

    @JvmStatic
    fun initialize(context: Context, debug: Boolean, callback: DetectionCallback) {
        current = value
        this.callback = callback
        callback.onEvaluateValueChanged(current)
    }

    @JvmStatic
    fun getEvaluateValue(): Float = current

    @JvmStatic
    fun release() {
        current = 0f
    }
}
