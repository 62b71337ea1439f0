package com.android.lib_js_cache.utils

/** The game URL whose folder the cache serves from local files. */
object JsCacheUtils {
    var currentGameUrl = ""
        private set

    fun setGameUrl(url: String) {
        currentGameUrl = url
    }
}
