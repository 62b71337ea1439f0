/*
 * Hosts the app's web game in a bridge-enabled WebView and gates startup behind a user agreement
 * dialog. onCreate only subscribes to AdSwitchLiveData. Once the agreement is accepted or not
 * needed, initAll starts the SDKs, subscribes to the live-data channels and loads the game page.
 * Each true value from UdiStateLiveData runs initData, which fetches a token, uploads device info
 * and re-registers the network receiver. Bind and login results, network changes, hot starts and
 * splash-ad triggers arrive as live data and reach the page through callHandler. Much of the
 * shared state lives in global Constants fields and shared preferences, so call order matters.
 */
package com.landevia.cyybfapp.component

import ad.AdPosition
import ad.AdResult
import ad.AdType
import ad.AdView
import ad.AdViewFactory
import ad.Config
import ad.OnAdEventListener
import ad.RequestState
import ad.repository.AdConfigManager

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Configuration
import android.content.res.Resources
import android.net.ConnectivityManager
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.webkit.WebSettings
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders

import cn.jpush.android.api.JPushInterface

import com.android.lib_js_cache.JsCacheWebViewClient
import com.android.lib_js_cache.utils.JsCacheUtils
import com.landevia.cyybfapp.R
import com.landevia.cyybfapp.application.MyApplication
import com.landevia.cyybfapp.livedata.FinishActivityLiveData
import com.landevia.cyybfapp.repository.MainRepository
import com.landevia.cyybfapp.utils.PermissionUtils
import com.landevia.cyybfapp.utils.PermissionUtils.ReportEvents
import com.landevia.cyybfapp.viewmodule.MainViewModel
import com.scholar.common.BaseActivity
import com.scholar.common.Kue.Companion.kue
import com.scholar.common.dialog.UserAgreementDialog
import com.scholar.common.livedata.AdSwitchLiveData
import com.scholar.common.livedata.AgreementLiveData
import com.scholar.common.livedata.ReloadWebLiveData
import com.scholar.common.livedata.UdiStateLiveData
import com.scholar.common.livedata.WxLoginStateLiveData
import com.scholar.common.util.Logger
import com.scholar.common.util.ScreenUtils
import com.scholar.common.util.ViewUtils
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import com.tencent.smtt.sdk.WebChromeClient
import com.tencent.smtt.sdk.WebView
import com.umeng.analytics.MobclickAgent

import component.ProgressView

import configs.Constants
import configs.H5
import configs.get
import configs.getCode
import configs.getMsg
import configs.http
import configs.sp

import data.NewUserInfoEntity

import helpers.ReportHelper

import java.util.Timer
import java.util.TimerTask

import kotlin.system.exitProcess

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import livedata.HotStartLiveData
import livedata.SSPStateLiveData
import livedata.WxBindStateLiveData

import selviria.device.Device

import org.json.JSONObject

import receiver.NetReceiver

import sdk.SdkManager

import utils.PackageUtils
import utils.download.DownloadAPKReceiver

import wakeup.sdk.core.WakeUpSdk
import wakeup.sdk.core.listener.BaseWakeUpAdapter

import wendu.WVJBWebView

/**
 * Every step after onCreate waits on live-data emissions, so the order in which the other
 * observers fire decides which init methods run and how often.
 */
class MainActivity : BaseActivity() {
    /*webview*/
    private lateinit var mWebView: WVJBWebView
    /**
     * Holds the view inflated by the latest successful splash request; each createSplashAd success
     * overwrites it.
     */
    private var adView: AdView? = null
    /**
     * Set by doShowSplash so that a later true from SSPStateLiveData does not show a second
     * cold-start splash. Hot starts call createSplashAd directly and ignore this flag.
     */
    private var showedSplash = false
    /**
     * Time in milliseconds of the back press that armed the double-press window. It starts at 0,
     * so the first press only arms the window.
     */
    private var lastBackPressed: Long = 0
    /**
     * Makes the load-end events fire once per activity, even though reloads bring progress back to
     * 100.
     */
    private var isLoadSuccess = false
    /**
     * Created on first access, which is the registerApp call in initSDK.
     */
    val iwxAPI: IWXAPI by lazy {
        WXAPIFactory.createWXAPI(this, Constants.WXAPP_ID, true)
    }
    private val viewModel: MainViewModel by lazy {
        ViewModelProviders.of(this).get(MainViewModel::class.java)
    }

    /**
     * Comes from the is_new field of the UDI response. It is set only when initData had to wait
     * for the UDI; otherwise it stays false. doShowSplash reads it.
     */
    private var isNew = false
    /**
     * Registered in initSDK for package-added broadcasts and unregistered in onDestroy.
     */
    var downloadAPKReceiver: DownloadAPKReceiver? = null
    /**
     * Replaced on every initData call and unregistered in onDestroy.
     */
    private var netReceiver: NetReceiver? = null
    private var textDetail = ""
    /**
     * The same adapter instance handles the launch intent in initSDK and each later intent in
     * onNewIntent.
     */
    private var wakeUpAdapter: BaseWakeUpAdapter = WakeUpAdapter()

    /**
     * Layout inflation and the agreement setup run inside one try block. A throwable is reported
     * as a fail event instead of crashing, and any steps after the failing one are skipped.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        try {
            ReportHelper.onOnlineEvent("un", "oc", listOf("start"))
            // Makes the system UI visible, clearing any fullscreen or hidden-navigation flags.
            window?.decorView?.systemUiVisibility = View.SYSTEM_UI_FLAG_VISIBLE
            setContentView(R.layout.activity_main)
            Constants.PUSH_TYPE = 1
            // Nothing starts here. initAgreement only subscribes to AdSwitchLiveData, so startup
            // waits until that live data holds a value.
            initAgreement()
            ReportHelper.onOnlineEvent("un", "oc", listOf("end"))
        } catch (e: Throwable) {
            ReportHelper.onOnlineEvent("un", "oc", listOf("fail", e.toString()))
        }
    }

    /**
     * 用户隐私协议
     */
    private fun initAgreement() {
        // The dialog cannot be cancelled, so the user has to pick agree or disagree.
        val mUserAgreementDialog = UserAgreementDialog(
            isCancelable = false,
            popupWindowUrl = "http://cdn.example/agreements/popup.html",
            userAgreeUrl = "http://cdn.example/agreements/user.html",
            secAgreeUrl = "http://cdn.example/agreements/secret.html"
        )

        // Agreeing saves AGREEMENT_SHOW before initAll runs. Later emissions and launches then
        // skip the dialog and go straight to initAll.
        mUserAgreementDialog.setAgreeCallback {
            val edit = kue.sp.edit()
            edit.putBoolean("AGREEMENT_SHOW", true)
            edit.apply()
            AgreementLiveData.postValue(true)
            initAll()
            mUserAgreementDialog.dismissAllowingStateLoss()
        }
        // Declining finishes the activity and ends the process with status 0, so no app code keeps
        // running.
        mUserAgreementDialog.setUnAgreeCallBack {
            mUserAgreementDialog.dismissAllowingStateLoss()
            finish()
            exitProcess(0)
        }
        // The emitted value is ignored; Constants.AD_SWITCH_STATE decides. Example: switch true
        // and AGREEMENT_SHOW false shows the dialog, switch true and flag true runs initAll,
        // switch false runs initAll without any dialog. Each emission repeats this choice.
        AdSwitchLiveData.observe(this, Observer {
            val hasClickAuth = kue.sp.getBoolean("AGREEMENT_SHOW", false)

            if (Constants.AD_SWITCH_STATE) {
                if (hasClickAuth) {
                    ReportHelper.onOnlineEvent("un", "am", listOf("ns2"))
                    initAll()
                } else {
                    ReportHelper.onOnlineEvent("un", "am", listOf("s"))
                    mUserAgreementDialog.show(supportFragmentManager, "agreementDialog")
                }
            } else {
                ReportHelper.onOnlineEvent("un", "am", listOf("ns1"))
                initAll()
            }
        })

    }

    /**
     * 所有逻辑
     */
    private fun initAll() {

        // The start time is stored for later timing. The new device id is read synchronously so
        // Constants.UDI_NEW is set before the SDKs start.
        MyApplication.startTime = System.currentTimeMillis()
        ReportHelper.onOnlineEvent("un", "shp", listOf("start"))
        ReportHelper.onOnlineEvent("un", "gun", listOf("start"))
        Constants.UDI_NEW = Device.getNewDeviceId()
        ReportHelper.onOnlineEvent("un", "gun", listOf("end"))
        // For a widget launch, the saved widget URL is handed to WVJBWebViewHelper before initView
        // registers the bridge handlers.
        val widgetFlag = intent.getStringExtra("type") == "widget"
        if (widgetFlag) {
            val widgetId = kue.sp.getString("WIDGET_ID", "")
            //onEvent widgetId 0:失败 1:监听成功 2:打开
            ReportHelper.onEvent("wg", "aa", listOf(widgetId, "1"))
            WVJBWebViewHelper.widgetUrl = kue.sp.getString("WIDGET_H5URL", "")
        }
        // The field is assigned here, but the other methods look the view up again by id.
        mWebView = findViewById(R.id.webview)
        // At cold start, a deep link whose query has from=commercialization only marks syhUrl as
        // "ad". onNewIntent instead opens the panel directly. Example: a data URI ending in
        // ?from=commercialization matches, while one without that parameter leaves syhUrl
        // unchanged.
        if (!intent?.dataString.isNullOrEmpty()) {
            Logger.tag("MainActivity").log("onCreate-" + intent.dataString)
            if (android.net.Uri.parse(intent.dataString)
                    ?.getQueryParameter("from") == "commercialization"
            ) {
                WVJBWebViewHelper.syhUrl = "ad"
            }
        }

        // The order is SDKs, then observers, then the view. The game URL is loaded last, after all
        // live-data observers are registered.
        initSDK()
        initLiveData()
        initView()
    }

    /**
     * 页面数据初始化
     */
    private fun initData() {
        // Runs on every true from UdiStateLiveData, so the receiver registration, token request
        // and device upload repeat each time.
        initNetReceiver()
        // Resetting this flag lets network-change reloads and the cold-start splash happen again
        // until something sets it to true.
        Constants.GAME_ISLOADED = false

        GlobalScope.launch {
        }

        // Only schedules the check; the work runs 20 seconds later on a timer thread.
        reportJingpin()
        // 第一次优先获取udi
        if (Constants.UDI.isEmpty()) {
            ReportHelper.onOnlineEvent("un", "gu", listOf("start"))
            viewModel.UDI.observe(this, Observer {
                if (it.udi.isNotEmpty()) {
                    ReportHelper.onOnlineEvent("un", "gu", listOf("end"))
                    getToken()
                    saveDevice()
                } else {
                    ReportHelper.onOnlineEvent(
                        "un",
                        "gu",
                        listOf("fail", "${it.errorCode}-${it.errorMessage}")
                    )
                    toast("初始化设备信息失败，请稍后再试！")
                }
                // Assigned on both success and failure, before doShowSplash can read it.
                isNew = it.is_new
            })
        } else {
            // A UDI is already known, so both calls go ahead at once.
            getToken()
            saveDevice()
        }

        // Push setup, the status requests and the push registration ID upload run whether or not
        // the UDI has arrived.
        viewModel.initPush()
        getWidgetStatus()
        getJGStatus()
        MainRepository.uploadJiGuangCID(JPushInterface.getRegistrationID(context))
    }

    /**
     * 初始化LiveData监听
     */
    private fun initLiveData() {
        //加载广告
        SSPStateLiveData.observe(this, Observer {
            // Writing false back uses up the trigger, so a value delivered again after
            // re-subscription does not show another splash.
            if (it == true) {
                Logger.tag("initAd").log("SSPStateLiveData.observe(true)")
                SSPStateLiveData.value = false
                if (showedSplash) {
                    return@Observer
                }
                doShowSplash()
            }
        })
        HotStartLiveData.observe(this, Observer {
            // A positive value marks a hot start. It is reset to -1 so it is handled once, then a
            // splash is requested and a battery-optimization exemption is asked for.
            if (it > 0) {
                HotStartLiveData.value = -1
                Logger.tag("HotStartLiveData").log("it=$it")
                ReportHelper.onOnlineEvent("on", "o", listOf())
                createSplashAd("game_${Constants.AD_NAME_MID}_all_kaiping")

                PermissionUtils.requestIgnoreBatteryOptimization(this)
            }
        })

        //微信绑定监听
        WxBindStateLiveData.observe(this, Observer {
            // A result that arrives before the activity is resumed waits: onResume posts it again.
            // A handled result is cleared, so a later activity gets no replay of it.
            if (it == null || lifecycle.currentState != Lifecycle.State.RESUMED) {
                return@Observer
            } else {
                // Response code 0 means success. The user fields are copied from the parsed entity
                // into Constants. The server's data object, with the openId, unionId and profile
                // fields added, is then passed to the page's bindWxCallBack handler.
                WxBindStateLiveData.value = null
                //绑定微信
                when {
                    it.getCode() == 0 -> {
                        //绑定成功
                        Constants.apply {
                            UID = it.get(NewUserInfoEntity::class.java).id
                            TOKEN = it.get(NewUserInfoEntity::class.java).token
                            BIND_PHONE = it.get(NewUserInfoEntity::class.java).phone
                            BIND_WX = it.get(NewUserInfoEntity::class.java).wx
                            USER_NAME = it.get(NewUserInfoEntity::class.java).name
                            HEAD_IMG = it.get(NewUserInfoEntity::class.java).head_img
                        }

                        // The page receives the server data with the five Constants values added
                        // to it, overwriting any keys of the same name.
                        val js = JSONObject(it.getData())

                        js.apply {
                            put("openId", Constants.WX_OPENID)
                            put("unionId", Constants.WX_UNIONID)
                            put("wx", Constants.BIND_WX)
                            put("user_name", Constants.USER_NAME)
                            put("head_img", Constants.HEAD_IMG)
                        }

                        findViewById<WVJBWebView>(R.id.webview)?.callHandler(
                            "bindWxCallBack",
                            js
                        )
                        toast("绑定微信成功！")


                    }
                    else -> {

                        // On failure the handler receives 0 instead of an object. The server
                        // message is shown only when it is non-empty.
                        findViewById<WVJBWebView>(R.id.webview)?.callHandler(
                            "bindWxCallBack",
                            0
                        )
                        if (!TextUtils.isEmpty(it.getMsg())) it.getMsg()?.let { msg -> toast(msg) }
                    }
                }

            }
        })

        //微信登录
        WxLoginStateLiveData.observe(this, Observer {
            // Follows the same flow as the bind observer, including the wait for RESUMED and the
            // repost in onResume. Success also sets LOGIN_TYPE to 3 and shows no toast.
            if (it == null || lifecycle.currentState != Lifecycle.State.RESUMED) {
                return@Observer
            } else {
                WxLoginStateLiveData.value = null
                when {
                    it.getCode() == 0 -> {
                        //登录成功
                        Constants.apply {
                            UID = it.get(NewUserInfoEntity::class.java).id
                            TOKEN = it.get(NewUserInfoEntity::class.java).token
                            BIND_PHONE = it.get(NewUserInfoEntity::class.java).phone
                            BIND_WX = it.get(NewUserInfoEntity::class.java).wx
                            USER_NAME = it.get(NewUserInfoEntity::class.java).name
                            HEAD_IMG = it.get(NewUserInfoEntity::class.java).head_img
                            LOGIN_TYPE = 3
                        }
                        val js = JSONObject(it.getData())

                        js.apply {
                            put("openId", Constants.WX_OPENID)
                            put("unionId", Constants.WX_UNIONID)

                            put("wx", Constants.BIND_WX)
                            put("user_name", Constants.USER_NAME)
                            put("head_img", Constants.HEAD_IMG)
                        }

                        findViewById<WVJBWebView>(R.id.webview)?.callHandler(
                            "wxLoginCallBack",
                            js
                        )

                    }
                    else -> {

                        findViewById<WVJBWebView>(R.id.webview)?.callHandler(
                            "wxLoginCallBack",
                            0
                        )
                        if (!TextUtils.isEmpty(it.getMsg())) it.getMsg()?.let { msg -> toast(msg) }


                    }
                }

            }
        })

        //网络变化时，重新刷新h5页面
        ReloadWebLiveData.observe(this, Observer {
            // The trigger is used up. Once GAME_ISLOADED is true, network changes no longer reload
            // the page.
            if (it) {
                ReloadWebLiveData.value = false
                if (!Constants.GAME_ISLOADED) reloadWebView("url_refresh_networkchange")
            }
        })
        //接收udi刷新
        UdiStateLiveData.observe(this, Observer {
            // Every true reruns initData; false is ignored.
            Logger.tag("3.3.3").log("UdiStateLiveData$it")
            if (it) initData()
        })

        // Whatever value is posted is passed unchanged to the page's showPanel handler.
        FinishActivityLiveData.observe(this, Observer {
            findViewById<WVJBWebView>(R.id.webview)?.callHandler(
                "showPanel",
                it
            )
        })
    }


    /**
     * 网络变化监听
     */
    private class NetCommonListener(context: Context?) :
        NetReceiver.NetChangeListener(context) {

        /**
         * Only disConnectedToWifi and disConnectedToGprs act, by posting true to
         * ReloadWebLiveData. Every other callback only logs. The class is nested, not inner, so it
         * holds only the context it is given.
         */
        override fun onNetWorkOpenWifi() {
            Logger.tag("NetCommonListener").log("onNetWorkOpenWifi")
        }

        override fun onNetWorkOpenGprs() {
            Logger.tag("NetCommonListener").log("onNetWorkOpenGprs")
        }

        override fun onNetWorkDisConnected() {
            Logger.tag("NetCommonListener").log("onNetWorkDisConnected")

        }

        override fun gprsToWifi(typeName: String, wifiName: String) {
            Logger.tag("NetCommonListener")
                .log("gprsToWifi - $typeName - $wifiName")
        }

        override fun wifiToGprs(wifiName: String, typeName: String) {
            Logger.tag("NetCommonListener")
                .log("wifiToGprs - $typeName - $wifiName")
        }

        override fun asSameNetWork(beforeType: Int, afterType: Int) {
            Logger.tag("NetCommonListener")
                .log("asSameNetWork - $beforeType - $afterType")
        }

        override fun disConnectedToWifi(wifiName: String) {
            Logger.tag("NetCommonListener")
                .log("disConnectedToWifi - $wifiName")
            //断网通知刷新h5页面
            ReloadWebLiveData.postValue(true)
        }

        override fun disConnectedToGprs(typeName: String) {
            Logger.tag("NetCommonListener")
                .log("disConnectedToGprs - $typeName")
            // postValue hands the value to the main thread later, so the reload runs after this
            // callback returns and only while the activity observes.
            ReloadWebLiveData.postValue(true)
        }

        override fun wifiToDisConnected(wifiName: String) {
            Logger.tag("NetCommonListener")
                .log("wifiToDisConnected - $wifiName")
        }

        override fun gprsToDisConnected(typeName: String) {
            Logger.tag("NetCommonListener")
                .log("gprsToDisConnected - $typeName")
        }
    }

    private fun initNetReceiver() {
        val filter = IntentFilter()
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION)

        // A second initData replaces the receiver that the first one registered.
        netReceiver?.let { unregisterReceiver(it) }
        // The listener and the receiver both get this activity as their context.
        netReceiver = NetReceiver(
            NetCommonListener(
                this
            ), this
        )
        // Listens for the connectivity-change broadcast only.
        registerReceiver(netReceiver, filter)
    }


    /**
     * 初始化sdk
     */
    private fun initSDK() {
        // Any throwable is swallowed. An SDK that fails to start is logged and skipped; a failure
        // in a later step skips the steps after it, such as the package receiver and app registration.
        try {
            runCatching {
                // init is called before start. A failure in either is logged, and the receiver and
                // wake-up setup below still run.
                SdkManager.getInstance().init(this)
                SdkManager.getInstance().start(this, SdkInitCallback)
            }.onFailure { Logger.tag("initSDK").log(it.toString()) }

            downloadAPKReceiver = DownloadAPKReceiver()
            val filter = IntentFilter()
            // Package-added broadcasts carry a package: data URI, so the filter needs the package
            // scheme to match them.
            filter.addAction("android.intent.action.PACKAGE_ADDED")
            filter.addDataScheme("package")
            registerReceiver(downloadAPKReceiver, filter)

            // Handles wake-up data in the launching intent; onNewIntent does the same for each
            // later intent.
            WakeUpSdk.handleWakeUp(intent, wakeUpAdapter)
            WakeUpSdk.registerCallback(SdkIntentCallback)
            iwxAPI.registerApp(Constants.WXAPP_ID)
        } catch (e: Throwable) {
        }
    }

    /**
     * 初始化界面
     */
    private fun initView() {
        // Rounds the banner container's corners by 6dp converted to pixels.
        ViewUtils.setRadius(
            findViewById<FrameLayout>(R.id.fl_banner),
            ScreenUtils.dp2px(6f).toInt()
        )
        // The clients and settings are set before the handlers are registered and before the first
        // loadUrl, so the first load already uses them.
        initWebView()
        //初始化桥
        WVJBWebViewHelper.registerHandler(
            this,
            findViewById(R.id.webview),
            findViewById(R.id.root_view),
            findViewById(R.id.body_dialog),
            findViewById(R.id.body_banner),
            findViewById(R.id.fl_banner),
            findViewById(R.id.error_click),
            findViewById(R.id.amf_banner),
            findViewById(R.id.body_dialog2),
            findViewById(R.id.body_dialog3),
            findViewById(R.id.fl_ad)

        )
        // The game page is loaded once here. Later loads go through reloadWebView.
        findViewById<WVJBWebView>(R.id.webview)?.loadUrl(H5.GAME_URL)
    }

    private inner class MyWebCromeClient : WebChromeClient() {
        /**
         * Below 100 the bar shows the percentage. At 100 the bar and the background image are
         * hidden, and the load-end events are reported only the first time.
         */
        override fun onProgressChanged(view: WebView, newProgress: Int) {
            Logger.tag("onProgressChanged").log("${view.url}-$newProgress%")
            if (newProgress == 100) {
                Logger.tag("onProgressChanged").log("${view.url}-100%")
                if (!isLoadSuccess) {
                    isLoadSuccess = true
                    ReportHelper.onOnlineEvent("un", "lu", listOf("end"))
                    ReportHelper.onOnlineEvent("un", "shp", listOf("end"))
                }
                findViewById<ProgressView>(R.id.progressView)?.visibility = View.GONE
                findViewById<ImageView>(R.id.iv_bg).visibility = View.GONE


            } else {
                findViewById<ProgressView>(R.id.progressView)?.progress = newProgress
            }
            super.onProgressChanged(view, newProgress)
        }
    }

    /**
     * 初始化webview
     */
    private fun initWebView() {

        // Returns early when context is null; the client setup below relies on a non-null context.
        if (context == null) return
        findViewById<WVJBWebView>(R.id.webview)?.run {
            // Renders the page on a hardware layer.
            setLayerType(View.LAYER_TYPE_HARDWARE, null)
        }
        findViewById<WVJBWebView>(R.id.webview)?.webChromeClient =
            MyWebCromeClient()

        WebView.setWebContentsDebuggingEnabled(false)
        // The client gets the current and old game URLs and the local resource setting. Its
        // failure callback reports the message and reloads the game URL, so every load failure
        // leads to a new load.
        findViewById<WVJBWebView>(R.id.webview)?.webViewClient =
            JsCacheWebViewClient(
                context!!,
                H5.GAME_URL,
                H5.OLD_GAME_URL,
                Constants.GAME_LOCAL_RES
            ) { s: String ->
                ReportHelper.onOnlineEvent("un", "lu", listOf("fail", s))
                reloadWebView("url_refresh_loadfail")
            }

        JsCacheUtils.setGameUrl(H5.GAME_URL)

        // Turns on file access, the app cache and DOM storage, and keeps the default cache mode.
        findViewById<WVJBWebView>(R.id.webview)?.settings?.apply {
            allowFileAccess = true
            setAppCacheEnabled(true)
            cacheMode = WebSettings.LOAD_DEFAULT
            domStorageEnabled = true
        }
    }

    /**
     * 重新加载游戏页面
     */
    private fun reloadWebView(from: String) {
        // Only "url_refresh_loadfail" counts as a load failure; every other source, such as the
        // network-change refresh, reports the other event. Loading then stops and restarts from
        // the game URL.
        if (from == "url_refresh_loadfail") {
            ReportHelper.onEvent("ur", "url", listOf())
        } else {
            ReportHelper.onEvent("ur", "urn", listOf())
        }
        findViewById<WVJBWebView>(R.id.webview)?.stopLoading()
        findViewById<WVJBWebView>(R.id.webview)?.loadUrl(
            H5.GAME_URL
        )
    }

    /**
     * 获取token
     * 上报引导页
     */
    private fun getToken() {
        //启动上报
        ReportHelper.onOnlineEvent("on", "o", listOf())
        //时间上报
        ReportHelper.onOnlineEvent("nu", "nud", listOf("", "0"))
        // Preloads the splash slot config under the same key that createSplashAd and doShowSplash
        // use, before the token request.
        AdConfigManager.preLoadSSPConfig("game_${Constants.AD_NAME_MID}_all_kaiping")
        ReportHelper.onOnlineEvent("un", "gt", listOf("start"))
        // The callback is given this activity.
        kue.http.post<Any>(TokenCallback(this))
    }

    private fun getJGStatus() {
        kue.http.get<Any>(JGStatusCallback)
    }

    /**
     * 获取小组件状态
     */
    private fun getWidgetStatus() {
        kue.http.get<Any>(WidgetStatusCallback)
    }

    /**
     * 页面setResume
     */
    override fun onResume() {
        MobclickAgent.onPageStart(MainActivity::class.java.simpleName)
        // Resumes the page and its timers and switches music on with 1; onPause sends 0.
        findViewById<WVJBWebView>(R.id.webview)?.apply {
            onResume()
            resumeTimers()
            callHandler("toggleMusic", 1)
        }


        super.onResume()
        // These reposts come after super.onResume. postValue delivers later on the main thread,
        // when the lifecycle is RESUMED, so a result skipped while paused passes the observer's
        // RESUMED check this time.
        WxBindStateLiveData.value?.let { WxBindStateLiveData.postValue(it) }
        WxLoginStateLiveData.value?.let { WxLoginStateLiveData.postValue(it) }
    }

    /**
     * 页面setPause
     */
    override fun onPause() {
        MobclickAgent.onPageEnd(MainActivity::class.java.simpleName)

        // Music is switched off and the timers are paused before super.onPause.
        findViewById<WVJBWebView>(R.id.webview)?.apply {
            callHandler("toggleMusic", 0)
            pauseTimers()
        }
        super.onPause()
    }

    /**
     * 页面destory
     */
    override fun onDestroy() {
        super.onDestroy()
        // Unregisters both receivers that initNetReceiver and initSDK registered.
        netReceiver?.let { unregisterReceiver(it) }
        downloadAPKReceiver?.let { unregisterReceiver(it) }
        // Marks IS_APP_RUN as "1" when the activity is destroyed.
        val edit = kue.sp.edit()
        edit.putString("IS_APP_RUN", "1")
        edit.apply()
        val webView = findViewById<WVJBWebView>(R.id.webview)
        // The WebView is detached from its parent first, then loaded with a blank page, its
        // history and cache cleared, and destroyed.
        if (findViewById<WVJBWebView>(R.id.webview) != null) {
            if (findViewById<WVJBWebView>(R.id.webview).parent != null) {
                val parent = findViewById<WVJBWebView>(R.id.webview).parent as ViewGroup
                parent.removeView(findViewById<WVJBWebView>(R.id.webview))
            }
            webView.loadUrl("about:blank")
            webView.clearHistory()
            webView.clearCache(true)
            webView.destroy()
        }
    }


    /**
     * 页面推送跳转
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // pushGo rewrites the extras of the intent passed in here. Wake-up handling then runs on
        // the same intent.
        pushGo(intent)
        WakeUpSdk.handleWakeUp(intent, wakeUpAdapter)
        if (!intent?.dataString.isNullOrEmpty()) {
            Logger.tag("MainActivity")
                .log("onNewIntent-" + intent?.dataString)
            // A commercialization deep link arriving while the activity is running opens the panel
            // named "ad" through showPanel.
            if (android.net.Uri.parse(intent?.dataString)
                    ?.getQueryParameter("from") == "commercialization"
            ) {
                val resultData = JSONObject()
                resultData.put("name", "ad")
                findViewById<WVJBWebView>(R.id.webview)?.callHandler(
                    "showPanel",
                    resultData
                )

                Logger.tag("showPanel")
                    .log(resultData.toString())
            }
        }

        // A notification launch reports the saved NOTIFY_ID and opens the panel named by the
        // intent's name extra. A widget launch reports status "2" and opens the panel from the
        // saved WIDGET_H5URL.
        if (intent?.getStringExtra("type") == "notification") {
            Logger.tag("MainActivity").log("report : notification")
            ReportHelper.onEvent(
                "no", "nos",
                listOf(kue.sp.getString("NOTIFY_ID", ""))
            )
            val resultData = JSONObject()
            resultData.put("name", intent.getStringExtra("name"))
            findViewById<WVJBWebView>(R.id.webview)?.callHandler(
                "showPanel",
                resultData
            )
        } else if (intent?.getStringExtra("type") == "widget") {
            //onEvent widgetId 0:失败 1:监听成功 2:打开
            ReportHelper.onEvent(
                "wg",
                "aa",
                listOf(kue.sp.getString("WIDGET_ID", ""), "2")
            )
            val resultData = JSONObject()
            resultData.put("name", kue.sp.getString("WIDGET_H5URL", ""))
            findViewById<WVJBWebView>(R.id.webview)?.callHandler(
                "showPanel",
                resultData
            )
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            // Stores the request time, then reports agree when checkBatteryOptimization returns 1
            // and refuse for any other value. Other request codes are ignored.
            PermissionUtils.REQUEST_BATTERY_OPTIMIZATION -> {
                PermissionUtils.setLastRequestTime(System.currentTimeMillis())
                val checkBatteryOptimization = PermissionUtils.checkBatteryOptimization(this)
                if (checkBatteryOptimization == 1) {
                    ReportHelper.onEvent(ReportEvents.EVENT_BATTERY_OPT, ReportEvents.EVENT_AGREE, listOf())
                } else {
                    ReportHelper.onEvent(ReportEvents.EVENT_BATTERY_OPT, ReportEvents.EVENT_REFUSE, listOf())
                }
            }
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // The permission request is followed straight away by the battery optimization request.
        if (requestCode == PermissionUtils.REQUEST_PERMISSIONS) {
            // Stores the request time before asking for the battery exemption.
            PermissionUtils.setLastRequestTime(System.currentTimeMillis())
            PermissionUtils.requestIgnoreBatteryOptimization(this)
        }
    }


    /**
     * 5秒内点2次通知H5
     */
    override fun onBackPressed() {
        // 获取当前时间的毫秒数
        if (System.currentTimeMillis() - lastBackPressed < 5000) {
            // super is never called, so back never closes the activity. Example: presses at 0 ms
            // and 3000 ms call returnBackStageCallBack. Presses at 0 ms and 6000 ms only re-arm
            // the window at 6000. The time is not re-armed after a callback, so a third press at
            // 4000 ms also fires.
            findViewById<WVJBWebView>(R.id.webview)?.callHandler("returnBackStageCallBack")
        } else {
            lastBackPressed = System.currentTimeMillis()
        }

    }

    /**
     * 重写Resource
     */
    override fun getResources(): Resources {
        // Every call resets the configuration to defaults, so system settings such as font scale
        // are not applied to this activity's resources.
        val res = super.getResources()
        val config = Configuration()
        config.setToDefaults()
        res.updateConfiguration(config, res.displayMetrics)
        return res
    }

    /**
     * 创建开屏广告
     * @param sspName
     */
    private fun createSplashAd(sspName: String) {
        // Returns at once when AD_SWITCH_STATE is true, so splash ads are requested only when the
        // switch is off.
        if (Constants.AD_SWITCH_STATE) return
        // Each call adds a new transparent full-screen container to fl_ad and shows fl_ad and
        // ad_body before the request.
        val frameLayout = FrameLayout(activity)
        frameLayout.setBackgroundColor(0x00000000)
        frameLayout.layoutParams = FrameLayout.LayoutParams(
            ScreenUtils.getScreenWidth(),
            ScreenUtils.getScreenHeight()
        )
        frameLayout.id = View.generateViewId()
        findViewById<FrameLayout>(R.id.fl_ad).addView(frameLayout)
        findViewById<FrameLayout>(R.id.fl_ad).visibility = View.VISIBLE
        findViewById<RelativeLayout>(R.id.ad_body).visibility = View.VISIBLE
        // The returned helper is observed with this activity's lifecycle below. It also drives the
        // fallback to the next ad.
        val helper = AdViewFactory.requestAd(sspName)
        val value = Observer<AdResult> { result ->
            when (result.status) {
                RequestState.SUCCESS -> {
                    // Builds the ad view from the result. A null view ends handling with the
                    // overlay still visible.
                    adView = result.data?.inflater?.act(activity)
                    if (adView == null) return@Observer
                    adView?.setPosition(AdPosition.SPLASH)
                    adView?.adType = AdType.TP_AD
                    adView?.campaignId = "0"
                    adView?.zoneId = "0"
                    adView?.setAdEventListener(object : OnAdEventListener() {
                        override fun onAdError(errCode: Int, msg: String?) {
                            Logger.tag("onAdError").log("errCode=$errCode,msg=$msg")
                            // With more than one ad id, the next one is requested when hasNext is
                            // true. With one id or none, a slot name containing "NULL" switches to
                            // the default splash key and requests again. Example: 3 ids with
                            // hasNext true requests the next ad. One id with a name without NULL
                            // only reports the failure.
                            if (result.data?.adIds?.size ?: 0 > 1) {
                                helper.hasNext?.let {
                                    if (it) {
                                        helper.nextAd(cacheAd = true)
                                    }
                                }
                            } else {
                                if (sspName.contains("NULL")) {
                                    helper.ospKey = "game_${Constants.AD_NAME_MID}_all_kaiping"
                                    helper.nextAd(cacheAd = true)
                                }
                            }
                            //上报广告失败
                            ReportHelper.onOnlineEvent(
                                "as", "kpf", listOf(
                                    errCode.toString(),
                                    msg ?: ""
                                )
                            )

                        }

                        @SuppressLint("CheckResult")
                        override fun onAdShow() {
                            super.onAdShow()
                            //上报广告展示
                            ReportHelper.onOnlineEvent("as", "kps", listOf())
                            // The close button appears with the ad. Tapping it hides the button
                            // and clears the container and the whole overlay.
                            findViewById<ImageView>(R.id.close_ad).run {
                                visibility = View.VISIBLE
                                setOnClickListener {
                                    visibility = View.GONE
                                    frameLayout.removeAllViews()
                                    this@MainActivity.findViewById<FrameLayout>(R.id.fl_ad).removeAllViews()
                                    this@MainActivity.findViewById<RelativeLayout>(R.id.ad_body).visibility =
                                        View.GONE
                                }
                            }
                            // doFinally runs when the countdown chain completes, errors or is
                            // disposed, and hides the overlay in each case.
                            setProgress(Config.getSplashTime(activity).toInt())
                                .doFinally {
                                    findViewById<ImageView>(R.id.close_ad).visibility = View.GONE
                                    findViewById<FrameLayout>(R.id.fl_ad).removeAllViews()
                                    findViewById<RelativeLayout>(R.id.ad_body).visibility =
                                        View.GONE
                                }.subscribe()
                        }

                        override fun onAdClicked() {
                            super.onAdClicked()
                            //上报广告点击
                            ReportHelper.onOnlineEvent("as", "kpc", listOf())

                        }

                        override fun onAdDismiss() {
                            super.onAdDismiss()
                        }
                    })
                }
                // A slot name containing "NULL" with fewer than two ids stops here. Otherwise more
                // than one id requests the next ad when hasNext is true.
                RequestState.FAIL -> {
                    //开屏全为NULL 走游戏开屏不服务端配置
                    if (sspName.contains("NULL")
                        && (result.data?.adIds?.size ?: 0) < 2
                    ) return@Observer
                    //开屏拉取失败切换，或者热启动第三位继续拉取
                    if (result.data?.adIds?.size ?: 0 > 1) {
                        helper.hasNext?.let {
                            if (it) {
                                helper.nextAd(cacheAd = true)
                            }
                        }
                    } else {
                        if (sspName.contains("NULL")) {
                            helper.ospKey = "game_${Constants.AD_NAME_MID}_all_kaiping"
                            helper.nextAd(cacheAd = true)
                        }
                    }
                }
                // No action is taken while loading.
                RequestState.LOADING -> {
                }
            }
        }

        helper.observe(this, value)
    }

    /**
     * @desc 显示开屏广告，判断是否是首登，首登直接跳过，第二次走广告，只走一次开屏广告，切后台在回来只走热展示逻辑
     **/
    private fun doShowSplash() {
        // The flag is set before the checks, so a skipped splash also counts as shown.
        showedSplash = true
        val isStartFirst = kue.sp.getBoolean("IS_FIRST_START", true)
        val newUdiFirstStart = AdConfigManager.getExtendString(
            "game_${Constants.AD_NAME_MID}_all_kaiping",
            "newudi_kaiping_Firststart"
        )
        // Skips the splash only when all three hold: a new device, IS_FIRST_START true (its
        // default when absent) and the remote value "0". Example: new, flag absent and value "1"
        // still shows the splash.
        if (isNew && isStartFirst && newUdiFirstStart == "0") return
        // No splash once the game has loaded.
        if (Constants.GAME_ISLOADED) return
        Logger.tag("creteSplashAd").log("doShowSplash")
        createSplashAd("game_${Constants.AD_NAME_MID}_all_kaiping")
    }

    /**
     * 上报竞品
     */
    private fun reportJingpin() {
        // The task runs once, 20,000 ms later, on the timer's own thread, so the postCompetitor
        // call runs off the main thread.
        val timer = Timer()
        timer.schedule(object : TimerTask() {
            override fun run() {
                val map = MainRepository.postCompetitor()
                //没有需要检测的包直接退出
                if (map != null && map.isNotEmpty()) {
                    try {
                        val set = mutableSetOf<String>()
                        val list =
                            PackageUtils.getInstalledPackages(this@MainActivity, 0)
                        list.forEach {
                            if (map.containsKey(it.packageName)) {
                                set.add(map[it.packageName].toString())
                            }
                        }
                        //存在竞品包名
                        if (set.isNotEmpty()) {
                            ReportHelper.onEvent("pk", set.joinToString(","), listOf())
                        }
                    } catch (e: Exception) {
                    }
                }
            }
        }, 20 * 1000)

    }

    /**
     * 上传设备信息
     */
    private fun saveDevice() {
        // Runs in GlobalScope, so it is not cancelled when the activity is destroyed.
        GlobalScope.launch {
            ViewModelProviders.of(this@MainActivity).get(MainViewModel::class.java)
                .saveDevice()
        }
    }

    /**
     * 接收 推送跳转
     */
    private fun pushGo(intent: Intent?) {
        try {
            // A push extra that is already present is kept as it is and ends the method.
            if (!intent?.getStringExtra("push").isNullOrEmpty()) {
                intent?.putExtra("push", intent.getStringExtra("push")!!)
                return
            }
            // A non-blank jumpUri is moved into the push extra and removed. A blank jumpUri still
            // ends the method without changes.
            if (!intent?.getStringExtra("jumpUri").isNullOrEmpty()) {
                val stringExtra = intent?.getStringExtra("jumpUri")

                if (!stringExtra.isNullOrBlank()) {
                    Constants.intentKey = "push"
                    Constants.intentValue = stringExtra
                    intent?.putExtra("push", stringExtra)
                    intent?.removeExtra("jumpUri")
                }
                return
            }
            // With neither extra present, a pending key of "push" re-applies the saved
            // intentValue.
            when (Constants.intentKey) {
                "none" -> Constants.intentKey = "none"
                "push" -> intent?.putExtra("push", Constants.intentValue)
            }

        } catch (e: Throwable) {
            e.printStackTrace()
        } finally {
            // This runs even after the early returns, so intentKey is always "none" once pushGo
            // finishes.
            Constants.intentKey = "none"
        }
    }

    override fun finish() {
        super.finish()
        // Turns off the exit animation.
        overridePendingTransition(0, 0)
    }
}
