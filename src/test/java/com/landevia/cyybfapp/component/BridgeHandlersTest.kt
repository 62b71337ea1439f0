/*
 * Drives each bridge handler by name through TestApp.page against the WVJBWebView of a freshly
 * started MainActivity. Each test checks the JSON-encoded answer the handler returns and the
 * effects it leaves behind: Constants, shared preferences, started intents, the report SDK's event
 * log and the requests the test server received. Across the tests a quoted "1" marks an accepted
 * call, and a quoted "0" marks a missing argument or a failed call. The setup order matters: UDI
 * is assigned before the activity starts, the login values after it, and the recorded page calls
 * are cleared last.
 */
package com.landevia.cyybfapp.component

import android.Manifest
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProviderInfo
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Process
import android.os.Vibrator
import android.telephony.TelephonyManager
import com.android.sdk.report.BaseReportSDK
import com.landevia.cyybfapp.R
import com.landevia.cyybfapp.TestApp
import configs.Api
import configs.Constants
import configs.H5
import configs.getSp
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowProcess
import utils.download.browser.AdBrowserActivity
import wendu.WVJBWebView

/** The bridge handlers, driven as the page drives them through a started MainActivity. */
@RunWith(RobolectricTestRunner::class)
class BridgeHandlersTest {
    /**
     * Handler answers arrive JSON-encoded, so a string result keeps its own quotes; these two are
     * the accept and reject answers most assertions compare against.
     */
    private val one = "\"1\""
    private val zero = "\"0\""
    private lateinit var activity: MainActivity
    private lateinit var web: WVJBWebView

    @Before
    fun start() {
        Constants.UDI = "u1"
        activity = TestApp.startMain().get()
        // These are reset after the start, so every test begins logged out whatever startup left
        // in them. checkLogin relies on TOKEN starting empty, and the box login relies on
        // ANDROID_ID being a1.
        Constants.TOKEN = ""; Constants.UID = ""; Constants.ANDROID_ID = "a1"
        web = activity.findViewById(R.id.webview)
        // This is cleared last so that page-call counts, as in the showPanel check, include only
        // the calls the test itself caused.
        TestApp.clearPageCalls()
    }

    /**
     * Sends one page message and returns the handler's raw answer. The default empty JSON object
     * is how the tests reach the missing-argument paths.
     */
    private fun call(name: String, data: String = "{}") = TestApp.page(web, name, data)
    /**
     * Used for handlers that answer a JSON object rather than a quoted flag; the !! turns a null
     * answer into an immediate test failure.
     */
    private fun json(name: String, data: String) = JSONObject(call(name, data)!!)

    @Test
    fun setValueAndValueGet() {
        assertEquals(one, call("setValue", """{"key":"k","value":"v"}"""))
        assertEquals("\"v\"", call("valueGet", """{"key":"k"}"""))
        // An unknown key reads back as a quoted -1, not as the reject answer.
        assertEquals("\"-1\"", call("valueGet", """{"key":"other"}"""))
        // setValue without value and valueGet without key both answer 0.
        assertEquals(zero, call("setValue", """{"key":"k"}"""))
        assertEquals(zero, call("valueGet", "{}"))
    }

    @Test
    fun checkLogin() {
        // checkLogin reads Constants.TOKEN at call time, so assigning it directly flips the answer
        // from 0 to 1 without any login request.
        assertEquals(zero, call("checkLogin"))
        Constants.TOKEN = "t"
        assertEquals(one, call("checkLogin"))
    }

    @Test
    fun reportsAndOnceReports() {
        // reportOnEvent splits data on commas into the event name and its args and is recorded
        // offline, while bigDataOnEvent is recorded online. bigDataOnOnceEvent is recorded once
        // although it is sent twice. bigDataOnOnceEvent2 is deduplicated by key, so the second o2
        // call with key k adds nothing.
        call("reportOnEvent", """{"port":"p","data":"e,a,b"}""")
        assertEquals(one, call("bigDataOnEvent", """{"port":"p","data":"e2,x"}"""))
        repeat(2) { call("bigDataOnOnceEvent", """{"port":"p","data":"o1"}""") }
        call("bigDataOnOnceEvent2", """{"key":"k","port":"p","data":"o2,1"}""")
        call("bigDataOnOnceEvent2", """{"key":"k","port":"p","data":"o2,2"}""")
        // Filtering on port p keeps only this test's events out of the shared report log.
        assertEquals(listOf("e[a, b]false", "e2[x]true", "o1[]true", "o2[1]true"),
            BaseReportSDK.events.filter { it.port == "p" }.map { "${it.event}${it.args}${it.online}" })
        // Without data, or without key for bigDataOnOnceEvent2, the handlers answer 0.
        assertEquals(zero, call("bigDataOnEvent", """{"port":"p"}"""))
        assertEquals(zero, call("bigDataOnOnceEvent2", """{"port":"p","data":"o3"}"""))
    }

    @Test
    fun goWebViewPageAndGoGamePage() {
        // goWebViewPage opens AdBrowserActivity with the url as an extra, while goGamePage fires a
        // plain ACTION_VIEW on the url. nextStartedActivity returns each intent in the order it
        // was started.
        assertEquals(one, call("goWebViewPage", """{"url":"http://h/a"}"""))
        val browser = shadowOf(activity).nextStartedActivity
        assertEquals(AdBrowserActivity::class.java.name, browser.component?.className)
        assertEquals("http://h/a", browser.getStringExtra("url"))
        assertEquals(one, call("goGamePage", """{"url":"game://g"}"""))
        val game = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to "game://g", game.action to game.dataString)
        // Without url, both handlers answer 0.
        assertEquals(zero, call("goWebViewPage"))
        assertEquals(zero, call("goGamePage"))
    }

    @Test
    fun refreshFinishBackAndExit() {
        // Loading another page first means lastLoadedUrl can equal H5.GAME_URL only if
        // refreshAndClear loaded it.
        web.loadUrl("about:blank")
        assertEquals(one, call("refreshAndClear"))
        val system = shadowOf(web.view as android.webkit.WebView)
        assertTrue(system.wasClearCacheCalled() && system.lastLoadedUrl == H5.GAME_URL)
        assertEquals(one, call("backApp"))
        assertTrue(shadowOf(activity).isTaskMovedToBack)
        assertEquals(one, call("finishActivity"))
        assertTrue(activity.isFinishing)
        // finishActivity has already set the finishing flag; resetting it lets the exitApp check
        // observe a finish of its own.
        shadowOf(activity).resetIsFinishing()
        assertEquals(one, call("exitApp"))
        // exitApp must both finish the activity and kill the current process, which ShadowProcess
        // records instead of carrying out.
        assertTrue(activity.isFinishing && ShadowProcess.wasKilled(Process.myPid()))
    }

    @Test
    fun permissionsDeviceVibrateAndPhone() {
        // requestPermissions stores a nonzero PERMISSION_TIME and asks for READ_PHONE_STATE among
        // its permissions.
        assertEquals(one, call("requestPermissions"))
        assertTrue(activity.getSp().getLong("PERMISSION_TIME", 0) > 0)
        assertTrue(Manifest.permission.READ_PHONE_STATE in shadowOf(activity).lastRequestedPermission.requestedPermissions)
        // The udi in the device information is the Constants.UDI value set in start.
        assertEquals("u1", json("getEquipmentInformation", "{}").getString("udi"))
        // time is taken as milliseconds for the vibration; with no time the handler answers 0.
        assertEquals(one, call("vibrate", """{"time":200}"""))
        assertEquals(200L, shadowOf(activity.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator).milliseconds)
        assertEquals(zero, call("vibrate"))
        val phone = shadowOf(activity.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager)
        phone.setLine1Number("13800000000")
        assertEquals("\"13800000000\"", call("getPhoneNumber"))
        // Once the phone-state permission is denied, getPhoneNumber answers 0 instead of the line
        // number.
        phone.setReadPhoneStatePermission(false)
        assertEquals(zero, call("getPhoneNumber"))
    }

    @Test
    fun touristAndBoxTouristLogin() {
        // The expected values show which input each answer follows: the tourist token follows UDI
        // (u1), and the box login's udi follows ANDROID_ID (a1).
        val tourist = json("touristLogin", """{"ydAppId":"app"}""")
        assertEquals("token-u1", tourist.getJSONObject("data").getString("token"))
        assertEquals("u1" to "android", tourist.getString("udi") to tourist.getString("platform"))
        val box = json("boxTouristLogin", """{"ydAppId":"box","qid":"q"}""")
        assertEquals("udi-a1", box.getString("udi"))
        // The box login must forward ydAppId and qid as the yd-app-id and qid headers of the
        // latest TOURIST_LOGIN request.
        val login = TestApp.server.received.last { it.path == Api.TOURIST_LOGIN }
        assertEquals(listOf("box", "q"), listOf(login.headers["yd-app-id"], login.headers["qid"]))
        // Without ydAppId it answers 0. An empty ANDROID_ID or UDI gives a JSON answer whose msg
        // names the missing value.
        assertEquals(zero, call("boxTouristLogin", """{"qid":"q"}"""))
        Constants.ANDROID_ID = ""
        assertEquals("missing ware_id", json("boxTouristLogin", """{"ydAppId":"box","qid":"q"}""").getString("msg"))
        Constants.UDI = ""
        assertEquals("missing udi", json("touristLogin", "{}").getString("msg"))
    }

    @Test
    fun sendCodePhoneLoginAndBindPhone() {
        // A code of 0 in the JSON answer marks success. phoneLogin without a code fails before
        // anything is stored, so TOKEN stays empty.
        assertEquals(0, json("sendCode", """{"phone":"138"}""").getInt("code"))
        assertEquals("missing code", json("phoneLogin", """{"phone":"138"}""").getString("msg"))
        assertEquals("", Constants.TOKEN)
        // A successful phone login stores UID, TOKEN and LOGIN_TYPE 2. bindPhone then sends that
        // uid as a parameter and the token as a Bearer authorization header, and keeps the bound
        // number in Constants.BIND_PHONE.
        assertEquals(0, json("phoneLogin", """{"phone":"138","code":"1"}""").getInt("code"))
        assertEquals(listOf("p138", "token-p138", 2), listOf(Constants.UID, Constants.TOKEN, Constants.LOGIN_TYPE))
        assertEquals(0, json("bindPhone", """{"phone":"139","code":"1"}""").getInt("code"))
        val bind = TestApp.server.received.last { it.path == Api.BIND_PHONE }
        assertEquals(listOf("p138", "Bearer token-p138", "139"),
            listOf(bind.params["uid"], bind.headers["authorization"], Constants.BIND_PHONE))
        // BASE_URL is pointed at a local address where the request is expected to fail, and
        // sendCode must then answer 0. The finally restores the URL so later calls still reach the
        // test server.
        val base = Constants.BASE_URL
        Constants.BASE_URL = "http://127.0.0.1:1"
        try {
            assertEquals(zero, call("sendCode", """{"phone":"138"}"""))
        } finally {
            Constants.BASE_URL = base
        }
    }

    @Test
    fun gameVersionAndStatusOpenSavedPanelOnce() {
        // The version is kept in shared preferences under GAME_VERSION.
        assertEquals(one, call("setGameVersion", """{"version":"2.1"}"""))
        assertEquals("2.1", activity.getSp().getString("GAME_VERSION", ""))
        // With widgetUrl set, status 0 leaves GAME_ISLOADED false. Two status-1 calls set it, yet
        // they must produce exactly one showPanel call naming that url.
        WVJBWebViewHelper.widgetUrl = "sign"
        assertEquals(one, call("setGameStatus", """{"status":0}"""))
        assertFalse(Constants.GAME_ISLOADED)
        repeat(2) { call("setGameStatus", """{"status":1}""") }
        assertTrue(Constants.GAME_ISLOADED)
        assertEquals(1, TestApp.pageCalls().count { it.contains("callHandler(\"showPanel\",{\"name\":\"sign\"})") })
        assertEquals(zero, call("setGameStatus"))
        assertEquals(zero, call("setGameVersion"))
    }

    @Test
    fun downloadApkWithoutItsTypeFails() {
        // Without type in the data, downloadAPK answers 0 even with an id and path.
        assertEquals(zero, call("downloadAPK", """{"id":"d1","path":"http://h/p"}"""))
    }

    @Test
    fun showWidgetAndWidgetStatus() {
        assertEquals(zero, call("showWidget"))
        val manager = shadowOf(AppWidgetManager.getInstance(activity))
        manager.addInstalledProvidersForProfile(null, AppWidgetProviderInfo().apply { provider = ComponentName(activity, GameWidgetProvider::class.java) })
        manager.setRequestPinAppWidgetSupported(true)
        // Even with the GameWidgetProvider installed and pinning supported, the status stays 0
        // until showWidget succeeds and saves its h5Url as WIDGET_H5URL.
        assertEquals(zero, call("getWidgetStatus"))
        assertEquals(one, call("showWidget", """{"widgetId":"w7","h5Url":"sign"}"""))
        assertEquals("sign", activity.getSp().getString("WIDGET_H5URL", ""))
        assertEquals(one, call("getWidgetStatus"))
    }

    @Test
    fun showAndCloseAgreement() {
        // The agreement is a fragment tagged agreementDialog, and closing removes it. A second
        // close, with nothing shown, still answers 1.
        assertEquals(one, call("showAgreement"))
        assertTrue(activity.supportFragmentManager.findFragmentByTag("agreementDialog") != null)
        assertEquals(one, call("closeAgreement"))
        assertNull(activity.supportFragmentManager.findFragmentByTag("agreementDialog"))
        assertEquals(one, call("closeAgreement"))
    }
}
