/*
 * Attaches shared helpers to Kue and KueResponse: one private GLOBAL_SP preferences file, one
 * KueOkHttp shared by every caller, and readers for the server's JSON answers.
 */
package configs

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson
import com.scholar.common.Kue
import com.scholar.common.repository.http.okhttp.KueOkHttp
import com.scholar.common.repository.http.okhttp.KueResponse
import org.json.JSONObject

fun Context.getSp(): SharedPreferences = getSharedPreferences("GLOBAL_SP", Context.MODE_PRIVATE)

fun Kue.getSp(): SharedPreferences = context.getSp()

/**
 * The JvmName keeps this getter's JVM signature from clashing with the getSp extension above.
 */
val Kue.sp: SharedPreferences @JvmName("spOf") get() = getSp()

private val client by lazy { KueOkHttp() }

val Kue.http: KueOkHttp get() = client

/** The server's answers are {"code": 0, "msg": "", "data": {...}}; code 0 is success. */
fun KueResponse.getCode(): Int = runCatching { JSONObject(data).getInt("code") }.getOrDefault(-1)

/**
 * A body that isn't JSON gives null, and a missing msg gives an empty string.
 */
fun KueResponse.getMsg(): String? = runCatching { JSONObject(data).optString("msg") }.getOrNull()

/** The answer's "data" object as an entity. */
fun <T> KueResponse.get(clazz: Class<T>): T =
    Gson().fromJson(JSONObject(data).optJSONObject("data")?.toString() ?: "{}", clazz)
