package configs

/**
 * App-wide values: the build's settings and what the app learns at run time (device ids, the
 * signed-in user, the page's state).
 */
class Constants {
    companion object {
        /** The app's server; a setting, so a run can point it at another host. */
        var BASE_URL = "http://api.example"
        var VERSION = "1.0.0"
        var MID = "cyybf"
        var AD_NAME_MID = "cyybf"
        var WXAPP_ID = "wx0000000000000000"
        var DEFAULT_QID = "default"
        var QID = ""
        var GAME_LOCAL_RES = "game"

        var AD_SWITCH_STATE = false
        var USER_AGREE_STATE = false
        var PUSH_TYPE = 0
        var GAME_ISLOADED = false
        var intentKey = "none"
        var intentValue = ""

        var ANDROID_ID = ""
        var IMEI = ""
        var UDI = ""
        var UDI_NEW = ""

        var UID = ""
        var TOKEN = ""
        var BIND_PHONE = ""
        var BIND_WX = ""
        var USER_NAME = ""
        var HEAD_IMG = ""
        var LOGIN_TYPE = 0
        var WX_OPENID = ""
        var WX_UNIONID = ""

        /** The counts at which a video ad's start, completion and click are reported. */
        var START_PLAYING = 1
        var PLAY_COMPLETE = 1
        var CLICK = 1
    }
}
