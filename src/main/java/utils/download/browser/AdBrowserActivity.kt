package utils.download.browser

import android.app.Activity
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.Toast
import com.landevia.cyybfapp.livedata.FinishActivityLiveData
import org.json.JSONObject

/** The ad page: the "url" extra in a WebView (closing it shows the game page's panel "name", if given); a download the page starts is saved and installed, its progress shown. */
open class AdBrowserActivity : Activity() {
    lateinit var webView: WebView
    lateinit var progressBar: ProgressBar

    private val downloadListener = object : FileDownloadListener {
        override fun onDownloading(progress: Int) {
            progressBar.visibility = View.VISIBLE
            progressBar.progress = progress
        }

        override fun onDownloadSuccess(path: String) {
            progressBar.visibility = View.GONE
        }

        override fun onDownloadFailed() {
            progressBar.visibility = View.GONE
            Toast.makeText(this@AdBrowserActivity, "下载失败", Toast.LENGTH_LONG).show()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        webView = WebView(this)
        progressBar = ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal)
        progressBar.visibility = View.GONE
        setContentView(FrameLayout(this).apply {
            addView(webView)
            addView(progressBar, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        })
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        webView.webViewClient = WebViewClient()
        webView.setDownloadListener { url, _, _, _, _ -> OkHttp3Download.download(this, url, downloadListener, true) }
        webView.loadUrl(intent.getStringExtra("url") ?: "")
    }

    override fun onDestroy() {
        // the game page opened this page: back there, it shows the panel it named
        intent.getStringExtra("name")?.takeIf { it.isNotEmpty() }?.let { FinishActivityLiveData.postValue(JSONObject().put("name", it)) }
        webView.destroy()
        super.onDestroy()
    }
}

/** The same page in a task of its own (DownloadEntrance's "new_task" tag). */
class AdBrowserActivityOutApp : AdBrowserActivity()
