/*
 * Observes ad load results and, on success, shows the splash container, loads the ad into the
 * wrapped child view and registers teardown callbacks. The loaded ad is stored in a shared
 * reference so the caller can reach it later; a failed or null result changes nothing.
 */
package com.landevia.cyybfapp.component

import ad.AdPoolFactory
import ad.AdView
import ad.repository.AdInfo
import ad.view.ks.KsSplashHelper

import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer

import kotlin.jvm.internal.Ref

internal class SplashAdObserver(private val adParent: FrameLayout?,
                                   private val childView: FrameLayout,
                                   private val activity: AppCompatActivity,
                                   private val adView: Ref.ObjectRef<AdView?>) : Observer<AdInfo> {
    override fun onChanged(it: AdInfo?) {
        if (it?.success == true) {
            (adParent?.parent as? ViewGroup)?.visibility = View.VISIBLE
            adParent?.visibility = View.VISIBLE

            // 加载广告前先用KsSplashHelper包装容器
            KsSplashHelper.wrapper(childView, activity.supportFragmentManager)

            // The ad is written into the shared reference before any callback is attached, so each
            // callback destroys whichever ad the reference holds when it fires.
            adView.element = AdPoolFactory.loadAd(it, childView)
            adView.element?.onAdClose {
                // runCatching swallows any exception thrown during teardown, so a failed step
                // skips the steps after it without crashing.
                kotlin.runCatching {
                    adParent?.removeAllViews()
                    adParent?.visibility = View.GONE
                    adView.element?.destroy()
                }
            }
            // No-fill and click also empty the child view, which the close handler leaves as it
            // is.
            adView.element?.onNoAD {
                kotlin.runCatching {
                    childView.removeAllViews()
                    adParent?.removeAllViews()
                    adParent?.visibility = View.GONE
                    adView.element?.destroy()
                }
            }

            adView.element?.onAdClick {
                kotlin.runCatching {
                    childView.removeAllViews()
                    adParent?.removeAllViews()
                    adParent?.visibility = View.GONE
                    adView.element?.destroy()
                }
            }
        }
    }
}
