/*
 * Every getter goes through read, which passes the block the TelephonyManager and turns a thrown
 * exception or a null result into an empty string. On Android O and later the IMEI calls are used;
 * earlier versions fall back to deviceId.
 */
package com.scholar.common.repository

import android.annotation.SuppressLint
import android.content.Context
import android.os.Build
import android.telephony.TelephonyManager

/** The phone's IMEIs and device id; "" when the system refuses (no READ_PHONE_STATE among others). */
@SuppressLint("MissingPermission", "HardwareIds")
@Suppress("DEPRECATION")
object DeviceRepository {
    private fun read(context: Context, block: (TelephonyManager) -> String?): String {
        return runCatching { block(context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager) }.getOrNull() ?: ""
    }

    fun getSimImei(context: Context): String =
        read(context) { if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) it.imei else it.deviceId }

    /**
     * slot picks the SIM slot, starting at 0.
     */
    fun getSimImei(context: Context, slot: Int): String =
        read(context) { if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) it.getImei(slot) else it.getDeviceId(slot) }

    fun getDeviceId(context: Context): String = read(context) { it.deviceId }
}
