package com.scholar.common

import android.content.Context

/** The app's context holder; MyApplication creates it at start. */
class Kue(val context: Context) {
    companion object {
        lateinit var kue: Kue

        fun getContext(): Context = kue.context
    }
}
