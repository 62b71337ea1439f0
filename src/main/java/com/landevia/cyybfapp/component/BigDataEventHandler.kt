package com.landevia.cyybfapp.component

import com.scholar.common.Kue
import configs.getSp
import helpers.ReportHelper
import org.json.JSONObject

/**
 * Big-data reports from the page: {"port": .., "data": "event,arg1,.."}, sent as online events.
 * With [onceKey] an event goes out only once per key; the keys sent are remembered in GLOBAL_SP.
 */
internal open class BigDataEventHandler(private val onceKey: ((JSONObject) -> String)? = null) : ActionHandler() {
    override fun action(data: String) {
        val jsonObj = JSONObject(data)
        val port = jsonObj.getString("port")
        val evts = jsonObj.getString("data").split(",")
        val key = onceKey?.let { "ONCE_EVENT|" + it(jsonObj) }
        if (key != null && Kue.kue.getSp().getBoolean(key, false)) return
        ReportHelper.onOnlineEvent(port, evts[0], evts.drop(1))
        key?.let { Kue.kue.getSp().edit().putBoolean(it, true).apply() }
    }
}

internal object BigDataOnEventHandler : BigDataEventHandler()

/** Once per port and data. */
internal object BigDataOnOnceEventHandler : BigDataEventHandler({ it.getString("port") + "|" + it.getString("data") })

/** Once per the page's own "key", whatever the data. */
internal object BigDataOnOnceEvent2Handler : BigDataEventHandler({ it.getString("key") })
