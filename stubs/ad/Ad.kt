/*
 * Stand-in for the ad service's SDK (package ad: AdViewFactory, AdPoolFactory, AdView, ...), which
 * is not rebuilt. A named slot always fills: requestAd answers a successful AdInfo / a SUCCESS
 * AdResult, and the ad shows as one solid placeholder view with the word "AD" and its own controls
 * (click on the word; skip, done = reward + completion, close). An empty name answers no fill.
 */
package ad

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import ad.repository.AdInfo
import io.reactivex.Completable
import io.reactivex.android.schedulers.AndroidSchedulers
import java.util.concurrent.TimeUnit

enum class RequestState { SUCCESS, FAIL, LOADING }
enum class AdPosition { SPLASH }
enum class AdType { TP_AD }

class AdResult(val status: RequestState, val data: AdData?)
class AdData(val adIds: List<String>, val inflater: AdInflater?)

class AdInflater(private val name: String) {
    /** The ad for a host screen; it shows in the screen's ad frame (fl_ad) once its listener is set. */
    fun act(activity: Activity): AdView = AdView(name, activity)
}

object Config {
    /** Seconds the splash stays up. */
    fun getSplashTime(context: Context): Long = 5
}

/** The request for one slot; the answer comes on the main looper. */
class AdRequest internal constructor(var ospKey: String) {
    private val info = MutableLiveData<AdInfo>()
    private val result = MutableLiveData<AdResult>()
    val hasNext: Boolean? get() = false

    fun observe(owner: LifecycleOwner, observer: Observer<AdInfo>) = info.observe(owner, observer)

    @JvmName("observeResult")
    fun observe(owner: LifecycleOwner, observer: Observer<AdResult>) = result.observe(owner, observer)

    fun nextAd(cacheAd: Boolean = false) {
        val filled = ospKey.isNotEmpty()
        info.postValue(AdInfo(filled, ospKey))
        result.postValue(AdResult(if (filled) RequestState.SUCCESS else RequestState.FAIL,
            AdData(if (filled) listOf(ospKey) else emptyList(), AdInflater(ospKey))))
    }
}

object AdViewFactory {
    fun requestAd(name: String) = AdRequest(name).also { it.nextAd() }
}

object AdPoolFactory {
    fun loadAd(info: AdInfo, container: ViewGroup): AdView? =
        if (info.success) AdView(info.name, container.context).also { it.show(container) } else null
}

open class OnAdEventListener {
    open fun onAdError(errCode: Int, msg: String?) {}
    open fun onAdShow() {}
    open fun onAdClicked() {}
    open fun onAdDismiss() {}

    /** The splash countdown: completes after the given seconds, on the main thread. */
    fun setProgress(seconds: Int): Completable =
        Completable.timer(seconds.toLong(), TimeUnit.SECONDS, AndroidSchedulers.mainThread())
}

open class AdView(val name: String, private val context: Context) {
    var adType: AdType? = null
    var campaignId: String? = null
    var zoneId: String? = null
    var position: AdPosition? = null
        private set
    private var listener: OnAdEventListener? = null
    private val on = HashMap<String, () -> Unit>()
    private var view: View? = null

    fun onAdShow(f: () -> Unit) { on["show"] = f }
    fun onAdClose(f: () -> Unit) { on["close"] = f }
    fun onNoAD(f: () -> Unit) { on["noAd"] = f }
    fun onAdClick(f: () -> Unit) { on["click"] = f }
    fun onReward(f: () -> Unit) { on["reward"] = f }
    fun onVideoComplete(f: () -> Unit) { on["complete"] = f }
    fun onAdVideoSkip(f: () -> Unit) { on["skip"] = f }
    fun setPosition(position: AdPosition) { this.position = position }

    fun setAdEventListener(listener: OnAdEventListener) {
        this.listener = listener
        val activity = context as Activity
        val frame = activity.resources.getIdentifier("fl_ad", "id", activity.packageName)
        show(activity.findViewById(frame) ?: activity.findViewById(android.R.id.content))
    }

    fun destroy() {
        (view?.parent as? ViewGroup)?.removeView(view)
        view = null
    }

    internal fun show(container: ViewGroup) {
        val box = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(Color.rgb(46, 125, 50))
            layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        }
        fun control(text: String, click: () -> Unit) = box.addView(TextView(context).apply {
            this.text = text
            setTextColor(Color.WHITE)
            setOnClickListener { click() }
        })
        control("AD") { fire("click"); listener?.onAdClicked() }
        control("skip") { fire("skip"); close() }
        control("done") { fire("complete"); fire("reward") }
        control("close") { close() }
        view = box
        container.addView(box)
        // after the caller has registered its callbacks
        Handler(Looper.getMainLooper()).post { fire("show"); listener?.onAdShow() }
    }

    private fun close() {
        destroy()
        fire("close")
        listener?.onAdDismiss()
    }

    private fun fire(event: String) = on[event]?.invoke()
}
