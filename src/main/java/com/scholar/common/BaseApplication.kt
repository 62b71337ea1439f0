package com.scholar.common

import android.app.Application
import android.content.Context

/** The app's base: keeps the application context and creates Kue at start. */
open class BaseApplication : Application() {
    companion object {
        lateinit var context: Context
    }

    override fun onCreate() {
        super.onCreate()
        context = this
        Kue.kue = Kue(this)
    }
}
