/*
 * Keeps the last classified network state, first read at construction. On each CONNECTIVITY_ACTION
 * it classifies the network again, stores the new state and calls the listener. Staying in the
 * same kind, even when moving between two WiFi networks, calls only asSameNetWork. A change of
 * kind first calls the callback for the new kind, then the one for the old-to-new pair.
 */
package receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.wifi.WifiManager

/**
 * On each CONNECTIVITY_ACTION compares the network before (wifi / gprs / disconnected) with the one
 * now and tells the listener which change it was.
 */
@Suppress("DEPRECATION")
class NetReceiver(private val listener: NetChangeListener, context: Context) : BroadcastReceiver() {
    /**
     * kind is one of the companion's constants; type is the ConnectivityManager type, or -1 when
     * disconnected.
     */
    private class State(val kind: Int, val type: Int, val typeName: String, val wifiName: String)

    abstract class NetChangeListener(val context: Context?) {
        abstract fun onNetWorkOpenWifi()
        abstract fun onNetWorkOpenGprs()
        abstract fun onNetWorkDisConnected()
        abstract fun gprsToWifi(typeName: String, wifiName: String)
        abstract fun wifiToGprs(wifiName: String, typeName: String)
        abstract fun asSameNetWork(beforeType: Int, afterType: Int)
        abstract fun disConnectedToWifi(wifiName: String)
        abstract fun disConnectedToGprs(typeName: String)
        abstract fun wifiToDisConnected(wifiName: String)
        abstract fun gprsToDisConnected(typeName: String)
    }

    private var before = state(context)

    private fun state(context: Context): State {
        val info = (context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).activeNetworkInfo
        if (info == null || !info.isConnected) return State(DISCONNECTED, -1, "", "")
        // Every connected type other than WiFi, mobile or otherwise, counts as GPRS.
        if (info.type != ConnectivityManager.TYPE_WIFI) return State(GPRS, info.type, info.typeName ?: "", "")
        val ssid = runCatching {
            (context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager).connectionInfo.ssid
        }.getOrNull()
        // A failed or null SSID read becomes empty, and the quotes the system puts around an SSID
        // are stripped, so a quoted Home becomes Home.
        return State(WIFI, info.type, info.typeName ?: "", ssid?.trim('"') ?: "")
    }

    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != ConnectivityManager.CONNECTIVITY_ACTION) return
        val old = before
        val now = state(context)
        before = now
        if (old.kind == now.kind) return listener.asSameNetWork(old.type, now.type)
        when (now.kind) {
            WIFI -> listener.onNetWorkOpenWifi()
            GPRS -> listener.onNetWorkOpenGprs()
            else -> listener.onNetWorkDisConnected()
        }
        when {
            old.kind == GPRS && now.kind == WIFI -> listener.gprsToWifi(old.typeName, now.wifiName)
            old.kind == WIFI && now.kind == GPRS -> listener.wifiToGprs(old.wifiName, now.typeName)
            // Must come before the next branch; since the kinds differ here, that branch can only
            // mean GPRS, and the else can only mean GPRS to disconnected.
            old.kind == DISCONNECTED && now.kind == WIFI -> listener.disConnectedToWifi(now.wifiName)
            old.kind == DISCONNECTED -> listener.disConnectedToGprs(now.typeName)
            old.kind == WIFI -> listener.wifiToDisConnected(old.wifiName)
            else -> listener.gprsToDisConnected(old.typeName)
        }
    }

    private companion object {
        const val DISCONNECTED = 0
        const val WIFI = 1
        const val GPRS = 2
    }
}
