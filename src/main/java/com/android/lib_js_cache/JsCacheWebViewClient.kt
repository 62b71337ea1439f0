package com.android.lib_js_cache

import android.content.Context
import android.webkit.MimeTypeMap
import com.android.lib_js_cache.utils.JsCacheUtils
import com.tencent.smtt.export.external.interfaces.WebResourceError
import com.tencent.smtt.export.external.interfaces.WebResourceRequest
import com.tencent.smtt.export.external.interfaces.WebResourceResponse
import com.tencent.smtt.sdk.WebView
import com.tencent.smtt.sdk.WebViewClient

/**
 * Serves the game's files from assets/<localResDir>/ when the app carries them (for URLs under the
 * folder of the game URL or the old game URL), else lets them load from the network. A load error
 * of the main frame goes to onError with its description.
 */
class JsCacheWebViewClient(
    private val context: Context,
    private val gameUrl: String,
    private val oldGameUrl: String,
    private val localResDir: String,
    private val onError: (String) -> Unit
) : WebViewClient() {

    override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? =
        local(request.url.toString()) ?: super.shouldInterceptRequest(view, request)

    private fun local(url: String): WebResourceResponse? {
        val clean = url.substringBefore('#').substringBefore('?')
        val folder = listOf(JsCacheUtils.currentGameUrl, gameUrl, oldGameUrl).filter { it.isNotEmpty() }
            .map { it.substringBefore('?').substringBeforeLast('/') + "/" }
            .firstOrNull { clean.startsWith(it) } ?: return null
        val path = "$localResDir/" + clean.removePrefix(folder)
        val stream = runCatching { context.assets.open(path) }.getOrNull() ?: return null
        val mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(path.substringAfterLast('.', ""))
        return WebResourceResponse(mime ?: "application/octet-stream", "UTF-8", stream)
    }

    override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
        super.onReceivedError(view, request, error)
        if (request.isForMainFrame) onError(error.description?.toString() ?: "")
    }
}
