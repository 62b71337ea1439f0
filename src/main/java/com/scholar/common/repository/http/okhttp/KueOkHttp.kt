/*
 * Turns a RequestWrapper filled in by the caller's block into an OkHttp call: POST sends the
 * fields as a form body, GET sends them as query parameters. The call runs asynchronously. Its
 * answer or failure becomes a KueResponse, posted to the main thread for onResult; if then was
 * never called, the result is dropped.
 */
package com.scholar.common.repository.http.okhttp

import android.os.Handler
import android.os.Looper
import configs.Constants
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.FormBody
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

/** Later values win. */
fun Map<String, String>.mergeMap(other: Map<String, String>): Map<String, String> = this + other

/**
 * Requests to the app's server (Constants.BASE_URL) over OkHttp. A request is described by a block
 * that fills a [RequestWrapper]: a path, form data, headers and what to do with the answer, which
 * runs on the main thread.
 */
class KueOkHttp {
    class RequestWrapper {
        var url: String = ""
        var data: Map<out String?, Any?> = emptyMap()
        var headers: Map<String, String> = emptyMap()
        internal var onResult: ((KueResponse) -> Unit)? = null

        /**
         * Must be called inside the request block, since send keeps no other handle to the
         * wrapper.
         */
        fun then(block: (KueResponse) -> Unit) {
            onResult = block
        }
    }

    private val client = OkHttpClient()
    private val main = Handler(Looper.getMainLooper())

    fun <T> post(block: (RequestWrapper) -> Unit) = send(true, block)

    fun <T> get(block: (RequestWrapper) -> Unit) = send(false, block)

    private fun send(post: Boolean, block: (RequestWrapper) -> Unit) {
        val wrapper = RequestWrapper().also(block)
        // Null keys are dropped and null values become empty strings.
        val fields = wrapper.data.filterKeys { it != null }.mapValues { it.value?.toString() ?: "" }
        // A path such as /outer/ad/report is appended to BASE_URL, while a full http or https URL
        // is used as it is. toHttpUrl throws on a malformed result, on the caller's thread.
        val url = (if (wrapper.url.startsWith("http")) wrapper.url else Constants.BASE_URL + wrapper.url)
            .toHttpUrl().newBuilder()
        val builder = Request.Builder()
        wrapper.headers.forEach { (k, v) -> builder.header(k, v) }
        if (post) {
            builder.post(FormBody.Builder().apply { fields.forEach { (k, v) -> add(k!!, v) } }.build())
        } else {
            fields.forEach { (k, v) -> url.addQueryParameter(k!!, v) }
        }
        client.newCall(builder.url(url.build()).build()).enqueue(object : Callback {
            // A request that got no answer is reported as status -1 with an empty body.
            override fun onFailure(call: Call, e: IOException) = deliver(wrapper, KueResponse(-1, ""))

            // use closes the response once its body has been read on OkHttp's thread.
            override fun onResponse(call: Call, response: Response) =
                deliver(wrapper, response.use { KueResponse(it.code, it.body?.string() ?: "") })
        })
    }

    private fun deliver(wrapper: RequestWrapper, response: KueResponse) {
        wrapper.onResult?.let { main.post { it(response) } }
    }
}
