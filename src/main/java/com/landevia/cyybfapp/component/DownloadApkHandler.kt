/*
 * downloadApk reads "id", "path" and "type" from the page's JSON and passes them to a new
 * FileDownloader, then answers "1". A missing key or a type that is not an int answers "0".
 */
package com.landevia.cyybfapp.component

import com.landevia.cyybfapp.download.FileDownloader
import org.json.JSONObject
import wendu.WVJBWebView

internal object DownloadApkHandler : WVJBWebView.WVJBHandler<Any, Any> {
    override fun handler(data: Any, callback: WVJBWebView.WVJBResponseCallback<Any>) {
        kotlin.runCatching {
            val json = data.toString()
            val jsonObj = JSONObject(json)
            val mId = jsonObj.getString("id")
            val mPath = jsonObj.getString("path")
            val mType = jsonObj.getInt("type")
            FileDownloader().download(mId, mPath, mType)
            callback.onResult("1")
        }.onFailure {
            callback.onResult("0")
        }
    }
}
