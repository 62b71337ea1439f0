/*
 * Drives MainActivity's ad placements through page messages sent with TestApp.page and through its
 * lifecycle. An ad is found as the parent of a TextView reading "AD", whose TextView children such
 * as skip, done and close are tapped by text. @Before starts a fresh MainActivity for each test.
 * @After clears AdConfigManager.extends and pauses and stops the activity so its LiveData
 * observers stop reacting. Results are read from the view tree, the page call log, BaseReportSDK
 * events and server requests, and bridge answers are compared as JSON text such as "\"1\"".
 */
package com.landevia.cyybfapp.component

import ad.repository.AdConfigManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView
import com.android.sdk.report.BaseReportSDK
import com.landevia.cyybfapp.R
import com.landevia.cyybfapp.TestApp
import com.landevia.cyybfapp.TestApp.page
import configs.Api
import configs.Constants
import java.time.Duration
import livedata.SSPStateLiveData
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import wendu.WVJBWebView

/** The ads as the page asks for them: the stand-in's placeholder ("AD" with skip/done/close) in the right place. */
@RunWith(RobolectricTestRunner::class)
class AdTest {
    private lateinit var main: ActivityController<MainActivity>
    private lateinit var webview: WVJBWebView
    /**
     * Looks the id up in the current main, which also covers an activity replaced during a test.
     */
    private fun <T : View> v(id: Int): T = main.get().findViewById(id)

    /** The placeholder ad under this view, or null. */
    private fun View.ad(): View? = when {
        // Depth-first search; it returns the container of the first "AD" label found.
        this is TextView && text == "AD" -> parent as View
        this is ViewGroup -> (0 until childCount).firstNotNullOfOrNull { getChildAt(it).ad() }
        else -> null
    }

    /**
     * Every child of the ad container is cast to TextView, so a child of another type fails the
     * test. The test idles after the click so the click's effects land.
     */
    private fun View.tap(control: String) {
        ((ad() as ViewGroup).let { a -> (0 until a.childCount).map { a.getChildAt(it) } }
            .first { (it as TextView).text == control }).performClick()
        TestApp.idle()
    }

    /**
     * data must match the logged text exactly, JSON included.
     */
    private fun called(name: String, data: String) =
        TestApp.pageCalls().any { it.contains("callHandler(\"$name\",$data)") }

    @Before
    fun setUp() {
        main = TestApp.startMain()
        webview = v(R.id.webview)
    }

    @After
    fun tearDown() {
        AdConfigManager.extends.clear()
        // Stopping is enough to silence its observers, because LiveData delivers only to started
        // observers; the next startMain destroys the activity.
        main.pause().stop()   // its LiveData observers go inactive
    }

    @Test
    fun splashShowsAtStartCountsDownAndHotStartCloses() {
        val flAd = v<ViewGroup>(R.id.fl_ad)
        assertNotNull(flAd.ad())
        assertEquals(View.VISIBLE, v<View>(R.id.close_ad).visibility)
        assertTrue(BaseReportSDK.events.any { it.port == "as" && it.event == "kps" })
        // Five seconds of main-looper time let the start's splash count down and leave fl_ad
        // empty.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        assertEquals(0, flAd.childCount)

        // Returning from the background shows the splash again inside ad_body, and close_ad takes
        // it away and hides ad_body.
        main.pause().stop().restart().resume()   // back from the background
        TestApp.idle()
        assertNotNull(flAd.ad())
        assertEquals(View.VISIBLE, v<View>(R.id.ad_body).visibility)
        v<View>(R.id.close_ad).performClick()
        assertEquals(0, flAd.childCount)
        assertEquals(View.GONE, v<View>(R.id.ad_body).visibility)

        // startMain clears events, so exactly one "as kps" shows that the new activity showed only
        // its cold-start splash.
        main = TestApp.startMain()   // created anew in the live process: its cold splash only
        assertEquals(1, BaseReportSDK.events.count { it.port == "as" && it.event == "kps" })
    }

    @Test
    fun newDeviceFirstStartSkipsSplashWhenConfigSaysSo() {
        // The config value "0" says a new device's first start shows no splash. Reflection then
        // fakes a new device that has not yet shown one, and the SSPStateLiveData change makes the
        // activity decide; fl_ad was emptied first, so 0 children means nothing was added.
        AdConfigManager.extends["game_${Constants.AD_NAME_MID}_all_kaiping/newudi_kaiping_Firststart"] = "0"
        v<ViewGroup>(R.id.fl_ad).removeAllViews()
        MainActivity::class.java.getDeclaredField("isNew").apply { isAccessible = true }.set(main.get(), true)
        MainActivity::class.java.getDeclaredField("showedSplash").apply { isAccessible = true }.set(main.get(), false)
        SSPStateLiveData.value = true
        TestApp.idle()
        assertEquals(0, v<ViewGroup>(R.id.fl_ad).childCount)
    }

    @Test
    fun videoRewardsAndCallsBackOnClose() {
        val root = v<ViewGroup>(R.id.root_view)
        val before = root.childCount
        // The video is added to root_view at index before. start_playing goes to Api.AD_REPORT,
        // and done then close removes it and calls onVideo with type "2". The reward dialog shows
        // the 50 gold, and its close empties body_dialog2.
        assertEquals("\"1\"", page(webview, "showNormalAdVideo", """{"adName":"v","callBack":"onVideo","transId":7,"rewardGold":50}"""))
        val video = root.getChildAt(before)
        assertNotNull(video.ad())
        TestApp.idle()
        assertTrue(TestApp.server.received.any { it.path == Api.AD_REPORT && it.params["event"] == "start_playing" })
        video.tap("done")
        video.tap("close")
        assertEquals(before, root.childCount)
        assertTrue(called("onVideo", """{"type":"2","transId":7}"""))
        val dialog = v<ViewGroup>(R.id.body_dialog2)
        assertEquals("恭喜获得50 金币", dialog.findViewById<TextView>(R.id.tv_reward_gold).text)
        dialog.findViewById<View>(R.id.ad_self_render_close).performClick()
        assertEquals(0, dialog.childCount)
    }

    @Test
    fun skippedVideoCallsBackOnce() {
        val root = v<ViewGroup>(R.id.root_view)
        page(webview, "showNormalAdVideo", """{"adName":"v","callBack":"onVideo","transId":1}""")
        // The page calls are cleared after the video is shown, so only the calls that follow the
        // skip are counted, and there should be exactly one.
        TestApp.clearPageCalls()
        root.getChildAt(root.childCount - 1).tap("skip")
        assertEquals(1, TestApp.pageCalls().count { it.contains("onVideo") })
    }

    @Test
    fun interScreenAdCoversThePageUntilClosed() {
        val root = v<ViewGroup>(R.id.root_view)
        val before = root.childCount
        assertEquals("\"1\"", page(webview, "showInterScreenAd", """{"adName":"i"}"""))
        assertNotNull(root.getChildAt(before).ad())
        root.getChildAt(before).tap("close")
        assertEquals(before, root.childCount)
    }

    @Test
    fun dialogAdPlacedByThePageAndClosed() {
        val body = v<ViewGroup>(R.id.body_dialog)
        page(webview, "showNormalAdDialog", """{"adName":"d","align":"top","marginTop":10}""")
        assertNotNull(body.ad())
        assertEquals(View.VISIBLE, body.visibility)
        // "align":"top" becomes the ALIGN_PARENT_TOP rule on body_dialog.
        assertEquals(RelativeLayout.TRUE, (body.layoutParams as RelativeLayout.LayoutParams).getRule(RelativeLayout.ALIGN_PARENT_TOP))
        // Closing by the page empties body_dialog and calls the callback with transId 3 as its
        // data.
        assertEquals("\"1\"", page(webview, "closeNormalAdDialog", """{"callBack":"onDialog","transId":3}"""))
        assertEquals(0, body.childCount)
        assertTrue(called("onDialog", "3"))
    }

    @Test
    fun bannerShownAndClosedByThePage() {
        page(webview, "showBannerAd", """{"adName":"b"}""")
        assertNotNull(v<View>(R.id.fl_banner).ad())
        assertEquals(View.VISIBLE, v<View>(R.id.body_banner).visibility)
        page(webview, "closeBannerAd", """{"callBack":"onBanner","transId":2}""")
        assertEquals(0, v<ViewGroup>(R.id.fl_banner).childCount)
        assertEquals(View.GONE, v<View>(R.id.body_banner).visibility)
        assertTrue(called("onBanner", "2"))
        // An empty adName shows nothing, and body_banner stays hidden.
        page(webview, "showBannerAd", """{"adName":""}""")
        assertEquals(View.GONE, v<View>(R.id.body_banner).visibility)
    }

    @Test
    fun adRateFromConfigMakesBannerCloseOpenInterstitial() {
        // The rate is read from the config key "<adName>/rate", and an unknown name answers "-1".
        // trim drops the JSON quotes before the rate is sent back with the banner.
        AdConfigManager.extends["b/rate"] = "100"
        val rate = page(webview, "getAdRate", """{"adName":"b"}""")
        assertEquals("\"100\"", rate)
        assertEquals("\"-1\"", page(webview, "getAdRate", """{"adName":"x"}"""))
        page(webview, "showBannerAd", """{"adName":"b","rate":${rate!!.trim('"')}}""")
        val root = v<ViewGroup>(R.id.root_view)
        val before = root.childCount
        // With the rate at 100, an error_click hides the banner and adds an ad as a new root_view
        // child.
        v<View>(R.id.error_click).performClick()
        TestApp.idle()
        assertEquals(View.GONE, v<View>(R.id.body_banner).visibility)
        assertNotNull(root.getChildAt(before).ad())
    }

    @Test
    fun rewardDialogDoublesThroughVideoAndClosesByThePage() {
        val dialog = v<ViewGroup>(R.id.body_dialog2)
        page(webview, "showNormalAdDialog2", """{"adName":"d2","rewardGold":30,"videoAdName":"v","callBack":"onDouble","transId":5}""")
        assertNotNull(dialog.findViewById<View>(R.id.frame_ad).ad())
        // Doubling goes through a video added as root_view's last child. Closing it calls onDouble
        // with type "2" and adds rewardGold to the total, so 100 becomes 130.
        val total = dialog.findViewById<TextView>(R.id.tv_total_gold).text.toString().toInt()
        dialog.findViewById<View>(R.id.iv_double).performClick()
        TestApp.idle()
        v<ViewGroup>(R.id.root_view).let { it.getChildAt(it.childCount - 1).tap("close") }
        assertTrue(called("onDouble", """{"type":"2","transId":5}"""))
        assertEquals((total + 30).toString(), dialog.findViewById<TextView>(R.id.tv_total_gold).text)
        assertEquals("\"1\"", page(webview, "closeNormalAdDialog2", """{"callBack":"onDialog2","transId":5}"""))
        assertEquals(View.GONE, dialog.visibility)
        assertTrue(called("onDialog2", "5"))
    }

    @Test
    fun dialog3ClosesItselfAndByThePage_emptyNameIsNoFill() {
        val body = v<ViewGroup>(R.id.body_dialog3)
        page(webview, "showNormalAdDialog3", """{"adName":"d3"}""")
        // The ad's own close hides body_dialog3; a close sent by the page empties it and calls
        // back with 4.
        body.tap("close")
        assertEquals(View.GONE, body.visibility)
        page(webview, "showNormalAdDialog3", """{"adName":"d3"}""")
        assertEquals("\"1\"", page(webview, "closeNormalAdDialog3", """{"callBack":"onDialog3","transId":4}"""))
        assertEquals(0, body.childCount)
        assertTrue(called("onDialog3", "4"))
        // An empty adName adds no children.
        page(webview, "showNormalAdDialog3", """{"adName":""}""")
        assertEquals(0, body.childCount)
    }

    @Test
    fun splashByThePageGoesOnClick() {
        val flAd = v<ViewGroup>(R.id.fl_ad)
        // The start's splash is let run out first, so fl_ad holds only the splash the page asked
        // for.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))   // the start's splash ends
        assertEquals("\"1\"", page(webview, "showSplashAd", """{"adName":"s"}"""))
        assertNotNull(flAd.ad())
        // Tapping the "AD" label removes the ad and leaves close_ad not shown.
        flAd.tap("AD")
        assertEquals(0, flAd.childCount)
        assertEquals(false, v<View>(R.id.close_ad).isShown)
    }

    @Test
    fun switchOnShowsNoAds() {
        Constants.AD_SWITCH_STATE = true
        // The start's splash is removed first; with the switch on, every placement still answers
        // "1" but no ad appears anywhere under root_view.
        v<ViewGroup>(R.id.fl_ad).removeAllViews()
        val root = v<ViewGroup>(R.id.root_view)
        val before = root.childCount
        for ((name, data) in listOf("showNormalAdVideo" to "v", "showInterScreenAd" to "i", "showNormalAdDialog" to "d",
                "showBannerAd" to "b", "showNormalAdDialog2" to "d2", "showNormalAdDialog3" to "d3", "showSplashAd" to "s"))
            assertEquals("\"1\"", page(webview, name, """{"adName":"$data"}"""))
        assertEquals(before, root.childCount)
        assertNull(root.ad())
    }
}
