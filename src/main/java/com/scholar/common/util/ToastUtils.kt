/*
 * Shows a short toast through Kue's stored context.
 */
package com.scholar.common.util

import android.widget.Toast
import com.scholar.common.Kue

object ToastUtils {
    fun show(msg: String) = Toast.makeText(Kue.getContext(), msg, Toast.LENGTH_SHORT).show()
}
