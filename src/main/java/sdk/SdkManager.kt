package sdk

import android.app.Activity
import ad.repository.AdConfigManager
import configs.Constants

/** Starts the ad (SSP) SDK: init preloads the splash slot's config, start reports whether ads can run. */
class SdkManager private constructor() {
    interface InitCallback {
        fun onSuccess()
        fun onFail(msg: String)
    }

    fun init(activity: Activity) {
        AdConfigManager.preLoadSSPConfig("game_${Constants.AD_NAME_MID}_all_kaiping")
    }

    /** A device the risk check rates black gets no ads. */
    fun start(activity: Activity, callback: InitCallback) {
        if (AdConfigManager.hasBlackConfig()) callback.onFail("black") else callback.onSuccess()
    }

    companion object {
        private val manager by lazy { SdkManager() }

        @JvmStatic
        fun getInstance() = manager
    }
}
