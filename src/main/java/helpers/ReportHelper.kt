package helpers

import com.android.sdk.report.BaseReportSDK

/** The app's event reports, through the report SDK. */
object ReportHelper {
    fun onEvent(port: String, event: String, args: List<String?>) = BaseReportSDK.onEvent(port, event, args)

    fun onOnlineEvent(port: String, event: String, args: List<String?>) =
        BaseReportSDK.onOnlineEvent(port, event, args)
}
