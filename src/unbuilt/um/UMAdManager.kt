/*
 * Runs Umeng's policy-grant and init calls once per process, the first time init is called while
 * the shared flag is false; setInitialized lets callers clear or preset that flag, which decides
 * whether the next init call does anything.
 */
package selviria.ad.view.um

import android.content.Context

import com.umeng.commonsdk.UMConfigure

import selviria.ad.core.AdSdkConfig
import selviria.device.Device

object UMAdManager {
    //标记当前SDK是否已经初始化
    private var initialized = false

    private val TAG = "UMAdManagerHolder"

    /**
     * 初始化友盟SDK
     */
    private fun initSdk(context: Context) {
        if (!initialized) {
            // The flag is set before the SDK calls, so a throw from them still leaves the SDK
            // marked as initialized.
            initialized = true
            UMConfigure.submitPolicyGrantResult(context, true)
            UMConfigure.init(context, AdSdkConfig.getUmAppKey(), Device.getQID(),UMConfigure.DEVICE_TYPE_PHONE, null)
        }
    }

    fun setInitialized(value: Boolean) {
        initialized = value
    }

    fun isInitialized(): Boolean {
        return initialized
    }

    /**
     * 初始化友盟sdk
     */
    fun init(context: Context) {
        //执行SDK的初始化操作
        initSdk(context)
    }
}
