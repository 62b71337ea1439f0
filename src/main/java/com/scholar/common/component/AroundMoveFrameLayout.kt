/*
 * Hands touch events to the children until the finger moves past the touch slop from its down
 * point, so taps still work. After interception, onTouchEvent drags the layout by translation and
 * keeps it inside the parent.
 */
package com.scholar.common.component

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.FrameLayout

/** A FrameLayout the user can drag around inside its parent; taps still reach its children. */
class AroundMoveFrameLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    FrameLayout(context, attrs) {
    private val slop = ViewConfiguration.get(context).scaledTouchSlop
    private var downX = 0f
    private var downY = 0f
    private var lastX = 0f
    private var lastY = 0f

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // lastX and lastY are set here as well, because onTouchEvent never sees the down
                // event when a child consumed it.
                downX = ev.rawX; downY = ev.rawY; lastX = ev.rawX; lastY = ev.rawY
            }
            MotionEvent.ACTION_MOVE -> return Math.abs(ev.rawX - downX) > slop || Math.abs(ev.rawY - downY) > slop
        }
        return false
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                lastX = event.rawX; lastY = event.rawY
            }
            MotionEvent.ACTION_MOVE -> {
                val parent = parent as? View ?: return true
                // Keeps the view inside its parent: left 20, right 120 and parent width 300 allow
                // a translation of -20 to 180; coerceAtLeast stops the upper bound falling below
                // the lower when the view is wider than its parent.
                translationX = (translationX + event.rawX - lastX).coerceIn(-left.toFloat(), (parent.width - right).toFloat().coerceAtLeast(-left.toFloat()))
                translationY = (translationY + event.rawY - lastY).coerceIn(-top.toFloat(), (parent.height - bottom).toFloat().coerceAtLeast(-top.toFloat()))
                lastX = event.rawX; lastY = event.rawY
            }
        }
        return true
    }
}
