package com.landevia.cyybfapp.download

import android.net.Uri
import com.scholar.common.Kue
import utils.download.DownloadEntrance

/**
 * The page's downloads (StartDownloadHandler, DownloadApkHandler), through one DownloadEntrance: path is
 * downloaded for id; type 1 is an APK downloaded straight away, another type opens the ad page.
 */
class FileDownloader {

    /** Readies the downloader: a download that never finished no longer blocks the next one. */
    fun start() = entrance.resetDownloadState()

    fun download(id: String, path: String, type: Int) {
        val url = if (type == 1) Uri.parse(path).buildUpon().appendQueryParameter("type", "1").build().toString() else path
        entrance.dispatchUrl(Kue.getContext(), FileDownloader::class, url, id, "", 0)
    }

    companion object {
        private val entrance = DownloadEntrance()
    }
}
