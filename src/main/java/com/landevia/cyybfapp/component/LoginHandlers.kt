package com.landevia.cyybfapp.component

import com.scholar.common.repository.http.okhttp.KueOkHttp
import com.scholar.common.repository.http.okhttp.KueResponse
import com.scholar.common.repository.http.okhttp.mergeMap
import configs.Api
import configs.Constants
import configs.get
import data.NewUserInfoEntity
import org.json.JSONObject
import wendu.WVJBWebView

/** "1" when the app holds a signed-in user's token, else "0". */
internal object CheckLoginHandler : WVJBWebView.WVJBHandler<Any, Any> {
    override fun handler(data: Any, callback: WVJBWebView.WVJBResponseCallback<Any>) {
        callback.onResult(if (Constants.TOKEN.isNotEmpty()) "1" else "0")
    }
}

/** {"ydAppId"}: the tourist login of this device's udi; answers the server's reply. */
internal object TouristLoginHandler : WVJBWebView.WVJBHandler<Any, Any> {
    override fun handler(data: Any, callback: WVJBWebView.WVJBResponseCallback<Any>) {
        kotlin.runCatching {
            val ydAppId = JSONObject(data.toString()).optString("ydAppId")
            WVJBWebViewHelper.http.post<Any>(TouristLoginRequestBuilder(Constants.UDI, Constants.QID, ydAppId, callback))
        }.onFailure {
            callback.onResult("0")
        }
    }
}

/** {"ydAppId", "qid"}: the tourist login for another app of the box: first its udi, then the login. */
internal object BoxTouristLoginHandlerRegister : WVJBWebView.WVJBHandler<Any, Any> {
    override fun handler(data: Any, callback: WVJBWebView.WVJBResponseCallback<Any>) {
        kotlin.runCatching {
            WVJBWebViewHelper.getUdi(callback, data.toString())
        }.onFailure {
            callback.onResult("0")
        }
    }
}

/** The udi request of the box login; a udi goes on to the tourist login, any other reply to the page. */
internal class GetUdiHandler(
    private val map: Map<String?, String>,
    private val qid: String,
    private val appId: String,
    private val callback: WVJBWebView.WVJBResponseCallback<Any>
) : (KueOkHttp.RequestWrapper) -> Unit {
    override fun invoke(request: KueOkHttp.RequestWrapper) {
        request.url = Api.GET_UDI
        request.data = map
        request.headers = request.headers.mergeMap(WVJBWebViewHelper.fillHeaders("", qid, appId))
        request.then {
            kotlin.runCatching {
                val json = JSONObject(it.data)
                if (json.getInt("code") == 0) {
                    WVJBWebViewHelper.boxTouristLogin(callback, json.getJSONObject("data").getString("udi"), qid, appId)
                } else {
                    callback.onResult(json)
                }
            }.onFailure {
                callback.onResult("0")
            }
        }
    }
}

/**
 * Posts [body] of the page's values to [path] with the app's headers and the user's token and answers
 * the server's JSON reply ("0" when none came); [onOk] runs first on a code-0 reply.
 */
internal open class ServerPostHandler(
    private val path: String,
    private val body: (JSONObject) -> Map<String, String>,
    private val onOk: (KueResponse, JSONObject) -> Unit = { _, _ -> }
) : WVJBWebView.WVJBHandler<Any, Any> {
    override fun handler(data: Any, callback: WVJBWebView.WVJBResponseCallback<Any>) {
        kotlin.runCatching {
            val jsonObj = JSONObject(data.toString())
            WVJBWebViewHelper.http.post<Any> { request ->
                request.url = path
                request.data = body(jsonObj)
                request.headers = WVJBWebViewHelper.fillHeaders(Constants.UDI, Constants.QID, "")
                    .mergeMap(mapOf("Authorization" to "Bearer " + Constants.TOKEN, "uid" to Constants.UID))
                request.then { response ->
                    kotlin.runCatching {
                        val json = JSONObject(response.data)
                        if (json.getInt("code") == 0) onOk(response, jsonObj)
                        callback.onResult(json)
                    }.onFailure {
                        callback.onResult("0")
                    }
                }
            }
        }.onFailure {
            callback.onResult("0")
        }
    }
}

/** {"phone"}: sends a login code by SMS. */
internal object SendCodeHandler : ServerPostHandler(Api.SEND_CODE, { mapOf("phone" to it.optString("phone")) })

/** {"phone", "code"}: signs in by phone; the user becomes the app's user. */
internal object PhoneLoginHandler : ServerPostHandler(
    Api.PHONE_LOGIN, { mapOf("phone" to it.optString("phone"), "code" to it.optString("code")) }, { response, _ ->
        val user = response.get(NewUserInfoEntity::class.java)
        Constants.UID = user.id
        Constants.TOKEN = user.token
        Constants.BIND_PHONE = user.phone
        Constants.BIND_WX = user.wx
        Constants.USER_NAME = user.name
        Constants.HEAD_IMG = user.head_img
        Constants.LOGIN_TYPE = 2
    })

/** {"phone", "code"}: binds the phone to the signed-in user. */
internal object BindPhoneHandler : ServerPostHandler(
    Api.BIND_PHONE, { mapOf("uid" to Constants.UID, "phone" to it.optString("phone"), "code" to it.optString("code")) },
    { _, page -> Constants.BIND_PHONE = page.getString("phone") })
