/*
 * Wraps a detection SDK. initFk starts DetectionEntry with a callback that supplies identifiers,
 * and the first evaluation value the SDK reports runs the caller's callback once, on the main
 * thread after 500 ms. isBlack then reads the SDK's current evaluation value. The firstInit flag
 * is shared across calls, so a second initFk will not fire its callback unless setFirstInit(true)
 * is called first.
 */
package com.landevia.cyybfapp.utils

import android.content.Context
import android.util.Log

import com.geek.detection.DetectionCallback
import com.geek.detection.DetectionEntry
import com.meituan.android.walle.WalleChannelReader

import configs.Constants

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import magic.oaid.MagicOAID

object FKUtils {
    const val TAG = "FKUtils"
    private var firstInit = true

    fun setFirstInit(value: Boolean) {
        firstInit = value
    }

    fun isFirstInit(): Boolean = firstInit

    fun isBlack(): Boolean {
        Log.d(TAG, "isblack = ${DetectionEntry.getEvaluateValue() == -1f || DetectionEntry.getEvaluateValue() == 1f}")
        // True only when the value equals exactly -1 or 1; any other value, including fractions
        // such as 0.5, gives false.
        return DetectionEntry.getEvaluateValue() == -1f || DetectionEntry.getEvaluateValue() == 1f
    }

    fun releaseDetection() {
        DetectionEntry.release()
    }

    fun initFk(context: Context, callback: () -> Unit) {
        // 定义内部qid
        val channel: String? = WalleChannelReader.getChannel(context)
        // A channel of "abc-123" gives "123". A channel with no dash is used whole, because
        // substringAfter returns the full string. A null channel falls back to the default.
        val innerQid = channel?.substringAfter("-") ?: Constants.DEFAULT_QID
        DetectionEntry.initialize(context, false, object : DetectionCallback {
            override fun getQid(): String = Constants.QID
            override fun getInternalQid(): String = innerQid
            override fun getOAID(): String = MagicOAID.get(context)
            override fun getUdi(): String = Constants.UDI
            override fun isUserAgreed(): Boolean = Constants.USER_AGREE_STATE
            // The IMEI and Android ID are read from the agreement flag when the SDK asks for them,
            // so an empty string is returned until the user agrees.
            override fun getImei(): String = if (Constants.USER_AGREE_STATE) Constants.IMEI else ""
            override fun getAndroidId(): String = if (Constants.USER_AGREE_STATE) Constants.ANDROID_ID else ""

            override fun onEvaluateValueChanged(value: Float) {
                Log.d(TAG, "QID = ${Constants.QID} , UDI = ${Constants.UDI} , OAID = ${MagicOAID.get(context)} , UDI = ${Constants.UDI} , USER_AGREE_STATE = ${Constants.USER_AGREE_STATE} ,InternalQid = $innerQid")
                Log.d(TAG, "onEvaluateValueChanged - value = $value")
                // Only the first value change schedules the callback; later changes are only
                // logged.
                if (FKUtils.isFirstInit()) {
                    FKUtils.setFirstInit(false)
                    GlobalScope.launch(Dispatchers.Main) {
                        delay(500)
                        Log.d(TAG, "onEvaluateValueChanged - callback")
                        callback()
                    }
                }
            }
        })
    }
}
