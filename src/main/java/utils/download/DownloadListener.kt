package utils.download

/** The states of a DownloadApkUtils download, on the main thread. */
interface DownloadListener {
    fun onDownloadComplete()
    fun onDownloadRetry(errorCode: Int, retryCount: Int, errorMessage: String)
    fun onDownloadStopped()
    fun onDownloadStart()
    fun onDownloadError(errorCode: Int, errorMessage: String)
}
