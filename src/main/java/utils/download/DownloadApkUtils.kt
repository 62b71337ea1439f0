/*
 * Builder needs setContext before build and keeps only the application context. start reports the
 * start and enqueues the request. A successful answer is streamed into the file, after which
 * completion and the installer launch run on the main thread. Each failure is also handled on the
 * main thread and retried while retryCount is below MAX_RETRY.
 */
package utils.download

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.core.content.FileProvider
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Request
import okhttp3.Response
import utils.download.browser.OkHttp3Download

/**
 * Downloads an advertised APK over OkHttp into the app's files and opens the installer when done.
 * A failed try is retried up to MAX_RETRY times; every state goes to the DownloadListener.
 */
class DownloadApkUtils private constructor(private val context: Context, private val url: String) {

    class Builder {
        private var context: Context? = null
        private var url = ""

        fun setContext(context: Context) = apply { this.context = context }

        fun setUrl(url: String) = apply { this.url = url }

        fun build() = DownloadApkUtils(context!!.applicationContext, url)
    }

    private val main = Handler(Looper.getMainLooper())
    /**
     * The target file is fixed from the URL when the object is built.
     */
    private val file = OkHttp3Download.apkFile(context, url)
    private var listener: DownloadListener? = null
    private var retryCount = 0

    fun setDownloadListener(listener: DownloadListener) {
        this.listener = listener
    }

    fun start() {
        listener?.onDownloadStart()
        enqueue()
    }

    private fun enqueue() {
        // A malformed URL makes the builder throw; this is handled like a network failure, so it
        // is retried too.
        val request = runCatching { Request.Builder().url(url).build() }.getOrElse { return failed(-1, it.toString()) }
        OkHttp3Download.client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) = failed(-1, e.toString())

            override fun onResponse(call: Call, response: Response) {
                try {
                    response.use {
                        // A non-2xx answer fails with its status, for example code 404 with the
                        // message HTTP 404.
                        if (!it.isSuccessful) return failed(it.code, "HTTP ${it.code}")
                        file.outputStream().use { out -> it.body!!.byteStream().copyTo(out) }
                    }
                } catch (e: IOException) {
                    // Read or write errors during the copy report code -2.
                    return failed(-2, e.toString())
                }
                main.post { completed() }
            }
        })
    }

    private fun completed() {
        listener?.onDownloadComplete()
        runCatching {
            // The authority must match a FileProvider declared for this package. Any failure here
            // is swallowed, and onDownloadComplete has already run by then.
            val uri = FileProvider.getUriForFile(context, context.packageName + ".fileprovider", file)
            context.startActivity(OkHttp3Download.installIntent(uri))
        }
    }

    private fun failed(code: Int, message: String) {
        main.post {
            when {
                // retryCount goes 1, 2, 3 over the retries, so a download gets one try plus three
                // retries before onDownloadError.
                retryCount < MAX_RETRY -> {
                    listener?.onDownloadRetry(code, ++retryCount, message)
                    enqueue()
                }
                else -> listener?.onDownloadError(code, message)
            }
        }
    }

    companion object {
        const val MAX_RETRY = 3
    }
}
