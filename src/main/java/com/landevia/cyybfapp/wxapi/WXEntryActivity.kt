/*
 * Receives WeChat's authorization answers. This activity opens only to pass the intent to the
 * WeChat API and then closes. onResp turns a failed or cancelled answer into a failure response
 * for the matching LiveData; a granted one becomes a server request whose response is posted. The
 * server request runs and posts after the activity has finished.
 */
package com.landevia.cyybfapp.wxapi

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.scholar.common.Kue
import com.scholar.common.livedata.WxLoginStateLiveData
import com.scholar.common.repository.http.okhttp.KueResponse
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import configs.Api
import configs.Constants
import configs.getCode
import configs.http
import livedata.WxBindStateLiveData
import org.json.JSONObject

/**
 * WeChat's answers come here. An authorization code (state "bind" or "login", set by BindWxHandler
 * and WxLoginHandler) goes to the app's server, whose answer is posted to WxBindStateLiveData or
 * WxLoginStateLiveData for MainActivity; a cancelled or refused authorization posts a failure.
 */
class WXEntryActivity : Activity(), IWXAPIEventHandler {
    /**
     * Set in onCreate, before onNewIntent can run, so both can use it.
     */
    private lateinit var api: IWXAPI

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        api = WXAPIFactory.createWXAPI(this, Constants.WXAPP_ID, false)
        // handleIntent passes the answer on to onReq or onResp on this object.
        api.handleIntent(intent, this)
        // Finishes at once so nothing is shown; the server call started from onResp does not need
        // the activity to stay open.
        finish()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent keeps getIntent() in line with the newest WeChat answer.
        setIntent(intent)
        api.handleIntent(intent, this)
        finish()
    }

    /**
     * Requests from WeChat are ignored.
     */
    override fun onReq(req: BaseReq?) {}

    override fun onResp(resp: BaseResp?) {
        // Only authorization answers are handled; other answers such as payment or share results
        // are dropped here.
        if (resp !is SendAuth.Resp) return
        // Any state other than "bind" goes to the login LiveData.
        val liveData = if (resp.state == "bind") WxBindStateLiveData else WxLoginStateLiveData
        if (resp.errCode != BaseResp.ErrCode.ERR_OK) {
            // A user cancel gets the cancel message and every other error gets the general failure
            // message.
            val msg = if (resp.errCode == BaseResp.ErrCode.ERR_USER_CANCEL) "已取消微信授权" else "微信授权失败"
            // The failure looks like a server answer with HTTP 200, and its body's code is
            // WeChat's non-zero errCode, so observers can handle it the same way as a failed
            // server response.
            liveData.postValue(KueResponse(200, JSONObject().put("code", resp.errCode).put("msg", msg).toString()))
            return
        }
        Kue.kue.http.post<Any> { req ->
            req.url = if (resp.state == "bind") Api.WX_BIND else Api.WX_LOGIN
            // The server needs the code WeChat returned, plus the device's udi and uid.
            req.data = mapOf("code" to resp.code, "udi" to Constants.UDI, "uid" to Constants.UID)
            // The token saved by the tourist login is sent as a bearer token.
            req.headers = mapOf("Authorization" to "Bearer " + Constants.TOKEN, "platform" to "android", "ver" to Constants.VERSION)
            req.then {
                // On code 0, the openid and unionid are saved to Constants; a missing field
                // becomes "".
                if (it.getCode() == 0) JSONObject(it.data).getJSONObject("data").run {
                    Constants.WX_OPENID = optString("openid")
                    Constants.WX_UNIONID = optString("unionid")
                }
                // Both successful and failed server answers are posted, so the observer decides
                // what to show.
                liveData.postValue(it)
            }
        }
    }
}
