/*
 * Draws three fixed-size dots whose filled count and colour encode a ping in milliseconds; setPing
 * stores the value and requests a redraw, and onDraw maps it to zero to three tinted dots.
 */
package dev.chirp.vpn.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.view.View

/**
 * A tiny dot-matrix latency indicator (3 dots). Filled tinted dots vs muted dots
 * communicate signal strength without numerals.
 *   0 dots = unknown / timeout, 1 = slow, 2 = fair, 3 = good
 */
class ChirpLatencyDotsView(context: Context) : View(context) {

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }

    /** ping in ms; <=0 or >=999 shows no tinted dots */
    private var pingMs: Int = 0

    fun setPing(ms: Int) {
        pingMs = ms
        invalidate()
    }

    /**
     * The parent's measure specs are ignored: the view is always 24×10 dp, for example 48×20 px at
     * density 2.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val dp = resources.displayMetrics.density
        val w = (24f * dp).toInt()
        val h = (10f * dp).toInt()
        setMeasuredDimension(w, h)
    }

    override fun onDraw(canvas: Canvas) {
        val dp = resources.displayMetrics.density
        // Buckets: values of 0 or less, or 999 and up, give 0; under 110 gives 3; 110–219 gives 2;
        // 220–998 gives 1. For example, 150 ms shows two amber dots.
        val filled = when {
            pingMs <= 0 || pingMs >= 999 -> 0
            pingMs < 110 -> 3
            pingMs < 220 -> 2
            else -> 1
        }
        val tint = when (filled) {
            3 -> ChirpColors.mint
            2 -> ChirpColors.amber
            1 -> ChirpColors.coral
            else -> ChirpColors.textMuted
        }
        val r = 2.4f * dp
        val cy = height / 2f
        for (i in 0 until 3) {
            // Centres at 4, 12 and 20 dp with a 2.4 dp radius span 1.6 to 22.4 dp, inside the
            // measured 24 dp width.
            val cx = (4f + i * 8f) * dp
            // Unfilled dots use textMuted at 0.25, which is alpha 63 in place of its own 118.
            paint.color = if (i < filled) tint else ChirpColors.withAlpha(ChirpColors.textMuted, 0.25f)
            canvas.drawCircle(cx, cy, r, paint)
        }
    }
}
