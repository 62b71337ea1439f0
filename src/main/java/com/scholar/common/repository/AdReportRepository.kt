package com.scholar.common.repository

import com.scholar.common.Kue
import configs.Api
import configs.Constants
import configs.http

/** Reports a video ad's event (start_playing, play_complete, click) and its count to the server. */
object AdReportRepository {
    fun adReport(event: String, times: String) {
        Kue.kue.http.post<Any> { req ->
            req.url = Api.AD_REPORT
            req.data = mapOf("event" to event, "times" to times, "udi" to Constants.UDI, "mid" to Constants.MID)
        }
    }
}
