/*
 * Checks the WeChat handlers from both directions. Page messages must start WeChat with the right
 * SDK request, and WeChat's sign-in answers delivered to WXEntryActivity must reach the page as
 * callback calls and update Constants. Requests are checked by rebuilding the SDK's request
 * objects from the extras of the activity the app started, so the tests compare fields rather than
 * bundle keys. WeChat counts as present only after installWeChat registers a package carrying the
 * signature the SDK itself holds. Mini program launches are seen through a content provider that
 * appends each query to the shared queries list.
 */
package com.landevia.cyybfapp.wxapi

import android.content.ContentProvider
import android.content.ContentValues
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.database.Cursor
import android.net.Uri
import android.os.Bundle
import com.landevia.cyybfapp.R
import com.landevia.cyybfapp.TestApp
import com.landevia.cyybfapp.component.MainActivity
import com.tencent.mm.opensdk.channel.MMessageActV2
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXImageObject
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject
import com.tencent.mm.opensdk.modelpay.PayReq
import configs.Constants
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import wendu.WVJBWebView

/** The WeChat handlers as WeChat receives their requests, and WeChat's sign-in answers back to the page. */
@RunWith(RobolectricTestRunner::class)
class WxTest {
    /**
     * This is a getter, so it always returns the application of the running test.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * It lives in the companion so the provider instance Robolectric creates can append to it. It
     * is never cleared, so the launch check reads only the newest launch entry.
     */
    private companion object { val queries = mutableListOf<String>() }
    private lateinit var webview: WVJBWebView

    @Before
    fun setUp() {
        webview = TestApp.startMain().get().findViewById(R.id.webview)
    }

    /** WeChat installed, signed as the SDK checks. */
    private fun installWeChat() {
        // Reads the SDK's own expected signature by reflection, so the registered package passes
        // the SDK's check without copying the value into the test.
        val sig = Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm").getDeclaredField("WX_APP_SIGNATURE").apply { isAccessible = true }.get(null)
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = "com.tencent.mm"
            applicationInfo = ApplicationInfo().apply {
                packageName = "com.tencent.mm"
                metaData = Bundle().apply { putString("com.tencent.mm.BuildInfo.OPEN_SDK_PAY_ENTRY_CLASSNAME", "com.tencent.mm.Pay") }
            }
            signatures = arrayOf(Signature(sig as String))
        })
    }

    /** The page's message answered "1", and the request WeChat was started with. */
    private fun send(handler: String, data: String): Bundle {
        // The page must answer "1" before the started activity is read. That activity's extras
        // hold the SDK request each test rebuilds.
        assertEquals("\"1\"", TestApp.page(webview, handler, data))
        return shadowOf(app).nextStartedActivity.extras!!
    }

    @Test
    fun payByWX_sendsThePagesOrder_orAnswers0() {
        val order = """{"appid":"wxa","partnerid":"p1","prepayid":"pp1","package":"Sign=WXPay","noncestr":"n1","timestamp":"1","sign":"s1"}"""
        // The full order is refused while WeChat is absent. Once WeChat is installed, an order
        // with only appid is still refused, so both conditions are required.
        assertEquals("no WeChat", "\"0\"", TestApp.page(webview, "payByWX", order))
        installWeChat()
        assertEquals("\"0\"", TestApp.page(webview, "payByWX", """{"appid":"wxa"}"""))
        // fromBundle reads the request back from the extras. Page keys map to fields, for example
        // package to packageValue and timestamp to timeStamp.
        val req = PayReq().apply { fromBundle(send("payByWX", order)) }
        assertEquals(listOf("wxa", "p1", "pp1", "Sign=WXPay", "n1", "1", "s1"),
            listOf(req.appId, req.partnerId, req.prepayId, req.packageValue, req.nonceStr, req.timeStamp, req.sign))
    }

    @Test
    fun bindWx_and_wxLogin_askForTheUsersInfo_withTheirState() {
        installWeChat()
        // Both handlers ask for snsapi_userinfo and differ only in state. The sign-in tests below
        // show bind answers going to bindWxCallBack and login answers to wxLoginCallBack.
        for ((handler, state) in listOf("bindWx" to "bind", "wxLogin" to "login")) {
            val req = SendAuth.Req(send(handler, "{}"))
            assertEquals("snsapi_userinfo" to state, req.scope to req.state)
        }
    }

    /** WeChat's provider, which takes mini program launches. */
    class WeChatProvider : ContentProvider() {
        /**
         * Records the last path segment plus the selection args of each query, and returns no
         * cursor.
         */
        override fun query(uri: Uri, p: Array<String>?, s: String?, args: Array<String>?, o: String?): Cursor? {
            queries += uri.lastPathSegment + args?.toList()
            return null
        }
        override fun onCreate() = true
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, s: String?, args: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, s: String?, args: Array<String>?) = 0
    }

    @Test
    fun goMiniProgram_opensThePagesMiniProgram() {
        installWeChat()
        // Registered under the authority given here so the SDK's launch query lands in this
        // provider.
        Robolectric.setupContentProvider(WeChatProvider::class.java, "com.tencent.mm.sdk.comm.provider")
        assertEquals("\"1\"", TestApp.page(webview, "goMiniProgram", """{"userName":"gh_1","path":"pages/index"}"""))
        // The recorded launch carries the app's WXAPP_ID, then the page's userName and path, a 0
        // and an empty last argument.
        assertEquals("launchWXMiniprogram[${Constants.WXAPP_ID}, gh_1, pages/index, 0, ]",
            queries.last { it.startsWith("launch") })
    }

    @Test
    fun shareLinkToWx_sharesTheLink() {
        installWeChat()
        // scene 1 from the page selects WXSceneTimeline, and the link is sent as a WXWebpageObject
        // with the page's title.
        val req = SendMessageToWX.Req(send("shareLinkToWx", """{"url":"https://game.example/a","title":"T","scene":1}"""))
        assertEquals(SendMessageToWX.Req.WXSceneTimeline, req.scene)
        assertEquals("T", req.message.title)
        assertEquals("https://game.example/a", (req.message.mediaObject as WXWebpageObject).webpageUrl)
    }

    @Test
    fun shareBitmapToWx_sharesThePageAsAnImage() {
        installWeChat()
        // With no scene given, the share goes to WXSceneSession. The image bytes come from the
        // page itself, so the test only requires them to be non-empty.
        val req = SendMessageToWX.Req(send("shareBitmapToWx", "{}"))
        assertEquals(SendMessageToWX.Req.WXSceneSession, req.scene)
        assertTrue((req.message.mediaObject as WXImageObject).imageData.isNotEmpty())
    }

    /** WeChat's answer to a sign-in request, delivered to WXEntryActivity as WeChat sends it. */
    private fun answer(resp: SendAuth.Resp) {
        // The answer travels through the SDK's own message channel to this app's package.
        // WXEntryActivity, built from the resulting intent, must finish after handling it, and
        // idling lets its follow-up work reach the page.
        MMessageActV2.send(app, MMessageActV2.Args().apply {
            targetPkgName = app.packageName
            content = "weixin://sendresp"
            bundle = Bundle().also(resp::toBundle)
        })
        val intent = shadowOf(app).nextStartedActivity.putExtra("wx_token_key", "com.tencent.mm.openapi.token")
        assertTrue(Robolectric.buildActivity(WXEntryActivity::class.java, intent).setup().get().isFinishing)
        TestApp.idle()
    }

    /**
     * state decides which callback the answer reaches; code defaults to null and errCode to
     * ERR_OK.
     */
    private fun auth(state: String, code: String? = null, err: Int = BaseResp.ErrCode.ERR_OK) =
        SendAuth.Resp().apply { this.state = state; this.code = code; errCode = err }

    /**
     * Takes the newest page call naming the handler and strips the name and the closing
     * parenthesis. What remains is the callback's argument: JSON for a sign-in, or 0 for a
     * refusal.
     */
    private fun lastPageCall(name: String) = TestApp.pageCalls().last { it.contains("\"$name\"") }
        .substringAfter("\"$name\",").removeSuffix(")")

    @Test
    fun signInAnswer_reachesThePage() {
        // The expected values carry c1 and d1 to show which fields follow the sign-in code and
        // which follow UDI. A login answer also stores the openid, unionid and token in Constants.
        Constants.UDI = "d1"
        answer(auth("login", "c1"))
        val user = JSONObject(lastPageCall("wxLoginCallBack"))
        assertEquals(listOf("openid-c1", "unionid-c1", "wx-c1", "user-d1"),
            listOf(user.get("openId"), user.get("unionId"), user.get("wx"), user.get("user_name")))
        assertEquals("openid-c1" to "unionid-c1", Constants.WX_OPENID to Constants.WX_UNIONID)
        assertEquals("token-d1", Constants.TOKEN)
        // The bind answer needs a uid; the refusal test clears it to get the missing uid failure.
        Constants.UID = "d1"
        answer(auth("bind", "c2"))
        assertEquals("wx-c2", JSONObject(lastPageCall("bindWxCallBack")).get("wx"))
    }

    @Test
    fun refusedSignIn_answers0_withItsReason() {
        // MainActivity is resumed and idled after the answer, so anything it runs on returning
        // happens before the callback and toast are read.
        val main = TestApp.startMain().pause()   // behind WXEntryActivity
        answer(auth("login", err = BaseResp.ErrCode.ERR_USER_CANCEL))
        main.resume()
        TestApp.idle()
        // A cancelled login answers the page 0 and shows the asserted toast. A bind with an empty
        // UID answers 0 with a missing uid toast.
        assertEquals("0", lastPageCall("wxLoginCallBack"))
        assertEquals("已取消微信授权", ShadowToast.getTextOfLatestToast())
        Constants.UID = ""
        answer(auth("bind", "c3"))
        assertEquals("0", lastPageCall("bindWxCallBack"))
        assertEquals("missing uid", ShadowToast.getTextOfLatestToast())
    }
}
