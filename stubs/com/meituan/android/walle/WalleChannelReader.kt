/*
 * Stand-in for Walle's channel reader (the channel is normally written into the APK signature
 * block, and there is no APK here): the channel comes from the application's meta-data
 * "WALLE_CHANNEL", or null when there is none.
 */
package com.meituan.android.walle

import android.content.Context
import android.content.pm.PackageManager

object WalleChannelReader {
    @JvmStatic
    fun getChannel(context: Context): String? = runCatching {
        context.packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
            .metaData?.getString("WALLE_CHANNEL")
    }.getOrNull()
}
