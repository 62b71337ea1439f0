/*
 * Stand-in for the app's own server (a game's server, not rebuilt): a small HTTP server on
 * localhost that answers each path the app calls (configs.Api) in the server's JSON shape
 * {"code": 0, "msg": "ok", "data": {...}}, built from the request's own values. A request that
 * lacks a value its path needs gets {"code": 1, "msg": "missing <name>"}; an unknown path gets 404.
 * Start it and point Constants.BASE_URL at baseUrl.
 */
package server

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import configs.Api
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.Collections
import org.json.JSONObject

class AppServer {
    /** One request as the server saw it. */
    class Received(val path: String, val params: Map<String, String>, val headers: Map<String, String>)

    private class MissingValue(val name: String) : Exception()

    private val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val received: MutableList<Received> = Collections.synchronizedList(mutableListOf())
    val baseUrl get() = "http://127.0.0.1:${http.address.port}"

    private fun Map<String, String>.need(name: String) = this[name]?.takeIf { it.isNotEmpty() } ?: throw MissingValue(name)

    private fun user(id: String) = JSONObject().put("id", id).put("token", "token-$id")
        .put("phone", "").put("wx", "").put("name", "user-$id").put("head_img", "")

    /** What each path answers: its data, from the request's values. */
    private val routes: Map<String, (Map<String, String>) -> Any> = mapOf(
        Api.TOURIST_LOGIN to { p -> user(p.need("udi")) },
        Api.AD_SWITCH to { p -> p.need("version"); JSONObject().put("status", 0) },
        Api.SAVE_DEVICE to { p -> JSONObject().put("ware_id", p.need("ware_id")) },
        Api.JG_CID to { p -> JSONObject().put("cid", p.need("cid")) },
        Api.JG_STATUS to { p -> p.need("mid"); JSONObject().put("status", 1) },
        Api.WIDGET_STATUS to { p -> p.need("mid"); JSONObject().put("status", 1) },
        Api.COMPETITOR to { p -> p.need("mid"); JSONObject().put("com.example.rival", "rival") },
        Api.AD_REPORT to { p -> JSONObject().put("event", p.need("event")).put("times", p.need("times")) },
        Api.GET_UDI to { p -> JSONObject().put("udi", "udi-" + p.need("ware_id")) },
        Api.SEND_CODE to { p -> JSONObject().put("phone", p.need("phone")) },
        Api.PHONE_LOGIN to { p -> p.need("code"); user("p" + p.need("phone")).put("phone", p["phone"]) },
        Api.BIND_PHONE to { p -> p.need("code"); user(p.need("uid")).put("phone", p.need("phone")) },
        Api.WX_LOGIN to { p -> p.need("code").let { c -> user(p.need("udi")).put("openid", "openid-$c").put("unionid", "unionid-$c").put("wx", "wx-$c") } },
        Api.WX_BIND to { p -> p.need("code").let { c -> user(p.need("uid")).put("openid", "openid-$c").put("unionid", "unionid-$c").put("wx", "wx-$c") } },
    )

    fun start(): AppServer {
        http.createContext("/") { exchange -> exchange.use { answer(it) } }
        http.createContext("/files/") { exchange -> exchange.use { file(it) } }
        http.start()
        return this
    }

    private fun answer(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        val params = parse(exchange.requestURI.rawQuery) + parse(String(exchange.requestBody.readBytes()))
        received.add(Received(path, params, exchange.requestHeaders.mapValues { it.value.firstOrNull() ?: "" }
            .mapKeys { it.key.lowercase() }))
        val route = routes[path]
        val body = when {
            route == null -> null
            else -> try {
                JSONObject().put("code", 0).put("msg", "ok").put("data", route(params))
            } catch (e: MissingValue) {
                JSONObject().put("code", 1).put("msg", "missing ${e.name}")
            }
        }
        val bytes = (body ?: JSONObject().put("code", 404).put("msg", "not found")).toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(if (body == null) 404 else 200, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    /** Downloads: /files/<name>.apk answers ~40 KB of bytes named after the file; another name is not found. */
    private fun file(exchange: HttpExchange) {
        val name = exchange.requestURI.path.substringAfterLast('/')
        val bytes = if (name.endsWith(".apk")) "apk $name\n".repeat(40_000 / (name.length + 5)).toByteArray() else null
        exchange.sendResponseHeaders(if (bytes == null) 404 else 200, bytes?.size?.toLong() ?: -1)
        bytes?.let { exchange.responseBody.write(it) }
    }

    private fun parse(query: String?): Map<String, String> = query.orEmpty().split('&').filter { it.isNotEmpty() }
        .associate { part ->
            val (k, v) = (part.split('=', limit = 2) + "").take(2)
            URLDecoder.decode(k, "UTF-8") to URLDecoder.decode(v, "UTF-8")
        }
}
