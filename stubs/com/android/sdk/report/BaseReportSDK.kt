/*
 * Stand-in for the report SDK (com.android.sdk.report), which no registry serves. It keeps the
 * events in the order they were reported and logs them, in place of sending them to the SDK's
 * collector.
 */
package com.android.sdk.report

import android.util.Log

object BaseReportSDK {
    data class Event(val port: String, val event: String, val args: List<String?>, val online: Boolean)

    val events: MutableList<Event> = java.util.Collections.synchronizedList(mutableListOf())

    fun onEvent(port: String, event: String, args: List<String?>) = record(Event(port, event, args, false))

    fun onOnlineEvent(port: String, event: String, args: List<String?>) = record(Event(port, event, args, true))

    private fun record(e: Event) {
        events.add(e)
        Log.d("BaseReportSDK", e.toString())
    }
}
