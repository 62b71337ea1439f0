package com.landevia.cyybfapp.component

import wendu.WVJBWebView

internal object WVJBWebViewHelperRegisterHandler48 : WVJBWebView.WVJBHandler<Any, Any> {
    override fun handler(data: Any, callback: WVJBWebView.WVJBResponseCallback<Any>) {
        kotlin.runCatching {
            callback.onResult("1")
        }.onFailure {
            callback.onResult("0")
        }
    }
}
