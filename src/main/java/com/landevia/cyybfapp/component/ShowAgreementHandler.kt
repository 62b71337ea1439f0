/*
 * Shows the user-agreement dialog over the activity when the page asks, answering "1" once show()
 * has been called and "0" if building or showing the dialog throws.
 */
package com.landevia.cyybfapp.component

import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import com.scholar.common.dialog.UserAgreementDialog
import wendu.WVJBWebView

internal class ShowAgreementHandler(
    private val activity: AppCompatActivity
) : WVJBWebView.WVJBHandler<Any, Any> {
    override fun handler(data: Any, callback: WVJBWebView.WVJBResponseCallback<Any>) {
        kotlin.runCatching {
            Log.d("webview-JSCall", "showAgreement - start")
            // isAgreeLicense is passed as true, and the three agreement links are fixed in code
            // rather than taken from the page's data.
            val dialog = UserAgreementDialog(
                isAgreeLicense = true,
                popUpLink = "http://cdn.example/agreements/popup.html",
                userAgreementLink = "http://cdn.example/agreements/user.html",
                userSecretLink = "http://cdn.example/agreements/secret.html"
            )
            dialog.show(activity.supportFragmentManager, "agreementDialog")
            callback.onResult("1")
        }.onFailure {
            // A failure here is not logged; the page only sees "0".
            callback.onResult("0")
        }
    }
}
