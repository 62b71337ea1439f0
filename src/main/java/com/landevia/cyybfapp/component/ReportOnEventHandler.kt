/*
 * Forwards an analytics event from the page to BaseReportSDK, under the port the page names, and
 * answers "1", or "0" if parsing or reporting throws.
 */
package com.landevia.cyybfapp.component

import com.android.sdk.report.BaseReportSDK
import org.json.JSONObject
import wendu.WVJBWebView

internal object ReportOnEventHandler : WVJBWebView.WVJBHandler<Any, Any> {
    override fun handler(data: Any, callback: WVJBWebView.WVJBResponseCallback<Any>) {
        kotlin.runCatching {
            val json = data.toString()
            val jsonObj = JSONObject(json)
            // Without "port" or "data", nothing is reported but the page still gets "1"; a port
            // that is not a JSON string fails the cast and answers "0".
            if (jsonObj.has("port")) {
                val port = jsonObj.get("port") as String
                if (jsonObj.has("data")) {
                    // comma-separated: first entry is the event, the rest are its arguments
                    val evts = (jsonObj.get("data") as String).split(",")
                    // For example, "start,a,b" reports event "start" with arguments ["a", "b"],
                    // while "start" alone reports it with an empty list.
                    BaseReportSDK.onEvent(port, evts[0], if (evts.size > 1) evts.subList(1, evts.size) else emptyList())
                }
            }
            callback.onResult("1")
        }.onFailure {
            it.printStackTrace()
            callback.onResult("0")
        }
    }
}
