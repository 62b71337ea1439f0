/*
 * Wraps android.util.Log with a fixed tag; log and d both write at debug level.
 */
package com.scholar.common.util

import android.util.Log

/** Tagged logging: Logger.tag("x").log("..") */
class Logger private constructor(private val tag: String) {
    fun log(msg: String) = d(msg)

    fun d(msg: String) {
        Log.d(tag, msg)
    }

    companion object {
        fun tag(tag: String) = Logger(tag)
    }
}
