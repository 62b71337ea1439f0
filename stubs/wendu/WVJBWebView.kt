/*
 * Stand-in for the wendu JavaScript bridge library, which no registry serves: a small working
 * bridge over the TBS WebView. The page sends a message with
 *   window.WVJBInterface.call(handlerName, dataJson, callbackId)
 * which goes to the handler registered under that name, on the main thread; the handler's answer
 * goes back through window.WVJBBridge.onResult(callbackId, data). Native calls into the page,
 * callHandler, run window.WVJBBridge.callHandler(handlerName, data). Each script sent to the page is logged
 * under the tag WVJBWebView.
 */
package wendu

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.util.Log
import android.webkit.JavascriptInterface
import com.tencent.smtt.sdk.WebView
import org.json.JSONArray
import org.json.JSONObject

open class WVJBWebView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    WebView(context, attrs) {

    /** The callback type native code answers the page with. */
    interface WVJBResponseCallback<T> {
        fun onResult(data: T?)
    }

    interface WVJBHandler<T, R> {
        fun handler(data: T, callback: WVJBResponseCallback<R>)
    }

    private val handlers = HashMap<String, WVJBHandler<Any, Any>>()
    private val main = Handler(Looper.getMainLooper())

    init {
        addJavascriptInterface(this.Page(), "WVJBInterface")
    }

    fun registerHandler(handlerName: String, handler: WVJBHandler<Any, Any>) {
        handlers[handlerName] = handler
    }

    /** The names of the registered handlers, in no particular order. */
    val handlerNames: Set<String> get() = handlers.keys

    fun hasHandler(handlerName: String) = handlers.containsKey(handlerName)

    /** Calls the page's handler with data. */
    fun callHandler(handlerName: String, data: Any?) = callPage("callHandler", JSONObject.quote(handlerName), data)

    /** Calls the page's handler without data. */
    fun callHandler(handlerName: String) = callPage("callHandler", JSONObject.quote(handlerName), null)

    private fun callPage(function: String, first: String, data: Any?) {
        val script = "window.WVJBBridge&&window.WVJBBridge.$function($first,${toJs(data)})"
        main.post {
            Log.d("WVJBWebView", script)
            evaluateJavascript(script, null)
        }
    }

    private fun toJs(data: Any?): String = when (data) {
        null -> "null"
        is JSONObject, is JSONArray, is Number, is Boolean -> data.toString()
        else -> JSONObject.quote(data.toString())
    }

    /** What the page calls. */
    inner class Page {
        @JavascriptInterface
        fun call(handlerName: String, data: String?, callbackId: String?) {
            main.post { dispatch(handlerName, data ?: "", callbackId) }
        }
    }

    private fun dispatch(handlerName: String, data: String, callbackId: String?) {
        val handler = handlers[handlerName] ?: return
        handler.handler(data, object : WVJBResponseCallback<Any> {
            override fun onResult(data: Any?) {
                if (callbackId != null) callPage("onResult", JSONObject.quote(callbackId), data)
            }
        })
    }
}
