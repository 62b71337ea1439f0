/*
 * Forwards a download failure to the listener's onDownloadFailed.
 */
package utils.download.browser

fun reportFailure(listener: FileDownloadListener) {
    listener.onDownloadFailed()
}
