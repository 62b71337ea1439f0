/*
 * Loads a UM union SDK feed ad and renders it into a host container. create either reuses a cached
 * ad or starts an asynchronous load, initializing the SDK first if needed. loadAD attaches the
 * container and renders at once if an ad is available, or else records whether to render on
 * arrival. The load callback and loadAD share loadedAd and lazyLoadPending under a lock on this
 * instance. setup inflates the layout on the main thread, fills it from the ad, binds it, and
 * sizes it to the container.
 */
package selviria.ad.view.um

import ad.AdView
import android.text.TextUtils
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.agile.frame.utils.DensityUtils
import com.agile.frame.utils.LogUtils
import com.bumptech.glide.Glide
import com.umeng.union.UMNativeAD
import com.umeng.union.UMUnionSdk
import com.umeng.union.api.UMAdConfig
import com.umeng.union.api.UMUnionApi
import com.umeng.union.widget.UMNativeLayout
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import selviria.ad.AdViewFactory
import selviria.ad.base.AdViewBase
import selviria.ad.util.ResUtils

class UMFeedAd : AdViewBase() {
    private val tag = "UMAd"
    /**
     * Ad taken from the cache in create; when set, no SDK load is started.
     */
    private var nativeAd: UMNativeAD? = null
    /**
     * Ad delivered by the SDK load callback, read by loadAD under the instance lock.
     */
    private var loadedAd: UMNativeAD? = null
    /**
     * Set by loadAD when no ad exists yet; only when it was called with lazyLoad true does the
     * later load callback render the ad.
     */
    private var lazyLoadPending = false

    private fun setup(display: UMNativeAD) {
        LogUtils.d(tag, "setup  container?.context---" + container?.context);
        // View inflation and addView must run on the main thread, and this can be reached from the
        // SDK callback on a background thread.
        GlobalScope.launch(Dispatchers.Main) {
            val layout =
                LayoutInflater.from(AdViewFactory.app).inflate(
                    ResUtils.getLayoutId(
                        AdViewFactory.app,
                        "gm_um_feed_ad_layout"
                    ),
                    container, false
                )
            val tvTitle = layout.findViewById<View>(
                ResUtils.getId(
                    AdViewFactory.app,
                    "ad_tv_title"
                )
            ) as TextView
            tvTitle.text = display.title
            val tvContent = layout.findViewById<View>(
                ResUtils.getId(
                    AdViewFactory.app,
                    "ad_tv_content"
                )
            ) as TextView
            tvContent.text = display.content
            val image = layout.findViewById<View>(
                ResUtils.getId(
                    AdViewFactory.app,
                    "ad_iv_image"
                )
            ) as ImageView
            if (!TextUtils.isEmpty(display.imageUrl)) {
                Glide.with(AdViewFactory.app).load(display.imageUrl).into(image)
            }
            LogUtils.d(
                tag, "setup  display对象-----" + display.content + " " + display.title + " " + display.iconUrl
                        + " " + display.imageUrl
            )
            // The cast requires the inflated layout's root to be a UMNativeLayout, otherwise it
            // throws ClassCastException; the whole layout is passed as the single clickable view.
            display.bindView(container?.context, layout as UMNativeLayout, arrayListOf<View>(layout))
            // -1 and -2 are MATCH_PARENT width and WRAP_CONTENT height, so the ad wraps its
            // content unless a height is chosen below.
            var lp = FrameLayout.LayoutParams(-1, -2)
            // Prefer the measured container height, then its layout params, then the parent's for MATCH_PARENT
            var height = if ((container?.height ?: 0) > 0) container?.height ?: 0 else {
                if (container?.layoutParams?.height == -1) {
                    ((container?.parent as? ViewGroup)?.layoutParams?.height ?: 0)
                } else {
                    container?.layoutParams?.height ?: 0
                }
            }
            // WRAP_CONTENT uses getMaxHeight as dp converted to pixels, if positive; a positive
            // height is used as pixels; 0 or MATCH_PARENT leave wrap content. Example: measured
            // height 0, params height -1 and parent params height 600 gives lp.height 600.
            when (height) {
                -2 -> {
                    if (this@UMFeedAd.getMaxHeight() > 0) {
                        lp.height = this@UMFeedAd.getMaxHeight().run {
                            DensityUtils.dp2px(
                                this
                            ).roundToInt()
                        }
                    }
                }
                else -> {
                    if (height > 0) {
                        lp.height = height
                    }
                }
            }
            // Clears any earlier ad view so the container holds only this one.
            container?.removeAllViews()
            lp.gravity = Gravity.CENTER
            container?.addView(layout, lp)
        }
    }

    private fun bindListener(display: UMNativeAD) {
        display.setAdEventListener(object : UMUnionApi.AdEventListener {
            override fun onExposed() {
                LogUtils.d(tag, "onExposed ---");
                this@UMFeedAd.onExposed()
            }

            override fun onClicked(view: View) {
                LogUtils.d(tag, "onClicked ---")
                this@UMFeedAd.onClicked()
            }

            override fun onError(errCode: Int, message: String) {
                LogUtils.d(tag, "onError type and message  = ${errCode} ${message}");
                // The code is stored before onFailed so the base class can read it when reporting
                // the failure.
                errorCode = errCode
                errorMessage = message
                onFailed()
            }
        })
    }

    override fun create(posId: String, sspName: String, strategyId: Int): AdView {
        setSspName(sspName)
        setStrategyId(strategyId)
        setPosId(posId)
        // A cached ad skips the SDK entirely and is reported as loaded right away.
        nativeAd = getCachedAd() as UMNativeAD?
        if (nativeAd != null) {
            notifyAdLoaded()
            attachCachedAd()
        } else {
            //初始化UM广告SDK
            super.create(posId, sspName, strategyId)
            // The SDK is initialized only once across instances, before the first load request.
            if (!UMAdManager.isInitialized()) {
                UMAdManager.init(AdViewFactory.app)
            }
            // Runs on a background dispatcher, so the callbacks below may arrive off the main
            // thread.
            GlobalScope.launch {
                UMUnionSdk.getApi().loadFeedAd(
                    UMAdConfig.Builder().setSlotId(posId).build()
                    , object : UMUnionApi.AdLoadListener<UMNativeAD> {
                        override fun onSuccess(type: UMUnionApi.AdType?, display: UMNativeAD?) {
                            if (display != null) {
                                // loadAD reads loadedAd and sets lazyLoadPending under the same
                                // lock, so one of the two sides always sees the other.
                                val pending = synchronized(this@UMFeedAd) { loadedAd = display; lazyLoadPending }
                                this@UMFeedAd.onSuccess()
                                LogUtils.d(tag, "onSuccess display---$display");
                                if (pending) {
                                    bindListener(display)
                                    setup(display)
                                }
                            } else {
                                // A success without an ad object is treated as a failure with the
                                // same -404 code used for load failure.
                                errorCode = -404
                                errorMessage = "广告对象为null"
                                onFailed()
                            }
                        }

                        override fun onFailure(type: UMUnionApi.AdType?, message: String?) {
                            errorCode = -404
                            errorMessage = message ?: "广告加载失败"
                            onFailed()
                        }
                    }
                )
            }
        }
        return this
    }

    @Throws(IllegalAccessException::class, NoSuchFieldException::class)
    override fun loadAD(container: ViewGroup, lazyLoad: Boolean) {
        LogUtils.d(tag, "loadAD ----");
        super.loadAD(container, lazyLoad)
        // The container must be attached before setup runs, since setup reads and fills it.
        this.attachContainer(container)

        synchronized(this) {
            // A cached ad takes precedence over one delivered by the load callback.
            val display = nativeAd ?: loadedAd
            if (display != null) {
                bindListener(display)
                setup(display)
            } else {
                //没有返回广告数据 或者正在加载数据 设置这个值 表示需要加载的时候 直接加载完成
                lazyLoadPending = lazyLoad
            }
        }
    }
}
