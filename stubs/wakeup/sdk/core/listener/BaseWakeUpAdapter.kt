/* Stand-in for the wake-up (deep-link attribution) SDK's adapter, which no registry serves. */
package wakeup.sdk.core.listener

abstract class BaseWakeUpAdapter {
    /** A wake-up link opened the app: its channel and its query parameters. */
    abstract fun onWakeUp(channel: String?, params: Map<String, String>)
}
