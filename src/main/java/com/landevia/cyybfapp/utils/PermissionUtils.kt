/*
 * Runs a startup permission flow. checkAndRequestPermissions collects any ungranted
 * READ_PHONE_STATE into pendingPermissions. It either requests them with code 200 or, if none are
 * pending, moves straight to requestIgnoreBatteryOptimization. That step asks for a
 * battery-optimization exemption with code 5, unless the ad switch is on or the check already
 * returns 1. Each check and request is reported through ReportHelper.
 */
package com.landevia.cyybfapp.utils

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build

import androidx.annotation.RequiresApi
import androidx.core.content.ContextCompat

import com.magic.others.BatteryUtils
import com.scholar.common.util.Logger

import configs.Constants

import helpers.ReportHelper

object PermissionUtils {
    /**
     * Request codes that the calling activity must match when results come back.
     */
    const val REQUEST_BATTERY_OPTIMIZATION = 5
    const val REQUEST_PERMISSIONS = 200
    private val REQUIRED_PERMISSIONS = arrayOf(
        Manifest.permission.READ_PHONE_STATE
    )
    private const val TAG = "PermissionUtils"
    /**
     * Declared as a var, so setPendingPermissions replaces the list object, and later clear() and
     * add() calls act on the replacement.
     */
    private var pendingPermissions = mutableListOf<String>()
    private var lastRequestTime = 0L

    fun setPendingPermissions(list: MutableList<String>) { pendingPermissions = list }

    fun getPendingPermissions(): MutableList<String> = pendingPermissions

    fun setLastRequestTime(value: Long) { lastRequestTime = value }

    fun getLastRequestTime(): Long = lastRequestTime

    fun checkBatteryOptimization(context: Context): Int {
        val batteryOptimizations = BatteryUtils.isIgnoringBatteryOptimizations(context)
        Logger.tag(TAG).d("batteryOptimizationsHandler batteryOptimizations=$batteryOptimizations")
        ReportHelper.onEvent(ReportEvents.EVENT_BATTERY_OPT, ReportEvents.EVENT_CHECK_STATUS, listOf(batteryOptimizations.toString()))
        return batteryOptimizations
    }

    // 工具方法区
    @RequiresApi(Build.VERSION_CODES.M)
    fun checkAndRequestPermissions(activity: Activity) {
        // Cleared first so that permissions left from an earlier call, which may since have been
        // granted, are not requested again.
        pendingPermissions.clear()
        for (permission in REQUIRED_PERMISSIONS) {
            if (ContextCompat.checkSelfPermission(activity, permission)
                != PackageManager.PERMISSION_GRANTED
            ) {
                Logger.tag(TAG).d("checkSelfPermission permission=$permission")
                pendingPermissions.add(permission)
            }
        }
        if (pendingPermissions.isEmpty()) {
            // 所有需要的权限都已授予，直接调用后续操作
            requestIgnoreBatteryOptimization(activity)
        } else {
            activity.requestPermissions(
                pendingPermissions.toTypedArray(),
                REQUEST_PERMISSIONS
            )
            // The battery step is not called in this branch; the permission result arrives later
            // through the activity.
            Logger.tag(TAG).d("requestPermissions permissions=$pendingPermissions")
        }
    }

    fun requestIgnoreBatteryOptimization(activity: Activity) {
        if (Constants.AD_SWITCH_STATE) return
        // Any result other than 1, for example 0, triggers the exemption request.
        if (checkBatteryOptimization(activity) != 1) {
            ReportHelper.onEvent(ReportEvents.EVENT_BATTERY_OPT, ReportEvents.EVENT_REQUEST_IGNORE, emptyList())
            BatteryUtils.ignoringBatteryOptimizationsForResult(
                activity,
                REQUEST_BATTERY_OPTIMIZATION
            )
        }
    }

    // 常量定义区
    object ReportEvents {
        /**
         * Short event codes passed to ReportHelper.onEvent. EVENT_AGREE and EVENT_REFUSE are not
         * referenced in this file.
         */
        const val EVENT_BATTERY_OPT = "boau"
        const val EVENT_AGREE = "agr"
        const val EVENT_REFUSE = "ref"
        const val EVENT_CHECK_STATUS = "cs"
        const val EVENT_REQUEST_IGNORE = "ca"
    }
}
