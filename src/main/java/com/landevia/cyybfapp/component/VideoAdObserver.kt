/*
 * Observes ad load results and, on success, loads a video ad into the root view and reports its
 * events. Show, completion and click are recorded through saveTimes, and ending the ad notifies
 * the web page handler and opens a dialog ad. Skip and completion flags live in shared references
 * so the caller sees them.
 */
package com.landevia.cyybfapp.component

import ad.AdPoolFactory
import ad.repository.AdInfo

import android.view.ViewGroup
import android.widget.FrameLayout

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer

import com.scholar.common.util.Logger

import kotlin.jvm.internal.Ref

import org.json.JSONObject

import wendu.WVJBWebView

/**
 * @Decs: 视频广告的Observer
 */
internal class VideoAdObserver(private val rootView: ViewGroup,
                                  private val isSkip: Ref.BooleanRef,
                                  private val transId: Int,
                                  private val webview: WVJBWebView,
                                  private val callBack: String,
                                  private val bodyDialog2: FrameLayout?,
                                  private val activity: AppCompatActivity,
                                  private val isComplete: Ref.BooleanRef) : Observer<AdInfo> {
    override fun onChanged(it: AdInfo?) {
        if (it?.success == true) {
            val adView = AdPoolFactory.loadAd(it, rootView)
            adView?.onReward {
            }

            adView?.onAdClose {
                Logger.tag("AdVideo").d("onAdClose")
                // A skip already sent the web page notification and opened the dialog ad, so the
                // close path does this only when no skip happened and does not repeat them.
                if (!isSkip.element) {
                    val data =
                            JSONObject().apply {
                                // Type "2" with the transaction id is the same payload the skip
                                // handler sends, so the page gets one shape whichever way the ad
                                // ends.
                                put("type", "2")
                                put("transId", transId)
                            }
                    webview.callHandler(callBack, data)
                    //弹窗广告
                    WVJBWebViewHelper.createDialogAd(bodyDialog2, activity)
                    Logger.tag("AdVideo").d("createDialogAd")
                }
            }

            adView?.onVideoComplete {
                isComplete.element = true
                //广告素材播放完毕后进行打点
                WVJBWebViewHelper.saveTimes(2)
            }

            adView?.onAdVideoSkip {
                // Set first so that the close which follows a skip knows the page was already
                // notified.
                isSkip.element = true
                val data =
                        JSONObject().apply {
                            put("type", "2")
                            put("transId", transId)
                        }
                webview.callHandler(callBack, data)
                //弹窗广告
                WVJBWebViewHelper.createDialogAd(bodyDialog2, activity)
                Logger.tag("AdVideo").d("onAdVideoSkip")
            }

            adView?.onAdShow {
                //客户端弹出广告成功打点
                WVJBWebViewHelper.saveTimes(1)
            }

            adView?.onAdClick {
                //客户端点击广告成功打点
                WVJBWebViewHelper.saveTimes(3)
            }
        }
    }
}
