/*
 * Draws recent traffic as a dot grid, scaled against the busiest rx or tx in the samples shown.
 * setHistory replaces the samples and invalidates the view. onDraw recomputes the scale each time,
 * so dot heights compare samples with each other and show no absolute rate.
 */
package dev.chirp.vpn.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.view.View
import dev.chirp.vpn.TrafficSample

/**
 * Throughput strip: one column of four dots per sample (up to 36 columns),
 * with rx levels drawn mint, tx levels drawn indigo and the remaining dots
 * muted. Rows are filled from the bottom up as the rate rises.
 */
class ChirpThroughputGraphView(context: Context) : View(context) {

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }
    /**
     * Starts with 36 default samples so the full-width grid draws before the first setHistory.
     */
    private var history: List<TrafficSample> = List(36) { TrafficSample() }

    fun setHistory(samples: List<TrafficSample>) {
        // One sample per column, newest on the right; only the last 36 are shown.
        history = samples.takeLast(36)
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        val width = width.toFloat()
        val height = height.toFloat()
        // An empty list from setHistory leaves the view blank.
        if (width <= 0f || height <= 0f || history.isEmpty()) return

        val count = history.size
        val maxRate = history.maxOf { maxOf(it.rx, it.tx) }
        // Scale floor: an idle link reads as quiet rows, not loud full rows.
        val scale = maxOf(12_000.0, maxRate * 1.15)
        // Columns widen when fewer than 36 samples are present.
        val columnWidth = width / count
        val rowHeight = height / 4f
        val dotRadius = minOf(columnWidth, rowHeight) * 0.26f

        for (col in 0 until count) {
            val sample = history[col]
            val rxRows = (sample.rx / scale * 4).toInt().coerceIn(0, 4)
            val txRows = (sample.tx / scale * 4).toInt().coerceIn(0, 4)
            val cx = col * columnWidth + columnWidth / 2f

            for (row in 0 until 4) {
                // row 0 = top = highest rate.
                val rateLevel = 4 - row
                val cy = row * rowHeight + rowHeight / 2f
                val color = when {
                    // Rx is checked first, so tx colours only the rows above the rx rows.
                    rateLevel <= rxRows -> ChirpColors.withAlpha(ChirpColors.mint, 0.85f)
                    rateLevel <= txRows -> ChirpColors.withAlpha(ChirpColors.indigo, 0.8f)
                    else -> ChirpColors.withAlpha(ChirpColors.textMuted, 0.18f)
                }
                paint.color = color
                canvas.drawCircle(cx, cy, dotRadius, paint)
            }
        }
    }
}
