/*
 * closeAgreement: dismisses the dialog fragment tagged "agreementDialog" in BaseActivity.activity,
 * if one is there, and answers "1". Any thrown error answers "0".
 */
package com.landevia.cyybfapp.component

import androidx.fragment.app.DialogFragment
import com.scholar.common.BaseActivity
import wendu.WVJBWebView

internal object CloseAgreementHandler : WVJBWebView.WVJBHandler<Any, Any> {
    override fun handler(data: Any, callback: WVJBWebView.WVJBResponseCallback<Any>) {
        kotlin.runCatching {
            (BaseActivity.activity.supportFragmentManager.findFragmentByTag("agreementDialog") as? DialogFragment)?.dismiss()
            callback.onResult("1")
        }.onFailure {
            callback.onResult("0")
        }
    }
}
