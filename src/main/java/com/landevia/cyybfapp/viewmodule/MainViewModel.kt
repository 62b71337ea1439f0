/*
 * Handles device registration with the server. The udi is fetched once, the first time UDI is
 * read, and the outcome is published as a UdiResult. saveDevice and the udi request send the same
 * field map built by deviceInfo, which reads Constants and device ids at call time. initPush
 * starts JPush with debug output off.
 */
package com.landevia.cyybfapp.viewmodule

import android.os.Build
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import cn.jpush.android.api.JPushInterface
import com.landevia.cyybfapp.component.WVJBWebViewHelper
import com.scholar.common.Kue
import com.scholar.common.Kue.Companion.kue
import com.scholar.common.util.Logger
import configs.Api
import configs.Constants
import configs.getCode
import configs.getMsg
import configs.http
import magic.oaid.MagicOAID
import org.json.JSONObject
import selviria.device.Device

/** The udi request's outcome: a udi, or the error code and message. */
class UdiResult(val udi: String = "", val errorCode: Int = 0, val errorMessage: String? = "", val is_new: Boolean = false)

/**
 * Other code reads UDI, calls saveDevice, and calls initPush; the view model keeps no state
 * besides the lazy LiveData.
 */
class MainViewModel : ViewModel() {
    /** The device's udi from the server, requested on first access; success sets Constants.UDI. */
    val UDI: LiveData<UdiResult> by lazy {
        // Because of the lazy property, the request is sent only once for each view model, however
        // many observers attach.
        MutableLiveData<UdiResult>().also { live ->
            kue.http.post<Any> { req ->
                req.url = Api.GET_UDI
                // Constants.UDI is read when this runs, so the body carries any udi that was
                // already known.
                req.data = deviceInfo()
                // The udi header is left empty, since this request is the one that gets the udi.
                req.headers = WVJBWebViewHelper.fillHeaders("", Device.getQID(), "")
                req.then {
                    // A body that is not JSON, or that has no "data" object, gives a null here and
                    // leads to the failure branch.
                    val data = runCatching { JSONObject(it.data).optJSONObject("data") }.getOrNull()
                    val udi = data?.optString("udi").orEmpty()
                    // Success needs both code 0 and a non-empty udi; {"code":0,"data":{"udi":""}}
                    // still produces a failure result with error code 0.
                    if (it.getCode() == 0 && udi.isNotEmpty()) {
                        Constants.UDI = udi
                        // A missing is_new reads as false.
                        live.value = UdiResult(udi, is_new = data?.optBoolean("is_new") == true)
                    } else {
                        live.value = UdiResult("", it.getCode(), it.getMsg())
                    }
                }
            }
        }
    }

    /**
     * The keys are sent as they stand; a value that is not yet known goes out as whatever
     * Constants holds for it.
     */
    private fun deviceInfo() = mapOf(
        "udi" to Constants.UDI, "ware_id" to Constants.ANDROID_ID, "imei" to Constants.IMEI,
        "oaid" to MagicOAID.get(Kue.getContext()), "new_device_id" to Constants.UDI_NEW,
        "brand" to Build.BRAND, "model" to Build.MODEL, "os_version" to Build.VERSION.RELEASE,
        "qid" to Device.getQID(), "mid" to Constants.MID, "version" to Constants.VERSION
    )

    fun initPush() {
        // Debug mode is set before init, so init runs without debug logging.
        JPushInterface.setDebugMode(false)
        JPushInterface.init(Kue.getContext())
    }

    /** Sends this device's ids and model to the server. */
    fun saveDevice() {
        kue.http.post<Any> { req ->
            req.url = Api.SAVE_DEVICE
            req.data = deviceInfo()
            // Unlike the udi request, this one sends the known udi in its headers, so it should
            // run after UDI has succeeded.
            req.headers = WVJBWebViewHelper.fillHeaders(Constants.UDI, Device.getQID(), "")
            req.then { Logger.tag("saveDevice").log("code=${it.getCode()}") }
        }
    }
}
