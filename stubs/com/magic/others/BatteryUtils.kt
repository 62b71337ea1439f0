/*
 * Stand-in for the battery helper of the "magic" utility library, which no registry serves:
 * the same calls over the platform's PowerManager and its settings screen.
 */
package com.magic.others

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.PowerManager
import android.provider.Settings

object BatteryUtils {
    /** 1 if the app is exempt from battery optimizations, else 0. */
    @JvmStatic
    fun isIgnoringBatteryOptimizations(context: Context): Int {
        val pm = context.getSystemService(Context.POWER_SERVICE) as PowerManager
        return if (pm.isIgnoringBatteryOptimizations(context.packageName)) 1 else 0
    }

    @JvmStatic
    fun ignoringBatteryOptimizationsForResult(activity: Activity, requestCode: Int) {
        runCatching {
            activity.startActivityForResult(
                Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:" + activity.packageName)),
                requestCode
            )
        }
    }
}
