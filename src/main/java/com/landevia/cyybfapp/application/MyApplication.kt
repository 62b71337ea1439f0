package com.landevia.cyybfapp.application

import android.app.Activity
import android.os.Bundle
import android.provider.Settings
import com.landevia.cyybfapp.utils.FKUtils
import com.meituan.android.walle.WalleChannelReader
import com.scholar.common.BaseApplication
import com.scholar.common.Kue.Companion.kue
import com.scholar.common.livedata.AdSwitchLiveData
import com.scholar.common.livedata.AgreementLiveData
import com.scholar.common.livedata.UdiStateLiveData
import com.scholar.common.repository.DeviceRepository
import com.scholar.common.util.Logger
import configs.Api
import configs.Constants
import configs.getCode
import configs.http
import configs.sp
import livedata.HotStartLiveData
import org.json.JSONObject
import utils.AppStartRetryer
import utils.DeviceIdentifiers

/**
 * The app's start: the risk check, the ad switch (AdSwitchLiveData once it is known), the device
 * ids (UdiStateLiveData(true) once loaded) and hot starts (HotStartLiveData when the app comes
 * back from the background).
 */
open class MyApplication : BaseApplication() {
    companion object {
        var startTime = 0L
    }

    private var started = 0
    private var wentBackground = false

    override fun onCreate() {
        super.onCreate()
        Constants.QID = WalleChannelReader.getChannel(this) ?: Constants.DEFAULT_QID
        Constants.USER_AGREE_STATE = kue.sp.getBoolean("AGREEMENT_SHOW", false)
        AgreementLiveData.observeForever { Constants.USER_AGREE_STATE = it == true }
        // A device the risk check rates black is kept in the switch-on (no ads) state.
        FKUtils.initFk(this) { if (FKUtils.isBlack()) Constants.AD_SWITCH_STATE = true }
        // The switch and the device ids are known once per process.
        if (AdSwitchLiveData.value == null) kue.http.get<Any> { req ->
            req.url = Api.AD_SWITCH
            req.data = mapOf("mid" to Constants.MID, "version" to Constants.VERSION, "qid" to Constants.QID)
            req.then {
                // No answer keeps the current state; the app goes on either way.
                if (it.getCode() == 0) {
                    val on = JSONObject(it.data).optJSONObject("data")?.optInt("status") == 1
                    Constants.AD_SWITCH_STATE = on || FKUtils.isBlack()
                }
                Logger.tag("MyApplication").log("AD_SWITCH_STATE=${Constants.AD_SWITCH_STATE}")
                AdSwitchLiveData.postValue(Constants.AD_SWITCH_STATE)
            }
        }
        AppStartRetryer.runWithRetry {
            Constants.ANDROID_ID = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID) ?: ""
            Constants.IMEI = DeviceRepository.getSimImei(this)
            DeviceIdentifiers.loadDeviceIds(this).also { if (it && UdiStateLiveData.value != true) UdiStateLiveData.postValue(true) }
        }
        registerActivityLifecycleCallbacks(object : ActivityLifecycleCallbacks {
            override fun onActivityStarted(activity: Activity) {
                if (started++ == 0 && wentBackground) HotStartLiveData.postValue(1)
            }

            override fun onActivityStopped(activity: Activity) {
                if (--started == 0) wentBackground = true
            }

            // A newly created activity is a cold start: its own splash, no hot-start one.
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
                wentBackground = false
            }
            override fun onActivityResumed(activity: Activity) {}
            override fun onActivityPaused(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
            override fun onActivityDestroyed(activity: Activity) {}
        })
    }
}
