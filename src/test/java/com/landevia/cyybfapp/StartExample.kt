/*
 * Starts MainActivity under Robolectric through TestApp and presses the agree button if the
 * agreement dialog is up. It then prints what the start produced: the server's base URL, the URL
 * the WebView last loaded, the distinct paths the server received, the sorted bridge handler names
 * and an indented tree of visible views. It asserts nothing, and it fails only when the dialog is
 * shown without an exact agree button.
 */
package com.landevia.cyybfapp

import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import com.landevia.cyybfapp.component.MainActivity
import com.scholar.common.dialog.UserAgreementDialog
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import wendu.WVJBWebView

/** The start: the app in Robolectric against the server stand-in, past the agreement, and what the screen holds. */
@RunWith(RobolectricTestRunner::class)
class StartExample {
    @Test
    fun start() {
        val activity = TestApp.startMain().get()
        (activity.supportFragmentManager.findFragmentByTag("agreementDialog") as? UserAgreementDialog)?.let { dialog ->
            println("agreement dialog shown: agreeing")
            val found = ArrayList<View>()
            // FIND_VIEWS_WITH_TEXT matches text that contains the search text, ignoring case, so
            // the decline button is found too; the exact-text filter below leaves only the agree
            // one.
            dialog.requireView().findViewsWithText(found, "同意", View.FIND_VIEWS_WITH_TEXT)
            found.filterIsInstance<Button>().first { it.text == "同意" }.performClick()
            // Lets the click's work and its requests settle before anything is read.
            TestApp.idle()
        }
        val webview = activity.findViewById<WVJBWebView>(R.id.webview)
        println("server stand-in: ${TestApp.server.baseUrl}")
        println("page loaded: ${shadowOf(webview.view as android.webkit.WebView).lastLoadedUrl}")
        // distinct keeps repeated requests to one path down to a single entry.
        println("requests to the server: ${TestApp.server.received.map { it.path }.distinct()}")
        println("bridge handlers (${webview.handlerNames.size}): ${webview.handlerNames.sorted()}")
        println("visible views:")
        printViews(activity.window.decorView, "  ")
    }

    private fun printViews(view: View, indent: String) {
        if (view.visibility != View.VISIBLE) return
        // Only ids above 0xFFFFFF carry a package byte and can name a resource entry; generated
        // ids, and lookups that throw, print without a name.
        val id = if (view.id > 0xFFFFFF) runCatching { view.resources.getResourceEntryName(view.id) }.getOrNull() else null
        println("$indent${view.javaClass.simpleName}${id?.let { " #$it" } ?: ""}${(view as? TextView)?.let { " \"${it.text}\"" } ?: ""}")
        // The web view's own children are left out, and an invisible view hides its whole subtree
        // through the check at the top.
        if (view is ViewGroup && view !is WVJBWebView) (0 until view.childCount).forEach { printViews(view.getChildAt(it), "$indent  ") }
    }
}
