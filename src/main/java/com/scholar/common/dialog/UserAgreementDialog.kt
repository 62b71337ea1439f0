/*
 * Builds its whole layout in code: a WebView 320 dp tall showing popupWindowUrl, a row of two
 * links that load their URLs into that same WebView, and a row of buttons that share the width
 * equally. Decline and Agree only run the callbacks the caller set. The close button, shown when
 * the user has already agreed, dismisses the dialog itself.
 */
package com.scholar.common.dialog

import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.scholar.common.util.ScreenUtils

/**
 * The user agreement: the agreement page in a WebView, links to the user agreement and the privacy
 * policy, and Decline / Agree. Already agreed (isAgreeLicense) shows the text with a close button.
 */
class UserAgreementDialog(
    isCancelable: Boolean = true,
    private val popupWindowUrl: String = "",
    private val userAgreeUrl: String = "",
    private val secAgreeUrl: String = "",
    private val isAgreeLicense: Boolean = false
) : DialogFragment() {
    /**
     * Takes the agreed flag first and always makes the dialog cancelable.
     */
    constructor(isAgreeLicense: Boolean, popUpLink: String, userAgreementLink: String, userSecretLink: String) :
        this(true, popUpLink, userAgreementLink, userSecretLink, isAgreeLicense)

    /**
     * Both callbacks do nothing until set, and the dialog does not dismiss on Decline or Agree, so
     * dismissing is up to the caller.
     */
    private var agreeCallback: () -> Unit = {}
    private var unAgreeCallback: () -> Unit = {}

    init {
        setCancelable(isCancelable)
    }

    fun setAgreeCallback(block: () -> Unit) {
        agreeCallback = block
    }

    fun setUnAgreeCallBack(block: () -> Unit) {
        unAgreeCallback = block
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = requireContext()
        val web = WebView(context).apply {
            webViewClient = WebViewClient()
            loadUrl(popupWindowUrl)
        }
        fun link(text: String, url: String) = TextView(context).apply {
            this.text = text
            setTextColor(Color.BLUE)
            // Loads the link's URL into the same WebView, replacing the popup page rather than
            // opening another screen.
            setOnClickListener { web.loadUrl(url) }
        }
        fun button(text: String, onClick: () -> Unit) = Button(context).apply {
            this.text = text
            setOnClickListener { onClick() }
            // Zero width with weight 1 splits the row evenly: a single button fills it, and two
            // buttons get half each.
            layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
        }
        val links = LinearLayout(context).apply {
            gravity = Gravity.CENTER
            addView(link("《用户协议》", userAgreeUrl))
            addView(link("《隐私政策》", secAgreeUrl))
        }
        val buttons = LinearLayout(context).apply {
            if (isAgreeLicense) {
                // Allowing state loss lets the close work even after the host's state has been
                // saved.
                addView(button("关闭") { dismissAllowingStateLoss() })
            } else {
                addView(button("不同意") { unAgreeCallback() })
                addView(button("同意") { agreeCallback() })
            }
        }
        return LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(Color.WHITE)
            // dp2px converts through Kue's display density, so 320 dp at a density of 3 is 960 px.
            addView(web, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ScreenUtils.dp2px(320f).toInt()))
            addView(links)
            addView(buttons)
        }
    }
}
