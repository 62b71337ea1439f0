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

typealias WLog = Logger
typealias LogUtil = Logger

/** The same tagged logger under the names its callers use. */
class lI1L1lu62d_2 {
    fun IL(tag: String) = Tagged(tag)

    class Tagged(private val tag: String) {
        fun حح(msg: String) = Logger.tag(tag).d(msg)
    }

    companion object {
        @JvmField
        val حl11L1 = lI1L1lu62d_2()
    }
}
