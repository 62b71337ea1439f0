/*
 * Holds the request setups and SDK callbacks used at app start. Each request callback fills in the
 * URL, body and headers of a KueOkHttp request and registers a then-block. On a code 0 answer,
 * that block saves the result to Constants, SharedPreferences or the JPush state. These callbacks
 * send whatever Constants.UDI holds when invoke runs. The SDK callbacks either only log or post to
 * SSPStateLiveData.
 */
package com.landevia.cyybfapp.component

import android.content.Intent
import android.text.TextUtils
import cn.jpush.android.api.JPushInterface
import com.scholar.common.BaseActivity
import com.scholar.common.Kue
import com.scholar.common.Kue.Companion.kue
import com.scholar.common.repository.http.okhttp.KueOkHttp
import com.scholar.common.repository.http.okhttp.KueResponse
import com.scholar.common.util.Logger
import configs.Api
import configs.Constants
import configs.get
import configs.getCode
import configs.getMsg
import configs.sp
import data.NewUserInfoEntity
import helpers.ReportHelper
import livedata.SSPStateLiveData
import org.json.JSONObject
import sdk.SdkManager
import selviria.device.Device
import wakeup.sdk.core.WakeUpSdk
import wakeup.sdk.core.listener.BaseWakeUpAdapter

/**
 * Reads data.status from the response body and returns 0 if the body isn't JSON or the field is
 * missing, so {"data":{"status":1}} gives 1 and malformed text gives 0.
 */
private fun KueResponse.status() = runCatching { JSONObject(data).getJSONObject("data").optInt("status") }.getOrDefault(0)

/** The start's token request (the device's tourist login): the user's values go to Constants. */
class TokenCallback(private val activity: BaseActivity) : (KueOkHttp.RequestWrapper) -> Unit {
    override fun invoke(request: KueOkHttp.RequestWrapper) {
        request.url = Api.TOURIST_LOGIN
        request.data = mapOf("udi" to Constants.UDI)
        // The token is not known yet, so the third header argument is empty.
        request.headers = WVJBWebViewHelper.fillHeaders(Constants.UDI, Device.getQID(), "")
        request.then {
            // On success, the user's id, token, phone, WeChat binding, name and avatar are copied
            // into Constants, where later requests read them.
            if (it.getCode() == 0) {
                val user = it.get(NewUserInfoEntity::class.java)
                Constants.apply {
                    UID = user.id
                    TOKEN = user.token
                    BIND_PHONE = user.phone
                    BIND_WX = user.wx
                    USER_NAME = user.name
                    HEAD_IMG = user.head_img
                }
                ReportHelper.onOnlineEvent("un", "gt", listOf("end"))
            } else {
                // The failure report joins the code and message, for example code 401 with msg
                // "expired" becomes "401-expired".
                ReportHelper.onOnlineEvent("un", "gt", listOf("fail", "${it.getCode()}-${it.getMsg()}"))
                // A toast appears only when the server gave a non-empty message.
                if (!TextUtils.isEmpty(it.getMsg())) it.getMsg()?.let { msg -> activity.toast(msg) }
            }
        }
    }
}

/** Whether the server wants push for this device: status 1 resumes JPush, anything else stops it. */
object JGStatusCallback : (KueOkHttp.RequestWrapper) -> Unit {
    override fun invoke(request: KueOkHttp.RequestWrapper) {
        request.url = Api.JG_STATUS
        request.data = mapOf("udi" to Constants.UDI, "mid" to Constants.MID)
        request.then {
            // A failed request leaves the push state as it was.
            if (it.getCode() != 0) return@then
            // A missing status reads as 0 through status(), which stops push.
            if (it.status() == 1) JPushInterface.resumePush(Kue.getContext()) else JPushInterface.stopPush(Kue.getContext())
        }
    }
}

/** The server's widget switch, kept as WIDGET_STATUS (1 on). */
object WidgetStatusCallback : (KueOkHttp.RequestWrapper) -> Unit {
    override fun invoke(request: KueOkHttp.RequestWrapper) {
        request.url = Api.WIDGET_STATUS
        request.data = mapOf("udi" to Constants.UDI, "mid" to Constants.MID)
        // The value is stored only on code 0; a missing status is stored as 0, which means off.
        request.then { if (it.getCode() == 0) kue.sp.edit().putInt("WIDGET_STATUS", it.status()).apply() }
    }
}

/** The ad SDK is up: the cold-start splash may show. */
object SdkInitCallback : SdkManager.InitCallback {
    /**
     * postValue allows this callback to arrive on any thread.
     */
    override fun onSuccess() = SSPStateLiveData.postValue(true)

    /**
     * A failed init is only logged, so SSPStateLiveData never gets true from this path.
     */
    override fun onFail(msg: String) = Logger.tag("SdkInitCallback").log("onFail $msg")
}

object SdkIntentCallback : WakeUpSdk.IntentCallback {
    /**
     * The intent is only logged.
     */
    override fun onIntent(intent: Intent) = Logger.tag("SdkIntentCallback").log("onIntent ${intent.dataString}")
}

/** A wake-up link opened the app: reported with its channel. */
class WakeUpAdapter : BaseWakeUpAdapter() {
    override fun onWakeUp(channel: String?, params: Map<String, String>) {
        Logger.tag("WakeUpAdapter").log("onWakeUp $channel $params")
        // A null channel is reported as an empty string.
        ReportHelper.onEvent("wu", "wk", listOf(channel ?: ""))
    }
}
