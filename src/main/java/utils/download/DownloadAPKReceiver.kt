package utils.download

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.scholar.common.Kue
import configs.getSp
import helpers.ReportHelper

/**
 * Package installs (PACKAGE_ADDED, registered by MainActivity): a package that DownloadEntrance
 * downloaded (its "pkg|DOWNLOAD_APK_*" values) is reported and woken up with its saved wake id.
 */
class DownloadAPKReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val pkg = intent.data?.schemeSpecificPart ?: return
        val sp = Kue.getContext().getSp()
        if (intent.action != Intent.ACTION_PACKAGE_ADDED || sp.getString("$pkg|DOWNLOAD_APK_PACKAGE", null) != pkg) return
        ReportHelper.onEvent(
            "dl", "ins", listOf(
                pkg, sp.getString("$pkg|DOWNLOAD_APK_FROM", ""), sp.getString("$pkg|DOWNLOAD_APK_SSPNAME", ""),
                sp.getInt("$pkg|DOWNLOAD_APK_STRATEGYID", 0).toString(), sp.getString("$pkg|DOWNLOAD_APK_CAMPAIGN_ID", "")
            )
        )
        wakeUpApp(sp.getString("$pkg|DOWNLOAD_APK_WAKE", "") ?: "", context, pkg, true)
    }

    companion object {
        fun checkAppInstalled(
            context: Context,
            wake: String,
            pkg: String,
            installedCallback: (Context) -> Unit,
            notInstallCallback: () -> Unit
        ) {
            val installed = runCatching { context.packageManager.getPackageInfo(pkg, 0) }.isSuccess
            if (installed) installedCallback(context) else notInstallCallback()
        }

        /** Starts the app: the wake id (a deep link or intent URI) if it opens, else its launch intent. Reports the result when report. */
        fun wakeUpApp(wake: String, context: Context, pkg: String, report: Boolean) {
            val woken = (wake.isNotEmpty() && start(context) { Intent.parseUri(wake, Intent.URI_INTENT_SCHEME) }) ||
                start(context) { context.packageManager.getLaunchIntentForPackage(pkg)!! }
            if (report) ReportHelper.onEvent("dl", "wk", listOf(pkg, wake, if (woken) "1" else "0"))
        }

        private fun start(context: Context, intent: () -> Intent) =
            runCatching { context.startActivity(intent().addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }.isSuccess
    }
}
