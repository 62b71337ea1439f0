/*
 * Bridges a hybrid web page to native Android features: registerHandler binds named JavaScript
 * bridge calls on a WVJBWebView to handler objects, and the helper methods load video, splash and
 * dialog ads, request permissions, build request headers, post identifier and login requests, and
 * count ad events. The singleton keeps mutable state in its fields (gold totals, ad names,
 * alignments, margins and ad views), and that state outlives any single call. For example,
 * createDialogAd reads rewardGold, ratio and dialogAdName2, so these must be set before it runs.
 * Each ad load follows one pattern: AdViewFactory.requestAd result is observed with the activity
 * as lifecycle owner, and a dedicated observer class places the loaded ad.
 */
package com.landevia.cyybfapp.component

import ad.AdViewFactory
import ad.repository.AdConfigManager
import ad.AdView
import android.os.Build
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout.ALIGN_PARENT_BOTTOM
import android.widget.RelativeLayout.CENTER_IN_PARENT
import android.widget.TextView
import androidx.annotation.RequiresApi
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import com.landevia.cyybfapp.R
import com.landevia.cyybfapp.utils.PermissionUtils
import com.landevia.cyybfapp.utils.SignHelper
import com.scholar.common.BaseActivity
import com.scholar.common.BaseApplication
import com.scholar.common.Kue
import com.scholar.common.component.AroundMoveFrameLayout
import com.scholar.common.repository.AdReportRepository
import com.scholar.common.repository.DeviceRepository
import com.scholar.common.repository.http.okhttp.KueOkHttp
import com.scholar.common.util.Logger
import com.scholar.common.util.ScreenUtils
import com.scholar.common.util.ToastUtils
import com.tencent.smtt.sdk.WebSettings
import configs.Constants
import configs.getSp
import helpers.ReportHelper
import java.util.LinkedHashMap
import kotlin.jvm.internal.Ref
import org.json.JSONObject
import wendu.WVJBWebView

object WVJBWebViewHelper {
    private const val TAG = "WVJBWebViewHelper"

    /**
     * createDialogAd adds rewardGold to totalGold each time it runs, so showing the dialog twice
     * for one reward counts that reward twice.
     */
    internal var rewardGold: Int = 0
    internal var totalGold: Int = 0

    internal var dialogMarginLeft: Int = 0
    internal var dialogMarginTop: Int = 0
    internal var dialogMarginRight: Int = 0
    internal var dialogMarginBottom: Int = 0

    internal var dialogAdName: String = ""
    /**
     * Alignments hold RelativeLayout rule constants: dialogs default to centered and banners
     * default to the parent bottom.
     */
    internal var dialogNowAlign: Int = CENTER_IN_PARENT
    internal var dialogLastAlign: Int = CENTER_IN_PARENT
    internal var bannerAdName = ""
    internal var bannerAdView: AdView? = null
    internal var bannerNowAlign: Int = ALIGN_PARENT_BOTTOM
    internal var bannerLastAlign: Int = ALIGN_PARENT_BOTTOM
    internal var bannerRate: Int = -1

    internal var dialogAdView: AdView? = null
    internal var dialogAdView2: AdView? = null
    internal var dialogAdView3: AdView? = null

    internal var dialogAdName2: String = ""
    /**
     * Divisor that turns gold into the yuan figure shown by createDialogAd. With 10000, a total of
     * 2500 gold shows as =0.25元. A value of 0 yields Infinity or NaN text rather than an
     * exception, because the division is done in floating point.
     */
    internal var ratio: Int = 10000

    internal var dialogAdName3: String = ""
    var widgetUrl: String = ""
    var syhUrl: String = ""

    internal fun createVideoAd(
        adId: String,
        activity: AppCompatActivity,
        webView: WVJBWebView,
        container: ViewGroup,
        body_dialog2: FrameLayout?,
        callbackId: String,
        adType: Int,
    ) {
        try {
            // Both guards return before anything is requested or observed, so no observer is
            // attached when ads are switched off or a black config exists.
            if (Constants.AD_SWITCH_STATE) return
            if (AdConfigManager.hasBlackConfig()) return

            // The holders start false and are shared with the observer, which lets it keep load
            // and play state across its separate callbacks.
            val videoLoaded = Ref.BooleanRef()
            val videoPlayed = Ref.BooleanRef()
            ToastUtils.show("正在加载视频")
            val videoAd = AdViewFactory.requestAd(adId)
            videoAd.observe(activity, VideoAdObserver(container, videoPlayed, adType, webView, callbackId, body_dialog2, activity, videoLoaded))
        } catch (e : Throwable) {
            e.printStackTrace()
        }
    }

    internal fun createSplashAd(activity: AppCompatActivity, splash_ad: FrameLayout, adName: String) {
        if (Constants.AD_SWITCH_STATE) return
        // Starts empty and is handed to the observer to hold the loaded splash ad.
        val adView = Ref.ObjectRef<AdView?>()
        // The container is transparent and screen sized, and gets a fresh view id. It is attached
        // to splash_ad before the request, so the observer already has a target when the ad
        // arrives.
        val container = FrameLayout(BaseActivity.activity).also {
            it.setBackgroundColor(0)
            it.layoutParams = FrameLayout.LayoutParams(ScreenUtils.getScreenWidth(), ScreenUtils.getScreenHeight())
            it.id = View.generateViewId()
        }
        splash_ad.addView(container)
        val splashAd = AdViewFactory.requestAd(adName)
        splashAd.observe(activity, SplashAdObserver(splash_ad, container, activity, adView))
    }

    internal fun createDialogAd(body_dialog2: FrameLayout?, activity: AppCompatActivity) {
        try {
            if (Constants.AD_SWITCH_STATE) return
            // Accumulation happens before the layout is built, so the totals shown below already
            // include this reward.
            WVJBWebViewHelper.totalGold += WVJBWebViewHelper.rewardGold
            body_dialog2?.removeAllViews()
            body_dialog2?.visibility = View.VISIBLE
            body_dialog2?.addView(activity.layoutInflater.inflate(R.layout.layout_dialog, null))
            body_dialog2?.findViewById<TextView>(R.id.tv_reward_gold)?.text = "恭喜获得" + WVJBWebViewHelper.rewardGold + " 金币"
            body_dialog2?.findViewById<TextView>(R.id.tv_total_gold)?.text = WVJBWebViewHelper.totalGold.toString()
            // Example: totalGold 2500 with ratio 10000 gives the text =0.25元.
            body_dialog2?.findViewById<TextView>(R.id.tv_total_yuan)?.text = "=" + (WVJBWebViewHelper.totalGold.toFloat() / WVJBWebViewHelper.ratio) + "元"
            var iv_double: ImageView? = body_dialog2?.findViewById(R.id.iv_double)
            val adContainer = body_dialog2?.findViewById<ConstraintLayout>(R.id.frame_ad)
            // Stores a one-element list of view ids on the ad container under the key
            // ad_self_render_click_views, for whatever reads that tag when rendering the ad.
            adContainer?.setTag(R.id.ad_self_render_click_views, listOf(R.id.abcdffg))
            iv_double?.visibility = View.GONE
            // Closing clears and hides the whole host. The next createDialogAd call starts from an
            // empty view again because it calls removeAllViews first.
            body_dialog2?.findViewById<TextView>(R.id.ad_self_render_close)?.setOnClickListener {
                body_dialog2?.removeAllViews()
                body_dialog2?.visibility = View.GONE
            }
            // The request uses dialogAdName2, so that name must be assigned before this dialog is
            // shown.
            val dialogAd = AdViewFactory.requestAd(WVJBWebViewHelper.dialogAdName2)
            dialogAd.observe(activity, DialogAdObserver(adContainer, body_dialog2))
        } catch (e : Throwable){
        }
    }

    /**
     * Created on first use and then shared by getUdi and boxTouristLogin.
     */
    val http: KueOkHttp by lazy {
        KueOkHttp()
    }

    /**
     * Requests permissions on the first call, then again only when more than 24 hours have passed
     * since the stored PERMISSION_TIME. The timestamp is rewritten after every request. For
     * example, a stored time 25 hours ago triggers a request and resets the clock, while 23 hours
     * ago does nothing.
     */
    @RequiresApi(Build.VERSION_CODES.M)
    internal fun requestPremission(activity: AppCompatActivity,) {
        // A default of 0L means permissions have never been requested, which selects the else
        // branch.
        val permissionTime = Kue.kue.getSp().getLong("PERMISSION_TIME", 0L)
        Logger.tag("PERMISSION").d("permissionTime = $permissionTime")
        if (permissionTime > 0) {
            Logger.tag("PERMISSION").d("System.currentTimeMillis() - permissionTime = ${System.currentTimeMillis() - permissionTime}")
            // ask again at most once a day
            if (System.currentTimeMillis() - permissionTime > 24 * 3600 * 1000) {
                Logger.tag("PERMISSION").d("requestPermission2")
                PermissionUtils.checkAndRequestPermissions(activity)
                val editor = Kue.kue.getSp().edit()
                editor.putLong("PERMISSION_TIME", System.currentTimeMillis())
                editor.apply()
            }
        } else {
            Logger.tag("PERMISSION").d("requestPermission1")
            PermissionUtils.checkAndRequestPermissions(activity)
            val editor = Kue.kue.getSp().edit()
            editor.putLong("PERMISSION_TIME", System.currentTimeMillis())
            editor.apply()
        }
    }

    /**
     * Builds request headers from constants, Build fields and the three arguments. uid is always
     * sent empty.
     */
    internal fun fillHeaders(
        udi: String,
        qid: String,
        yd_app_id: String
    ): Map<String, String> {
        // LinkedHashMap keeps insertion order, so the headers come out in the order written here.
        val headers = LinkedHashMap<String, String>()
        headers["Authorization"] = "Bearer "
        headers["Content-Type"] = "/x-www-form-urlencoded"
        headers["platform"] = "android"
        headers["ver"] = Constants.VERSION
        headers["udi"] = udi
        headers["uid"] = ""
        headers["device-brand"] = Build.BRAND
        headers["device-model"] = Build.MODEL
        headers["mid"] = Constants.MID
        headers["qid"] = qid
        headers["yd-app-id"] = yd_app_id
        return headers
    }

    /**
     * Parses ydAppId and qid from the JSON data. getString throws JSONException when either key is
     * missing, and nothing here catches it.
     */
    internal fun getUdi(callback: WVJBWebView.WVJBResponseCallback<Any>, data: String) {
        val appId = JSONObject(data).getString("ydAppId")
        val qid = JSONObject(data).getString("qid")
        // The signed input is the concatenation of the android id, the SIM IMEI, a fixed string
        // and the app id, in that order.
        val sign = SignHelper.sign(Constants.ANDROID_ID + DeviceRepository.getSimImei(BaseApplication.context) + "SIGN_SALT_PLACEHOLDER" + appId)
        // install_time is firstInstallTime divided by 1000, which converts milliseconds to
        // seconds. mac is always sent empty.
        val map: MutableMap<String?, String> = mutableMapOf(
            "ware_id" to Constants.ANDROID_ID,
            "mac" to "",
            "imei" to DeviceRepository.getSimImei(BaseApplication.context),
            "device_id" to DeviceRepository.getDeviceId(BaseApplication.context),
            "imei1" to DeviceRepository.getSimImei(BaseApplication.context, 0),
            "imei2" to DeviceRepository.getSimImei(BaseApplication.context, 1),
            "sign" to sign,
            "install_time" to (BaseApplication.context.packageManager.getPackageInfo(BaseApplication.context.packageName, 0).firstInstallTime / 1000).toString()
        )
        // GetUdiHandler receives the map, qid, app id and callback, so it has what it needs to
        // answer the page once the post completes.
        http.post<Any>(GetUdiHandler(map, qid, appId, callback))
    }

    internal fun boxTouristLogin(callback: WVJBWebView.WVJBResponseCallback<Any>, udi: String, qid: String, yd_app_id: String) {
        http.post<Any>(TouristLoginRequestBuilder(udi, qid, yd_app_id, callback))
    }

    /**
     * Type 1 maps to start_playing, type 2 maps to play_complete, and any other value maps to
     * click. The long event name goes to AdReportRepository and the short code goes to
     * ReportHelper under kb.
     */
    private fun adReport(type: Int, currentTimes: Int) {
        val event = when (type) {
            1 -> "start_playing"
            2 -> "play_complete"
            else -> "click"
        }
        val simpleEvent = when (type) {
            1 -> "sp"
            2 -> "pc"
            else -> "ck"
        }
        AdReportRepository.adReport(event, currentTimes.toString())
        ReportHelper.onEvent("kb", simpleEvent, listOf(currentTimes.toString()))
    }

    /**
     * Increments a persisted counter per event type and reports only when the new count equals the
     * configured target. For example, with a target of 3 the third call reports, and later calls
     * keep counting without reporting. A target of 0 or below is never reached.
     */
    internal fun saveTimes(type: Int) {
        val key = when (type) {
            1 -> "START_TIMES"
            2 -> "COMPLETE_TIMES"
            else -> "CLICK_TIMES"
        }
        val targetTimes = when (type) {
            1 -> Constants.START_PLAYING
            2 -> Constants.PLAY_COMPLETE
            else -> Constants.CLICK
        }
        // A missing key reads as 0, so the first call stores and compares 1.
        val lastTimes = Kue.kue.getSp().getInt(key, 0)
        val currentTimes = lastTimes + 1
        Logger.tag("saveTimes").d("type = $type , key = $key , targetTimes = $targetTimes , lastTimes = $lastTimes , currentTimes = $currentTimes ,")
        // The read and write are separate steps, so two overlapping calls can both read the same
        // lastTimes.
        val editor = Kue.kue.getSp().edit()
        editor.putInt(key, currentTimes)
        editor.apply()
        // report only once, when the count reaches the configured target
        if (currentTimes == targetTimes) {
            Logger.tag("saveTimes").d("adReport")
            adReport(type, currentTimes)
        }
    }

    /**
     * Wires every bridge name to its handler. It must run before the page invokes those names.
     * Most handlers receive the views they show or hide and the activity they need.
     */
    fun registerHandler(
        activity: AppCompatActivity,
        webview: WVJBWebView,
        root_view: ViewGroup,
        body_dialog: AroundMoveFrameLayout?,
        body_banner: ConstraintLayout?,
        fl_banner: FrameLayout?,
        error_click: ImageView?,
        amf_banner: AroundMoveFrameLayout,
        body_dialog2: FrameLayout?,
        body_dialog3: FrameLayout?,
        splash_ad: FrameLayout
    ) {
        val webSetting: WebSettings = webview.settings
        // Lets media start without a user tap, so playback triggered by bridge calls is not
        // blocked.
        webSetting.mediaPlaybackRequiresUserGesture = false

        webview.registerHandler("payByWX", PayByWxHandler)
        webview.registerHandler("goWebViewPage", GoWebViewPageHandler(activity))
        webview.registerHandler("goGamePage", GoGamePageHandler(activity))
        webview.registerHandler("bindWx", BindWxHandler)
        webview.registerHandler("wxLogin", WxLoginHandler)
        webview.registerHandler("goMiniProgram", GoMiniProgramHandler)
        webview.registerHandler("setValue", SetValueHandler)
        webview.registerHandler("valueGet", ValueGetHandler)
        webview.registerHandler("reportOnEvent", ReportOnEventHandler)
        webview.registerHandler("bigDataOnEvent", BigDataOnEventHandler)
        webview.registerHandler("bigDataOnOnceEvent", BigDataOnOnceEventHandler)
        webview.registerHandler("bigDataOnOnceEvent2", BigDataOnOnceEvent2Handler)
        webview.registerHandler("checkLogin", CheckLoginHandler)
        webview.registerHandler("refreshAndClear", RefreshAndClearHandler(activity, webview))
        webview.registerHandler("finishActivity", FinishActivityHandler(activity))
        webview.registerHandler("exitApp", ExitAppHandler(activity))
        webview.registerHandler("backApp", BackAppHandler(activity))
        webview.registerHandler("requestPermissions", RequestPermissionsHandler(activity))
        webview.registerHandler("getEquipmentInformation", GetEquipmentInformationHandler)
        webview.registerHandler("showNormalAdVideo", ShowNormalAdVideoHandler(activity, root_view, webview))
        webview.registerHandler("showInterScreenAd", ShowInterScreenAdHandler(activity, root_view))
        // shared between the show and close dialog handlers
        val popADView = Ref.ObjectRef<FrameLayout>()
        // Seeded with an empty FrameLayout so the holder has a value before either dialog handler
        // first reads it.
        popADView.element = FrameLayout(activity)
        webview.registerHandler("showNormalAdDialog", ShowNormalAdDialogHandler(body_dialog, popADView, activity))
        webview.registerHandler("closeNormalAdDialog", CloseNormalAdDialogHandler(popADView, body_dialog, webview))
        // This is a native click listener, not a bridge handler. It receives the banner body and
        // the root view so it can act on the banner area.
        error_click?.setOnClickListener(ErrorClickListener(body_banner, activity, root_view))
        webview.registerHandler("showBannerAd", ShowBannerAdHandler(body_banner, activity, fl_banner, amf_banner))
        webview.registerHandler("closeBannerAd", CloseBannerAdHandler(fl_banner, amf_banner, body_banner, webview))

        webview.registerHandler("touristLogin", TouristLoginHandler)
        webview.registerHandler("boxTouristLogin", BoxTouristLoginHandlerRegister)
        webview.registerHandler("phoneLogin", PhoneLoginHandler)
        webview.registerHandler("bindPhone", BindPhoneHandler)
        webview.registerHandler("sendCode", SendCodeHandler)
        webview.registerHandler("setGameVersion", SetGameVersionHandler)
        webview.registerHandler("shareLinkToWx", ShareLinkToWxHandler)
        webview.registerHandler("shareBitmapToWx", ShareBitmapToWxHandler(activity, webview))
        webview.registerHandler("vibrate", VibrateHandler)
        webview.registerHandler("downloadAPK", DownloadApkHandler)
        webview.registerHandler("getAdRate", GetAdRateHandler)
        webview.registerHandler("setGameStatus", SetGameStatusHandler(webview, activity))
        webview.registerHandler("getPhoneNumber", GetPhoneNumberHandler(activity))

        webview.registerHandler("showWidget", ShowWidgetHandler(activity))
        webview.registerHandler("getWidgetStatus", GetWidgetStatusHandler)

        // Each show and close pair shares the same container, so a close call acts on the view its
        // show call filled.
        webview.registerHandler("showNormalAdDialog2", ShowNormalAdDialog2Handler(body_dialog2, activity, webview, root_view))
        webview.registerHandler("closeNormalAdDialog2", CloseNormalAdDialog2Handler(body_dialog2, webview))

        webview.registerHandler("showNormalAdDialog3", ShowNormalAdDialog3Handler(body_dialog3, activity))
        webview.registerHandler("closeNormalAdDialog3", CloseNormalAdDialog3Handler(body_dialog3, webview))

        // Splash ads render into splash_ad, the container that createSplashAd also fills.
        webview.registerHandler("showSplashAd", ShowSplashAdHandler(activity, splash_ad))

        webview.registerHandler("showAgreement", ShowAgreementHandler(activity))
        webview.registerHandler("closeAgreement", CloseAgreementHandler)
    }
}
