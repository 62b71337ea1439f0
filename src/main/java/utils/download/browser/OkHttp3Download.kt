/*
 * Downloads an APK with OkHttp's asynchronous call and saves it as files/download/<name>.apk. The
 * body is streamed to disk on OkHttp's callback thread. Progress percentages, and then the
 * outcome, are posted to the main thread through one shared Handler. download picks the file and
 * builds the request, and onResponse runs save before handing the result to reportSuccess or
 * reportFailure. installIntent and installApk open a Uri with the package-archive viewer, and a
 * start that throws is reported as a failure.
 */
package utils.download.browser

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import java.io.File
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

/** Downloads a file over OkHttp into the app's files, reporting progress, success or failure. */
object OkHttp3Download {
    /**
     * One client serves every download and is built on first use.
     */
    val client by lazy { OkHttpClient() }
    /**
     * Listener calls made from OkHttp's callback thread are posted through this main-looper
     * handler.
     */
    private val main = Handler(Looper.getMainLooper())

    /** Where the APK from url is saved: files/download/ under the url's file name. */
    fun apkFile(context: Context, url: String) = File(
        File(context.filesDir, "download").apply { mkdirs() },
        Uri.parse(url).lastPathSegment?.takeIf { it.endsWith(".apk") } ?: "${url.hashCode().toUInt()}.apk"
    )

    fun download(context: Context, url: String, listener: FileDownloadListener, autoInstall: Boolean) {
        val outputFile = apkFile(context, url)
        // A url that Request.Builder rejects by throwing fails at once, on the caller's thread and
        // without posting, so nothing is enqueued.
        val request = runCatching { Request.Builder().url(url).build() }.getOrElse { return reportFailure(listener) }
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                main.post { reportFailure(listener) }
            }

            override fun onResponse(call: Call, response: Response) {
                // response.use closes the body on every path, and any exception from reading or
                // writing becomes false.
                val saved = runCatching { response.use { save(it, outputFile, listener) } }.getOrDefault(false)
                main.post {
                    if (saved) reportSuccess(context, listener, outputFile.absolutePath, outputFile, autoInstall)
                    else reportFailure(listener)
                }
            }
        })
    }

    /**
     * Returns false for a non-2xx response or a missing body, leaving outputFile as it was;
     * otherwise it overwrites the file in 8 KiB reads.
     */
    private fun save(response: Response, outputFile: File, listener: FileDownloadListener): Boolean {
        if (!response.isSuccessful) return false
        val body = response.body ?: return false
        // contentLength is -1 when the length is unknown; progress then stays 0 and is posted only
        // after the first read, because last starts at -1.
        val total = body.contentLength()
        var done = 0L
        var last = -1
        val buffer = ByteArray(8192)
        outputFile.outputStream().use { out ->
            body.byteStream().use { input ->
                while (true) {
                    val n = input.read(buffer)
                    if (n < 0) break
                    out.write(buffer, 0, n)
                    done += n
                    // A worked case: with total 50000 and done 8192, 8192*100/50000 gives 16.
                    val progress = if (total > 0) (done * 100 / total).toInt() else 0
                    // progress is a fresh val on each round, so every posted lambda reports its
                    // own value, and only changes are posted.
                    if (progress != last) main.post { reportProgress(listener, progress) }
                    last = progress
                }
            }
        }
        return true
    }

    fun installIntent(uri: Uri): Intent = Intent(Intent.ACTION_VIEW)
        .setDataAndType(uri, "application/vnd.android.package-archive")
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)

    fun installApk(context: Context, uri: Uri, listener: FileDownloadListener) {
        runCatching { context.startActivity(installIntent(uri)) }.onFailure { reportFailure(listener) }
    }
}
