/*
 * Loads and shows an Umeng interstitial ad for a slot id. create either takes a ready instance
 * from the base-class cache or starts an asynchronous load that stores the result in adDisplay,
 * initializing the SDK first if needed. loadAD binds the container and shows whichever instance
 * exists; if none has arrived yet, it records lazyLoad in showOnLoad so the load callback shows
 * the ad itself. showAd routes exposure, click and error events to the base-class callbacks before
 * showing on an Activity.
 */
package selviria.ad.view.um

import ad.AdView

import android.app.Activity
import android.view.View
import android.view.ViewGroup

import com.agile.frame.utils.LogUtil
import com.android.sdk.lib.common.BaseActivity
import com.umeng.union.UMUnionSdk
import com.umeng.union.api.UMAdConfig
import com.umeng.union.api.UMUnionApi

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import selviria.ad.AdViewFactory
import selviria.ad.core.AdViewBase
import selviria.ad.util.ActivityProvider

/**
 * 友盟插屏广告
 */
class UMInterstitialAd() : AdViewBase() {

    /**
     * 从缓存中取出的广告实例
     */
    private var cachedDisplay: UMUnionApi.AdDisplay? = null

    /**
     * 加载成功后是否立即展示
     */
    private var showOnLoad: Boolean = false

    /**
     * 容器所在的Activity
     */
    private var activity: Activity? = null

    /**
     * 加载成功的广告实例
     */
    private var adDisplay: UMUnionApi.AdDisplay? = null

    /**
     * 日志标签
     */
    private val tag: String = "UMAd"

    /**
     * 创建友盟插屏广告
     */
    override fun create(posId: String, sspName: String, strategyId: Int): AdView {
        setSspName(sspName)
        setStrategy(strategyId)
        setPosId(posId)
        // A cache hit returns early, skipping super.create, SDK init and the network load.
        cachedDisplay = getAdInstance() as UMUnionApi.AdDisplay?
        if (cachedDisplay != null) {
            onCacheLoaded()
            return this
        }
        super.create(posId, sspName, strategyId)

        if (!UMAdManager.isInitialized()) {
            UMAdManager.init(AdViewFactory.app)
        }
        // The load runs in a coroutine, so create returns before any result and the success
        // callback may come before or after loadAD.
        GlobalScope.launch {
            val umAdConfig: UMAdConfig = UMAdConfig.Builder()
                .setSlotId(posId)
                .build()
            // If no host Activity is set, the Activity that ActivityProvider reports as current is
            // used to load.
            UMUnionSdk.getApi()
                .loadInterstitialAd(hostActivity ?: ActivityProvider.currentActivity,
                    umAdConfig, object : UMUnionApi.AdLoadListener<UMUnionApi.AdDisplay> {
                    override fun onFailure(type: UMUnionApi.AdType?, message: String?) {
                        // Both failure paths report -404, so callers cannot tell a load failure
                        // from a null ad by the code alone.
                        errorCode = -404
                        errorMessage = message ?: "广告加载失败"
                        onError.invoke()
                    }

                    override fun onSuccess(type: UMUnionApi.AdType?, display: UMUnionApi.AdDisplay?) {
                        if (display != null) {
                            adDisplay = display
                            onLoaded.invoke()
                            LogUtil.d(tag, "onSuccess display---$display")
                            // Only true if loadAD ran earlier with lazyLoad set; otherwise the ad
                            // waits for a later loadAD call.
                            if (showOnLoad) {
                                showAd(display)
                            }
                        } else {
                            errorCode = -404
                            errorMessage = "广告对象为null"
                            onError.invoke()
                        }

                    }
                })
        }
        return this
    }

    /**
     * 加载广告
     */
    @Throws(IllegalAccessException::class, NoSuchFieldException::class)
    override fun loadAD(container: ViewGroup, lazyLoad: Boolean) {
        LogUtil.d(tag, "loadAD ----")
        super.loadAD(container, lazyLoad)
        activity = container.context as? Activity?
        bindContainer(container)

        // A cached instance takes priority over one loaded in this object.
        val display = cachedDisplay ?: adDisplay
        if (display != null) {
            showAd(display)
        }else {
            showOnLoad = lazyLoad
        }
    }

    /**
     * 显示广告
     */
    private fun showAd(display: UMUnionApi.AdDisplay?) {
        display?.setAdEventListener(object : UMUnionApi.AdEventListener {
            override fun onExposed() {
                LogUtil.d(tag, "onExposed ---")
                // Exposure is reported through the base listener, not a dedicated exposure
                // callback.
                listener.invoke()
            }

            override fun onClicked(view: View) {
                LogUtil.d(tag, "onClicked ---")
                onClicked.invoke()
            }

            override fun onError(type: Int, message: String) {
                LogUtil.d(tag, "onError type and message  = $type $message")
                errorCode = type
                errorMessage = message
                onError.invoke()
            }
        })
        // Falls back to BaseActivity's context when the container was not in an Activity or loadAD
        // has not run.
        val activity = activity ?: BaseActivity.getContext()
        LogUtil.d(tag, "当前窗体 ---$activity")
        display?.show(activity)

    }
}
