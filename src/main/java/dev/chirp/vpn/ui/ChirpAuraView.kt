/*
 * Paints an animated backdrop in three layers: full-size gradient rectangles, then a grid of dots
 * whose brightness ripples outward from a focus point, then 28 larger dots that drift and twinkle.
 * The gradients depend only on size, phase and focus, so setPhase, setFocusYFraction and
 * onSizeChanged rebuild them into the paints, and onDraw only reads those paints. Every dot value
 * is recomputed each frame from the time elapsed since construction. While the view is attached, a
 * runnable that reposts itself invalidates about every 33 ms, and detaching stops that loop.
 */
package dev.chirp.vpn.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.RadialGradient
import android.graphics.Shader
import android.os.SystemClock
import android.view.View
import dev.chirp.vpn.ChirpPhase
import kotlin.math.max
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * The ambient background behind the map: a "dot constellation".
 * A dense field of small mesh dots with soft per-dot brightness waves, plus a static
 * glow concentrated around the map so the landmass pops out of the canvas.
 *
 * Shaders are rebuilt only when the size, phase or focus changes.
 */
class ChirpAuraView(context: Context) : View(context) {

    private val bgPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val glowPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val secondaryGlowPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val dotPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }

    /**
     * Drives the tints, the glow strength and the dot brightness, and starts as DISCONNECTED.
     */
    private var phase: ChirpPhase = ChirpPhase.DISCONNECTED

    fun setPhase(next: ChirpPhase) {
        // Returning early on an equal phase avoids allocating new gradient objects.
        if (phase == next) return
        phase = next
        // Before layout, rebuildShaders returns without doing anything, and onSizeChanged later
        // builds the shaders with the phase stored here.
        rebuildShaders()
        invalidate()
    }

    /** Where the glow/dense area sits as a fraction of height (aimed at the map). */
    private var focusYFraction: Float = 0.44f

    fun setFocusYFraction(fraction: Float) {
        // The value is not range-checked: on a 1000 px tall view, 0.44 puts the glow centre and
        // the dot focus at y = 440.
        focusYFraction = fraction
        rebuildShaders()
        invalidate()
    }

    /**
     * Time origin for the animation, so ripples and star positions count from construction, not
     * from attach.
     */
    private val startMs = SystemClock.uptimeMillis()
    private var running = false

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // The flag lets frameTick stop if a run that is already queued arrives after detach.
        running = true
        post(frameTick)
    }

    override fun onDetachedFromWindow() {
        running = false
        // Removing the pending repost, together with clearing running, ends the invalidate loop.
        removeCallbacks(frameTick)
        super.onDetachedFromWindow()
    }

    private val frameTick = object : Runnable {
        override fun run() {
            if (!running) return
            invalidate()
            postDelayed(this, 33) // ~30fps
        }
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // All gradient coordinates are absolute pixels, so every size change makes them stale.
        rebuildShaders()
    }

    private fun rebuildShaders() {
        val w = width.toFloat()
        val h = height.toFloat()
        // With no size yet, the paints keep their earlier shaders, or none, and onDraw also skips
        // drawing.
        if (w <= 0f || h <= 0f) return

        // Base canvas: near-black with a faint diagonal lift.
        bgPaint.shader = LinearGradient(
            0f, 0f, w, h,
            intArrayOf(
                Color.rgb(11, 16, 28),
                ChirpColors.canvas,
                Color.rgb(9, 13, 22),
            ),
            null, Shader.TileMode.CLAMP,
        )

        val tint = ChirpColors.tint(phase)
        val secondary = ChirpColors.secondaryTint(phase)
        // Connected => noticeably brighter ambient light.
        val glowAlpha = when (phase) {
            // Connected gets the strongest centre alpha; idle phases fall back to 0.11.
            ChirpPhase.CONNECTED -> 0.25f
            ChirpPhase.SCANNING, ChirpPhase.CONNECTING, ChirpPhase.RECONNECTING -> 0.21f
            ChirpPhase.FAILED -> 0.22f
            else -> 0.11f
        }
        // The glow reaches 62% of the longer side, for example 0.62 × 2400 = 1488 px on a
        // 1080×2400 view.
        val radius = max(w, h) * 0.62f
        // Stops: tint at glowAlpha at the centre, secondary at 42% of that at 45% of the radius,
        // transparent at the rim; when connected that is 0.25, then 0.105, then 0.
        glowPaint.shader = RadialGradient(
            w * 0.5f, h * focusYFraction, radius,
            intArrayOf(
                ChirpColors.withAlpha(tint, glowAlpha),
                ChirpColors.withAlpha(secondary, glowAlpha * 0.42f),
                Color.TRANSPARENT,
            ),
            floatArrayOf(0f, 0.45f, 1f), Shader.TileMode.CLAMP,
        )

        // A faint counter-glow top-right keeps the field from feeling flat; tied to the
        // secondary tint so it shifts with the phase.
        secondaryGlowPaint.shader = RadialGradient(
            w * 0.86f, h * 0.12f, max(w, h) * 0.45f,
            intArrayOf(ChirpColors.withAlpha(secondary, 0.10f), Color.TRANSPARENT),
            null, Shader.TileMode.CLAMP,
        )
    }

    override fun onDraw(canvas: Canvas) {
        val w = width.toFloat()
        val h = height.toFloat()
        if (w <= 0f || h <= 0f) return

        // Order matters: the gradient background covers the whole view first, and the two glows
        // blend over it.
        canvas.drawRect(0f, 0f, w, h, bgPaint)
        canvas.drawRect(0f, 0f, w, h, glowPaint)
        canvas.drawRect(0f, 0f, w, h, secondaryGlowPaint)

        // Elapsed seconds as a Double, which feeds the ripple, drift and twinkle terms.
        val t = (SystemClock.uptimeMillis() - startMs) / 1000.0
        val dp = resources.displayMetrics.density
        val tint = ChirpColors.tint(phase)
        val secondary = ChirpColors.secondaryTint(phase)

        // -- Dot constellation, centered on the map focus -----------------------------------
        val step = 30f * dp                 // grid pitch
        val cx = w * 0.5f
        val cy = h * focusYFraction
        val maxDist = 420f * dp             // dense area radius around the map
        // The +1 covers a partial last column: with dp 2.75, step = 82.5 px and a width of 1080
        // give 13 + 1 = 14 columns.
        val cols = (w / step).toInt() + 1
        val rows = (h / step).toInt() + 1

        // wave field: phase advances with time; spatial term makes ripples travel outward
        val speed = 0.9
        val waveLen = 82.0 * dp             // ripple wavelength in px
        val baseAlpha = 0.044f              // base brightness near the map
        val waveAmp = 0.036f
        val headAlpha = if (phase == ChirpPhase.CONNECTED) 0.90f else 0.65f

        var row = 0
        while (row < rows) {
            // Dot centres sit half a step inside each cell.
            val py = row * step + step * 0.5f
            var col = 0
            while (col < cols) {
                val px = col * step + step * 0.5f
                val dx = px - cx
                val dy = py - cy
                val distFromMap = sqrt(dx * dx + dy * dy)

                // dense near map, sparse toward edges
                val density = max(0f, 1f - distFromMap / maxDist)
                // Distance is subtracted from the time term, so a crest reaches far dots later and
                // travels outward at speed × waveLen ≈ 74 dp per second.
                val wave = sin((t * speed) - distFromMap / waveLen)
                // The wave is mapped from −1..1 to 0..1, so a ranges from 0.044 to 0.080.
                val a = baseAlpha + waveAmp * (0.5 * wave + 0.5).toFloat()
                // Dots beyond maxDist keep only the 0.024 floor; at the focus the alpha peaks at
                // 0.104.
                val alpha = density * a + 0.024f // faint floor

                // The radius grows from 0.95 dp at the edge to 1.4 dp at the focus.
                val r = (0.95f + 0.45f * density) * dp
                // The tint is used only where density exceeds 0.35, which is within 65% of maxDist
                // (273 dp).
                val c = if (density > 0.35f) tint else Color.WHITE
                // Example at the focus while connected: 0.104 × 0.9 ≈ 0.094, which withAlpha turns
                // into an alpha of 23.
                dotPaint.color = ChirpColors.withAlpha(c, alpha * headAlpha)
                canvas.drawCircle(px, py, r, dotPaint)
                col++
            }
            row++
        }

        // A few brighter "stars" scattered to add depth (deterministic seeds).
        val drift = if (phase.isBusy) 1.5 else if (phase == ChirpPhase.CONNECTED) 1.0 else 0.55
        // The extra 60 dp lets a star clear the top before it wraps back in at the bottom.
        val wrap = h + 60f * dp
        var s = 0
        while (s < 28) {
            // Four fixed seeds in [0, 1) per index, so each star keeps its identity from frame to
            // frame.
            val seedA = hash(s, 17)
            val seedB = hash(s, 31)
            val seedC = hash(s, 53)
            val seedD = hash(s, 79)
            // vertical position drifts upward over time and wraps around
            val fall = ((seedB * wrap - (10.0 + seedA * 22.0) * drift * dp * t) % wrap).toFloat().let {
                if (it < 0f) it + wrap else it
            } - step
            // The star sways horizontally by up to ±14 dp around seedC × width, with a per-star
            // rate and offset.
            val sx = (seedC * w + sin(((0.6 + seedD * 0.7) * t + seedA * 6.28)) * 14.0 * dp)
            // tw lies in −0.1..1.0, which gives a base alpha of 0.058 to 0.30 before the phase
            // factor.
            val tw = (0.45 + 0.55 * sin(t * (1.1 + seedB * 1.4) + seedC * 6.28))
            val alpha = (0.08f + 0.22f * tw.toFloat()) * if (phase == ChirpPhase.CONNECTED) 1.15f else 0.85f
            val r = (1.15f + seedD.toFloat() * 1.65f) * dp
            // Star colours cycle tint, secondary, white by index.
            val starColor = when (s % 3) { 0 -> tint; 1 -> secondary; else -> Color.WHITE }
            dotPaint.color = ChirpColors.withAlpha(starColor, alpha)
            canvas.drawCircle(sx.toFloat(), fall, r, dotPaint)
            s++
        }
    }

    /**
     * Mixes the two ints in a Long with multiplies and xor-shifts, masks the result to 31
     * non-negative bits and keeps four decimal digits, so the output is one of 0.0000..0.9999 and
     * depends only on a and b.
     */
    private fun hash(a: Int, b: Int): Double {
        var h = a * 374761393L + b * 668265263L
        h = (h xor (h ushr 13)) * 1274126177L
        h = h xor (h ushr 16)
        return ((h and 0x7fffffff) % 10000) / 10000.0
    }
}
