/*
 * Reports the saved file path to the listener, then, if autoInstall is set, builds an install Uri
 * for the file and passes it to OkHttp3Download.installApk.
 */
package utils.download.browser

import android.content.Context
import android.net.Uri
import android.os.Build
import androidx.core.content.FileProvider
import java.io.File

fun reportSuccess(
    context: Context,
    listener: FileDownloadListener,
    filePath: String,
    outputFile: File,
    autoInstall: Boolean
) {
    listener.onDownloadSuccess(filePath)
    if (autoInstall) {
        val uri: Uri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            //兼容7.0
            FileProvider.getUriForFile(
                context,
                context.packageName + ".fileprovider",
                outputFile
            )
        } else {
            Uri.fromFile(outputFile)
        }
        OkHttp3Download.installApk(context, uri, listener)
    }
}
