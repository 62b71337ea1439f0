package utils.download.browser

/** The states of an OkHttp3Download download, on the main thread. */
interface FileDownloadListener {
    fun onDownloading(progress: Int)
    fun onDownloadSuccess(path: String)
    fun onDownloadFailed()
}
