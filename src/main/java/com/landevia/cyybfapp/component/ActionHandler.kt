package com.landevia.cyybfapp.component

import wendu.WVJBWebView

/** Runs [action] for the page's message; answers "1", or "0" when it fails (a missing key among them). */
internal abstract class ActionHandler : WVJBWebView.WVJBHandler<Any, Any> {
    abstract fun action(data: String)

    override fun handler(data: Any, callback: WVJBWebView.WVJBResponseCallback<Any>) {
        kotlin.runCatching {
            action(data.toString())
            callback.onResult("1")
        }.onFailure {
            callback.onResult("0")
        }
    }
}
