/*
 * Holds the server paths as constants; KueOkHttp puts Constants.BASE_URL in front of any url that
 * does not start with http.
 */
package configs

/** The paths of the app's server that the app calls, relative to Constants.BASE_URL. */
object Api {
    const val TOURIST_LOGIN = "/outer/uncheck/auth/login/temp"
    const val WX_LOGIN = "/outer/uncheck/auth/login/wx"
    const val WX_BIND = "/outer/auth/bind/wx"
    const val GET_UDI = "/outer/uncheck/device/udi"
    const val SEND_CODE = "/outer/uncheck/sms/code"
    const val PHONE_LOGIN = "/outer/uncheck/auth/login/phone"
    const val BIND_PHONE = "/outer/auth/bind/phone"
    /**
     * AdReportRepository posts event, times, udi and mid to this path.
     */
    const val AD_REPORT = "/outer/ad/report"
    const val AD_SWITCH = "/outer/uncheck/config/switch"
    const val SAVE_DEVICE = "/outer/uncheck/device/save"
    const val JG_CID = "/outer/uncheck/push/cid"
    const val JG_STATUS = "/outer/uncheck/push/status"
    const val WIDGET_STATUS = "/outer/uncheck/widget/status"
    const val COMPETITOR = "/outer/uncheck/config/competitor"
}
