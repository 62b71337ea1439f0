/*
 * Gives app activities a common base that records itself as the shared current activity on create
 * and on resume, plus a short-toast helper.
 */
package com.scholar.common

import android.content.Context
import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity

/** The app's base activity; the companion's activity is the one last created or resumed. */
open class BaseActivity : AppCompatActivity() {
    companion object {
        lateinit var activity: BaseActivity
    }

    /**
     * Shadows the companion property inside instances, which is why the lifecycle methods write
     * through Companion.
     */
    val activity: BaseActivity get() = this
    val context: Context get() = this

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Companion.activity = this
    }

    override fun onResume() {
        super.onResume()
        Companion.activity = this
    }

    fun toast(msg: String) = Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
}
