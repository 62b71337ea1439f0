/*
 * Stand-in for the wake-up (deep-link attribution) SDK, which no registry serves: an intent that
 * carries a data URI counts as a wake-up; the adapter gets the link's "channel" and query
 * parameters, and each registered callback gets the intent.
 */
package wakeup.sdk.core

import android.content.Intent
import wakeup.sdk.core.listener.BaseWakeUpAdapter

object WakeUpSdk {
    interface IntentCallback {
        fun onIntent(intent: Intent)
    }

    private val callbacks = mutableSetOf<IntentCallback>()

    @JvmStatic
    fun registerCallback(callback: IntentCallback) {
        callbacks.add(callback)
    }

    @JvmStatic
    fun handleWakeUp(intent: Intent?, adapter: BaseWakeUpAdapter): Boolean {
        val uri = intent?.data ?: return false
        val params = runCatching { uri.queryParameterNames.associateWith { uri.getQueryParameter(it) ?: "" } }
            .getOrDefault(emptyMap())
        adapter.onWakeUp(params["channel"], params)
        callbacks.forEach { it.onIntent(intent) }
        return true
    }
}
