/*
 * Passes the progress value unchanged to the listener's onDownloading.
 */
package utils.download.browser

fun reportProgress(listener: FileDownloadListener, progress: Int) {
    listener.onDownloading(progress)
}
