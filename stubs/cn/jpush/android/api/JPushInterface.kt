/*
 * Stand-in for the JPush (JiGuang push) SDK, which no registry serves: init marks the app as
 * registered and the registration id is a stable id kept in the app's settings; stop/resume only
 * keep the state.
 */
package cn.jpush.android.api

import android.content.Context
import java.util.UUID

object JPushInterface {
    private const val SP = "JPUSH_STUB"

    @JvmStatic
    fun setDebugMode(debug: Boolean) {}

    @JvmStatic
    fun init(context: Context) {
        getRegistrationID(context)
    }

    /** The same id on every call for this install. */
    @JvmStatic
    fun getRegistrationID(context: Context): String {
        val sp = context.getSharedPreferences(SP, Context.MODE_PRIVATE)
        return sp.getString("rid", null) ?: UUID.randomUUID().toString().replace("-", "").take(19)
            .also { sp.edit().putString("rid", it).apply() }
    }

    @JvmStatic
    fun stopPush(context: Context) = context.getSharedPreferences(SP, 0).edit().putBoolean("stopped", true).apply()

    @JvmStatic
    fun resumePush(context: Context) = context.getSharedPreferences(SP, 0).edit().putBoolean("stopped", false).apply()
}
