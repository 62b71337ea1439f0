/*
 * Checks MainActivity's start and its jobs under Robolectric against TestApp's server: the
 * agreement dialog, page load and error reporting, the token and device registration, reconnect
 * reloads, back presses, incoming intents, the battery request and lifecycle effects. Assertions
 * read three records: BaseReportSDK.events through reported, the page calls WVJBWebView logs
 * through calls and panel, and TestApp.server.received. Every activity a test starts is kept in
 * started so that @After can destroy it and reset the Constants flags. @Before sets ANDROID_ID to
 * "aid1", and the expected "udi-aid1" and "token-udi-aid1" follow from that value.
 */
package com.landevia.cyybfapp.app

import android.app.Activity
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.fragment.app.DialogFragment
import cn.jpush.android.api.JPushInterface
import com.android.sdk.report.BaseReportSDK
import com.landevia.cyybfapp.R
import com.landevia.cyybfapp.TestApp
import com.landevia.cyybfapp.component.MainActivity
import com.landevia.cyybfapp.repository.MainRepository
import com.scholar.common.Kue.Companion.kue
import com.scholar.common.livedata.ReloadWebLiveData
import com.scholar.common.livedata.UdiStateLiveData
import com.tencent.smtt.export.external.interfaces.WebResourceError
import com.tencent.smtt.export.external.interfaces.WebResourceRequest
import configs.Api
import configs.Constants
import configs.H5
import configs.sp
import java.lang.reflect.Proxy
import java.security.Permission
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowToast
import utils.download.browser.AdBrowserActivity
import wendu.WVJBWebView

/** The app's start and MainActivity's jobs. */
@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Both start paths add to this list, so stop can take down every activity created in the test.
     */
    private val started = mutableListOf<ActivityController<MainActivity>>()

    private fun start() = TestApp.startMain().also { started += it }

    @Before
    fun clear() {
        BaseReportSDK.events.clear()
        Constants.ANDROID_ID = "aid1"
        Constants.UDI = ""
    }

    /** Destroyed, the activities leave the app-wide LiveData to later tests; the values set go back. */
    @After
    fun stop() {
        // runCatching keeps one activity's failure on the way down from skipping the others.
        started.forEach { runCatching { it.pause().stop().destroy() } }
        TestApp.idle()
        Constants.apply { AD_SWITCH_STATE = false; GAME_ISLOADED = false; UDI = ""; TOKEN = "" }
    }

    /**
     * With no args, any args match; otherwise the event's args must equal the given list in order.
     * For example, reported("un","lu","end") counts only events whose args are ["end"].
     */
    private fun reported(port: String, event: String, vararg args: String?) =
        BaseReportSDK.events.count { it.port == port && it.event == event && (args.isEmpty() || it.args == args.toList()) }

    /**
     * data must match the logged text character for character, so panel builds its JSON with
     * JSONObject, giving {"name":"shop"}.
     */
    private fun calls(name: String, data: String) = TestApp.pageCalls().count { it.contains("callHandler(\"$name\",$data)") }

    private fun panel(name: String) = calls("showPanel", JSONObject().put("name", name).toString())

    private fun MainActivity.web() = findViewById<WVJBWebView>(R.id.webview)

    /**
     * Depth-first search for the first Button whose text is exactly text, or null.
     */
    private fun View.button(text: String): Button? = if (this is Button && this.text == text) this
    else (this as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { g.getChildAt(it).button(text) } }

    /**
     * The cast fails if no agreement dialog is showing, and !! fails if it has no button with that
     * text.
     */
    private fun MainActivity.agreement(text: String) =
        (supportFragmentManager.findFragmentByTag("agreementDialog") as DialogFragment).requireView().button(text)!!

    /**
     * Unlike startMain, this clears neither events nor server requests, and it destroys no earlier
     * activity. The switch is turned on before setup, and the tests that use the agreement dialog
     * start through here.
     */
    private fun startWithSwitchOn(): MainActivity {
        TestApp.idle()
        Constants.AD_SWITCH_STATE = true
        return Robolectric.buildActivity(MainActivity::class.java).setup().also { started += it; TestApp.idle() }.get()
    }

    @Test
    fun agreeSavesTheFlagAndLoadsThePage() {
        val a = startWithSwitchOn()
        // No setValue handler exists before agreeing; the click registers it and loads
        // H5.GAME_URL.
        assertFalse(a.web().hasHandler("setValue"))
        a.agreement("同意").performClick()
        TestApp.idle()
        assertTrue(kue.sp.getBoolean("AGREEMENT_SHOW", false) && Constants.USER_AGREE_STATE)
        assertTrue(a.web().hasHandler("setValue"))
        assertEquals(H5.GAME_URL, a.web().url)
    }

    @Test
    fun declineFinishesAndExits_agreedBeforeSkipsTheDialog() {
        val a = startWithSwitchOn()
        // checkExit throws, so the decline's exit surfaces as a SecurityException instead of
        // ending the test JVM. The empty checkPermission lets everything else through, and the
        // finally block removes the manager.
        System.setSecurityManager(object : SecurityManager() {
            override fun checkPermission(perm: Permission) {}
            override fun checkExit(status: Int) = throw SecurityException("exit $status")
        })
        try {
            assertThrows(SecurityException::class.java) { a.agreement("不同意").performClick() }
        } finally {
            System.setSecurityManager(null)
        }
        assertTrue(a.isFinishing)
        // With the flag saved, the next start registers handlers without the dialog. Events are
        // not cleared between the two starts, so "un am ns2" is counted once over both of them.
        kue.sp.edit().putBoolean("AGREEMENT_SHOW", true).apply()
        assertTrue(startWithSwitchOn().web().hasHandler("setValue"))
        assertEquals(1, reported("un", "am", "ns2"))
    }

    @Test
    fun progressTo100HidesTheCoverAndReportsOnce_loadErrorReloads() {
        val a = start().get()
        assertEquals(H5.GAME_URL, a.web().url)
        // Progress 100 arrives twice, but "un lu end" is reported only once.
        repeat(2) { a.web().webChromeClient.onProgressChanged(a.web(), 100) }
        assertEquals(listOf(View.GONE, View.GONE), listOf(R.id.iv_bg, R.id.progressView).map { a.findViewById<View>(it).visibility })
        assertEquals(1, reported("un", "lu", "end"))
        // The proxy answers getUrl with GAME_URL and every other method with true.
        val request = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(WebResourceRequest::class.java)) { _, m, _ ->
            if (m.name == "getUrl") Uri.parse(H5.GAME_URL) else true
        }
        a.web().webViewClient.onReceivedError(a.web(), request as WebResourceRequest, object : WebResourceError() {
            override fun getErrorCode() = -2
            override fun getDescription() = "offline"
        })
        // The error's description is reported as an arg, and "ur url" is reported once alongside
        // it.
        assertEquals(1, reported("un", "lu", "fail", "offline"))
        assertEquals(1, reported("ur", "url"))
    }

    @Test
    fun initDataGetsUdiTokenAndRegistersTheDevice() {
        start()
        assertEquals("token-udi-aid1", Constants.TOKEN)
        assertEquals(1, reported("un", "gt", "end"))
        // The cid sent to Api.JG_CID is JPush's registration id for the app.
        assertEquals(JPushInterface.getRegistrationID(app), TestApp.server.received.first { it.path == Api.JG_CID }.params["cid"])
        assertTrue(TestApp.server.received.any { it.path == Api.SAVE_DEVICE && it.params["udi"] == "udi-aid1" })
        assertEquals(1, kue.sp.getInt("WIDGET_STATUS", 0))
        // The server's competitor answer arrives as package name mapped to label.
        assertEquals(mapOf("com.example.rival" to "rival"), MainRepository.postCompetitor())
    }

    @Test
    fun udiFailureToastsAndGetsNoToken() {
        // An empty ANDROID_ID makes the server refuse with "1-missing ware_id". The toast is
        // shown, the failure is reported, and TOKEN stays empty.
        Constants.ANDROID_ID = ""
        Constants.TOKEN = ""
        start()
        assertEquals("初始化设备信息失败，请稍后再试！", ShadowToast.getTextOfLatestToast())
        assertEquals(1, reported("un", "gu", "fail", "1-missing ware_id"))
        assertEquals("", Constants.TOKEN)
    }

    @Test
    fun reconnectReloadsOnlyWhileTheGameIsNotLoaded() {
        val cm = shadowOf(app.getSystemService(ConnectivityManager::class.java))
        // Starting with no active network means the later CONNECTED broadcast is a reconnect,
        // which is reported as "ur urn".
        cm.setActiveNetworkInfo(null)
        start()
        cm.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
            ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED))
        app.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        TestApp.idle()
        val reloads = reported("ur", "urn")
        assertTrue(reloads > 0)
        // Once GAME_ISLOADED is true, a reload request adds no further "ur urn" events.
        Constants.GAME_ISLOADED = true
        ReloadWebLiveData.postValue(true)
        TestApp.idle()
        assertEquals(reloads, reported("ur", "urn"))
    }

    @Test
    fun secondBackWithin5sTellsThePage() {
        val a = start().get()
        // The clock does not move, so both presses fall within 5 s and produce one
        // returnBackStageCallBack call with null data.
        repeat(2) { a.onBackPressed() }
        TestApp.idle()
        assertEquals(1, calls("returnBackStageCallBack", "null"))
    }

    @Test
    fun newIntents_linkWakeUpNotificationWidgetJumpUri() {
        val c = start()
        // Each intent should have one effect. The commercialization link shows the "ad" panel and
        // reports its channel c1. The notification shows the panel it names, and the widget intent
        // shows the WIDGET_H5URL panel and reports WIDGET_ID w1 with "2".
        c.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("cyybf://open?from=commercialization&channel=c1")))
        // The widget prefs are written before the widget intent because its panel and report are
        // read from them.
        kue.sp.edit().putString("WIDGET_ID", "w1").putString("WIDGET_H5URL", "sign").apply()
        c.newIntent(Intent().putExtra("type", "notification").putExtra("name", "shop"))
        c.newIntent(Intent().putExtra("type", "widget"))
        val jump = Intent().putExtra("jumpUri", "game://task")
        c.newIntent(jump)
        TestApp.idle()
        assertEquals(listOf(1, 1, 1, 1, 1), listOf(panel("ad"), panel("shop"), panel("sign"), reported("wu", "wk", "c1"), reported("no", "nos")))
        assertEquals(1, reported("wg", "aa", "w1", "2"))
        // Asserting on the same Intent object shows that jumpUri is moved to "push" in place.
        assertEquals("game://task", jump.getStringExtra("push"))
        assertFalse(jump.hasExtra("jumpUri"))
    }

    @Test
    fun permissionResultAsksForBatteryThenReportsTheAnswer() {
        val a = start().get()
        // Request code 200 with empty results leads to a battery request started for result with
        // code 5; RESULT_OK from it reports "boau ref" once.
        a.onRequestPermissionsResult(200, arrayOf(), intArrayOf())
        val request = shadowOf(a).nextStartedActivityForResult
        shadowOf(a).receiveResult(request.intent, Activity.RESULT_OK, null)
        assertEquals(5, request.requestCode)
        assertEquals(1, reported("boau", "ref"))
    }

    @Test
    fun resumePauseToggleMusic_backFromBackgroundIsAHotStart_destroyMarksTheRun() {
        val c = start()
        // Clearing the page calls and events first means the counts below come only from this
        // pause and return.
        TestApp.clearPageCalls()
        c.pause()
        TestApp.idle()
        assertEquals(1, calls("toggleMusic", "0"))
        BaseReportSDK.events.clear()
        c.stop().start().resume()
        TestApp.idle()
        assertEquals(1, calls("toggleMusic", "1"))
        assertTrue(reported("on", "o") > 0)
        c.pause().stop().destroy()
        // destroy removes the UdiStateLiveData observer and leaves IS_APP_RUN at "1".
        assertFalse(UdiStateLiveData.hasObservers())
        assertEquals("1", kue.sp.getString("IS_APP_RUN", ""))
    }

    @Test
    fun closingTheBrowserPageShowsThePanelThePageNamed() {
        val a = start().get()
        // goWebViewPage opens AdBrowserActivity with the page's url. Destroying that activity
        // makes MainActivity show the panel named in the same message.
        TestApp.page(a.web(), "goWebViewPage", """{"url":"http://h/a","name":"task"}""")
        Robolectric.buildActivity(AdBrowserActivity::class.java, shadowOf(a).nextStartedActivity).setup().destroy()
        TestApp.idle()
        assertTrue(panel("task") > 0)
    }
}
