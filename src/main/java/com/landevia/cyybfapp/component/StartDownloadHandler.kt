/*
 * Resets the shared downloader's state when the page asks, answering "1", or "0" if the reset
 * throws.
 */
package com.landevia.cyybfapp.component

import com.landevia.cyybfapp.download.FileDownloader
import wendu.WVJBWebView

internal object StartDownloadHandler : WVJBWebView.WVJBHandler<Any, Any> {
    override fun handler(data: Any, callback: WVJBWebView.WVJBResponseCallback<Any>) {
        kotlin.runCatching {
            FileDownloader().start()
            callback.onResult("1")
        }.onFailure {
            callback.onResult("0")
        }
    }
}
