/*
 * Handlers for device access by the page: permission requests, vibration, the device's ids and
 * build values, and the SIM's phone number. The ActionHandler ones answer "1" or "0", and the
 * others answer their value directly.
 */
package com.landevia.cyybfapp.component

import android.content.Context
import android.os.Build
import android.os.Vibrator
import android.telephony.TelephonyManager
import androidx.appcompat.app.AppCompatActivity
import com.scholar.common.Kue
import configs.Constants
import org.json.JSONObject
import wendu.WVJBWebView

/** Asks for the app's permissions, at most once a day (WVJBWebViewHelper.requestPremission). */
internal class RequestPermissionsHandler(private val activity: AppCompatActivity) : ActionHandler() {
    override fun action(data: String) {
        // Below Android M nothing is requested, and ActionHandler still answers "1".
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) WVJBWebViewHelper.requestPremission(activity)
    }
}

/** {"time": ms}: vibrates that long. */
internal object VibrateHandler : ActionHandler() {
    /**
     * A missing or non-numeric "time" makes getLong throw, so ActionHandler answers "0".
     */
    override fun action(data: String) =
        (Kue.getContext().getSystemService(Context.VIBRATOR_SERVICE) as Vibrator).vibrate(JSONObject(data).getLong("time"))
}

/** Answers the device's ids and the app's build values. */
internal object GetEquipmentInformationHandler : WVJBWebView.WVJBHandler<Any, Any> {
    override fun handler(data: Any, callback: WVJBWebView.WVJBResponseCallback<Any>) {
        // Values are read from Constants at call time. ANDROID_ID and IMEI are filled by the app's
        // start code, so an early call gets whatever those fields held before that code ran.
        callback.onResult(JSONObject().apply {
            put("androidId", Constants.ANDROID_ID)
            put("imei", Constants.IMEI)
            put("udi", Constants.UDI)
            put("qid", Constants.QID)
            put("mid", Constants.MID)
            put("version", Constants.VERSION)
            put("platform", "android")
            put("brand", Build.BRAND)
            put("model", Build.MODEL)
            put("osVersion", Build.VERSION.RELEASE)
        })
    }
}

/** Answers the SIM's phone number; "0" when there is none or the phone-state permission is missing. */
internal class GetPhoneNumberHandler(private val activity: AppCompatActivity) : WVJBWebView.WVJBHandler<Any, Any> {
    override fun handler(data: Any, callback: WVJBWebView.WVJBResponseCallback<Any>) {
        kotlin.runCatching {
            // Without the phone-state permission, line1Number throws, and the failure branch
            // answers "0".
            val number = (activity.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager).line1Number
            callback.onResult(if (number.isNullOrEmpty()) "0" else number)
        }.onFailure {
            callback.onResult("0")
        }
    }
}
