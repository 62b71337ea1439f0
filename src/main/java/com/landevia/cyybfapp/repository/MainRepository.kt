package com.landevia.cyybfapp.repository

import com.scholar.common.Kue.Companion.kue
import com.scholar.common.util.Logger
import configs.Api
import configs.Constants
import configs.getCode
import configs.http
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

object MainRepository {
    /** Uploads the push (JiGuang) registration id for this device. */
    fun uploadJiGuangCID(id: String) {
        kue.http.post<Any> { req ->
            req.url = Api.JG_CID
            req.data = mapOf("udi" to Constants.UDI, "cid" to id, "mid" to Constants.MID)
            req.then { Logger.tag("uploadJiGuangCID").log("code=${it.getCode()}") }
        }
    }

    /**
     * The competitors to look for: package name -> report name, or null without an answer.
     * Blocks, so it runs off the main thread.
     */
    fun postCompetitor(): Map<String, String>? = runCatching {
        val body = FormBody.Builder().add("mid", Constants.MID).add("udi", Constants.UDI).build()
        val text = OkHttpClient().newCall(Request.Builder().url(Constants.BASE_URL + Api.COMPETITOR).post(body).build())
            .execute().use { it.body!!.string() }
        val data = JSONObject(text).getJSONObject("data")
        data.keys().asSequence().associateWith { data.getString(it) }
    }.getOrNull()
}
