/*
 * Draws a translucent track across the full width, then the filled part over it, both with corners
 * of half the height so the ends are rounded.
 */
package component

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View

/** The page's load progress: a bar filled to progress (0..100) of its width. */
class ProgressView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {
    private val track = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0x33000000 }
    private val bar = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#F9A825") }

    var progress = 0
        set(value) {
            // Clamps the value, so 150 shows as 100 and -5 as 0, then redraws.
            field = value.coerceIn(0, 100)
            invalidate()
        }

    override fun onDraw(canvas: Canvas) {
        val r = height / 2f
        canvas.drawRoundRect(0f, 0f, width.toFloat(), height.toFloat(), r, r, track)
        // The fill ends at width times progress over 100, so 40 on a 200 px view reaches 80 px.
        canvas.drawRoundRect(0f, 0f, width * progress / 100f, height.toFloat(), r, r, bar)
    }
}
