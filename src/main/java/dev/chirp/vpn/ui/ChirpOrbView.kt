/*
 * Draws a connection orb whose colours, dot sweep, ripple and shake follow the current ChirpPhase,
 * and reports taps that land inside it. setPhase stores the phase, rebuilds the phase-tinted
 * shaders, fires haptics, and may start a ripple, a shake or the haloTick frame loop. Shaders
 * depend on both phase and size, so onSizeChanged rebuilds them too. onDraw reads elapsed uptime
 * to place the sweep and ripple, and applies pressScale and shakeOffsetX from short ValueAnimators
 * as one canvas transform.
 */
package dev.chirp.vpn.ui

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.RadialGradient
import android.graphics.RectF
import android.graphics.Shader
import android.os.SystemClock
import android.view.HapticFeedbackConstants
import android.view.MotionEvent
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.view.animation.OvershootInterpolator
import dev.chirp.vpn.ChirpPhase
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin

/**
 * The discovery orb: a 28-dot ring (rotating sweep while scanning, connecting
 * or reconnecting, reversed sweep while disconnecting, still when connected,
 * coral on failure, dim when idle) around a gradient center disc carrying a
 * power glyph, with a ring of dots expanding outward on connect.
 *
 * All drawing lives in [onDraw]; during motion a single posted frame loop
 * redraws while the phase is busy or the ripple runs, then stops.
 */
class ChirpOrbView(context: Context) : View(context) {

    /** Fired only on finger-UP inside the orb. */
    var onOrbTap: (() -> Unit)? = null

    private var phase: ChirpPhase = ChirpPhase.DISCONNECTED
    private var pressScale = 1f
    private var shakeOffsetX = 0f
    /**
     * Zero means no ripple; otherwise this is the uptime of the last move into CONNECTED, and
     * haloTick resets it to zero once 1000 ms have passed.
     */
    private var rippleStartMs = 0L
    /**
     * Sweep angles are measured from view creation, so the rotation keeps its position when the
     * phase changes.
     */
    private val startMs = SystemClock.uptimeMillis()
    /**
     * Stops haloTick from being posted twice; only haloTick clears it, when it stops re-posting
     * itself.
     */
    private var animatingHalo = false

    private val glowPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val discPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val rimPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
    private val dotPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }
    private val glyphPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
    }
    /**
     * Reused for every glyph arc so onDraw allocates no rectangle.
     */
    private val arcRect = RectF()

    init {
        isClickable = true
        isFocusable = true
    }

    fun setPhase(next: ChirpPhase) {
        val previous = phase
        // A repeated phase returns here, so it never re-fires haptics, restarts the ripple or
        // shakes again.
        if (previous == next) return
        phase = next
        // Runs before invalidate because glow, disc and rim colours depend on the phase; before
        // layout it returns early and onSizeChanged builds them later.
        rebuildShaders()
        when {
            next == ChirpPhase.CONNECTED && previous != ChirpPhase.CONNECTED -> {
                performHapticFeedback(HapticFeedbackConstants.CONFIRM)
                rippleStartMs = SystemClock.uptimeMillis()
                ensureAnimating()
            }
            next == ChirpPhase.FAILED -> {
                performHapticFeedback(HapticFeedbackConstants.REJECT)
                triggerShake()
            }
            // FAILED does not start the frame loop; its shake animator redraws on its own.
            next.isBusy -> ensureAnimating()
        }
        invalidate()
    }

    private fun ensureAnimating() {
        if (!animatingHalo) {
            animatingHalo = true
            postOnAnimation(haloTick)
        }
    }

    private fun triggerShake() {
        val density = resources.displayMetrics.density
        // Offsets are in dp: at density 2 the orb swings to -16, 16, -12 and 12 px, then ends at 0
        // so it settles back on centre.
        val shake = ValueAnimator.ofFloat(
            0f, -8f * density, 8f * density, -6f * density, 6f * density, 0f
        ).apply {
            duration = 280
            addUpdateListener {
                shakeOffsetX = it.animatedValue as Float
                invalidate()
            }
        }
        shake.start()
    }

    private fun animatePress(pressed: Boolean) {
        val target = if (pressed) 0.93f else 1f
        // Starts from the current pressScale, so a release during the press-in animation continues
        // from where the scale is.
        ValueAnimator.ofFloat(pressScale, target).apply {
            duration = if (pressed) 110L else 240L
            // The overshoot lets the scale pass 1 briefly on release, giving a small bounce.
            interpolator = if (pressed) DecelerateInterpolator() else OvershootInterpolator(1.6f)
            addUpdateListener {
                pressScale = it.animatedValue as Float
                invalidate()
            }
            start()
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            // Returning true on DOWN is what makes this view receive the later UP or CANCEL.
            MotionEvent.ACTION_DOWN -> { animatePress(true); return true }
            MotionEvent.ACTION_UP -> {
                animatePress(false)
                val cx = width / 2f
                val cy = height / 2f
                val dx = event.x - cx
                val dy = event.y - cy
                // Hit test uses the circle inscribed in the view: in a 200×300 view the radius is
                // 100 around (100,150), so an UP at (100,260) is 110 away and fires nothing.
                val radius = minOf(width, height) * 0.5f
                if (dx * dx + dy * dy <= radius * radius) {
                    performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)
                    onOrbTap?.invoke()
                }
                return true
            }
            // A cancelled gesture releases the press without calling onOrbTap.
            MotionEvent.ACTION_CANCEL -> { animatePress(false); return true }
        }
        return super.onTouchEvent(event)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // Gradients are built in absolute pixel coordinates, so they go stale whenever the size
        // changes.
        rebuildShaders()
    }

    /**
     * The when has no else branch, so it must cover every ChirpPhase value.
     */
    private val accent: Int
        get() = when (phase) {
            ChirpPhase.CONNECTED -> ChirpColors.mint
            ChirpPhase.SCANNING, ChirpPhase.CONNECTING, ChirpPhase.RECONNECTING -> ChirpColors.amber
            ChirpPhase.FAILED -> ChirpColors.coral
            ChirpPhase.DISCONNECTED, ChirpPhase.DISCONNECTING -> Color.WHITE
        }

    private fun rebuildShaders() {
        val size = minOf(width, height).toFloat()
        if (size <= 0f) return
        val cx = width / 2f
        val cy = height / 2f
        // Same 0.35 factor as discRadius in onDraw, so disc and rim gradients span exactly the
        // disc's top to bottom.
        val radius = size * 0.35f
        val tint = accent
        val glowAlpha = when (phase) {
            ChirpPhase.CONNECTED -> 0.34f
            ChirpPhase.SCANNING, ChirpPhase.CONNECTING, ChirpPhase.RECONNECTING -> 0.22f
            ChirpPhase.FAILED -> 0.25f
            else -> 0.06f
        }
        // Glow fills a circle of half the short side, fading to transparent at its edge through a
        // stop at 55% carrying 35% of glowAlpha.
        glowPaint.shader = RadialGradient(
            cx, cy, size * 0.5f,
            intArrayOf(
                ChirpColors.withAlpha(tint, glowAlpha),
                ChirpColors.withAlpha(tint, glowAlpha * 0.35f),
                Color.TRANSPARENT
            ),
            floatArrayOf(0f, 0.55f, 1f),
            Shader.TileMode.CLAMP
        )

        // Neutral glass disc; green cast only while connected.
        val discTop = Color.rgb(31, if (phase == ChirpPhase.CONNECTED) 71 else 38, if (phase == ChirpPhase.CONNECTED) 66 else 56)
        val discBottom = Color.rgb(18, if (phase == ChirpPhase.CONNECTED) 41 else 23, if (phase == ChirpPhase.CONNECTED) 46 else 36)
        discPaint.shader = LinearGradient(
            cx, cy - radius, cx, cy + radius, discTop, discBottom, Shader.TileMode.CLAMP
        )

        val rimTop = when (phase) {
            ChirpPhase.CONNECTED -> 0.85f
            ChirpPhase.SCANNING, ChirpPhase.CONNECTING, ChirpPhase.RECONNECTING -> 0.72f
            ChirpPhase.FAILED -> 0.78f
            else -> 0.22f
        }
        val rimBottom = if (phase == ChirpPhase.CONNECTED) 0.25f else 0.07f
        // Rim alpha runs from rimTop at the disc's top to rimBottom at its bottom.
        rimPaint.shader = LinearGradient(
            cx, cy - radius, cx, cy + radius,
            ChirpColors.withAlpha(tint, rimTop),
            ChirpColors.withAlpha(tint, rimBottom),
            Shader.TileMode.CLAMP
        )
        // Stroke width is in dp, so it scales with screen density.
        rimPaint.strokeWidth = (if (phase == ChirpPhase.CONNECTED) 1.6f else 1.1f) *
            resources.displayMetrics.density
    }

    override fun onDraw(canvas: Canvas) {
        val size = minOf(width, height).toFloat()
        if (size <= 0f) return
        val cx = width / 2f
        val cy = height / 2f
        val now = SystemClock.uptimeMillis()
        // Seconds since creation; used only for the sweep angle.
        val t = (now - startMs) / 1000.0

        // Paired with restore at the end, so shake and press transforms apply to everything drawn
        // here and to nothing after.
        canvas.save()
        canvas.translate(shakeOffsetX, 0f)
        // Scaling about the centre keeps the orb centred while pressed.
        canvas.scale(pressScale, pressScale, cx, cy)

        canvas.drawCircle(cx, cy, size * 0.5f, glowPaint)

        val ringRadius = size * 0.445f
        val dotCount = 28
        // At least 2.2 dp: a 300 px orb at density 2 gives max(4.4, 3.6) = 4.4 px.
        val baseDotRadius = maxOf(resources.displayMetrics.density * 2.2f, size * 0.012f)
        val tint = accent

        val sweepDeg = when (phase) {
            // Degrees per second: scanning for 2 s puts the head at 350°.
            ChirpPhase.SCANNING, ChirpPhase.CONNECTING -> t * 175.0
            ChirpPhase.RECONNECTING -> t * 125.0
            ChirpPhase.DISCONNECTING -> -t * 135.0
            else -> 0.0
        }

        repeat(dotCount) { index ->
            val degrees = index.toDouble() / dotCount * 360.0 - 90.0
            // Index 0 sits at -90°, the top of the ring, and each step adds 360/28 ≈ 12.86°.
            val radians = Math.toRadians(degrees)
            val dx = cx + (ringRadius * cos(radians)).toFloat()
            val dy = cy + (ringRadius * sin(radians)).toFloat()
            var alpha: Float
            var dotColor: Int
            var dotRadius = baseDotRadius

            when (phase) {
                ChirpPhase.CONNECTED -> {
                    dotColor = ChirpColors.mint; alpha = 0.9f
                }
                ChirpPhase.FAILED -> {
                    dotColor = ChirpColors.coral; alpha = 0.82f
                }
                ChirpPhase.DISCONNECTED -> {
                    dotColor = Color.WHITE; alpha = 0.20f
                }
                else -> {
                    // Sweep: brightest at the head, fading over the trailing arc.
                    val delta = mod360(sweepDeg - degrees)
                    // With the head at 350°, the top dot (-90°) has delta 80, trailing ≈ 0.58,
                    // alpha ≈ 0.47, a radius about 1.03× base and the tint colour; dots with delta
                    // of 190 or more stay white at alpha 0.12.
                    val trailing = maxOf(0.0, 1.0 - delta / 190.0)
                    val eased = trailing.pow(1.7)
                    alpha = (0.12 + 0.88 * eased).toFloat()
                    dotRadius = baseDotRadius * (0.85f + 0.32f * trailing.toFloat())
                    dotColor = if (trailing > 0.35) tint else Color.WHITE
                    // Disconnecting keeps the sweep shape but draws it at 65% of the alpha.
                    if (phase == ChirpPhase.DISCONNECTING) alpha *= 0.65f
                }
            }
            // One shared paint: colour and alpha are set again for every dot just before it is
            // drawn.
            dotPaint.color = ChirpColors.withAlpha(dotColor, alpha)
            canvas.drawCircle(dx, dy, dotRadius, dotPaint)
        }

        // Connect ripple: a ring of dots expanding outward while fading.
        if (rippleStartMs > 0L) {
            // Progress reaches 1 at 950 ms under a cubic ease-out: at 475 ms progress is 0.5, the
            // ring has moved out 0.0525 × size, and dot alpha is 0.325.
            val since = now - rippleStartMs
            val progress = (since / 950.0).coerceIn(0.0, 1.0)
            val eased = 1.0 - (1.0 - progress).pow(3.0)
            val ringGrowth = size * 0.06f * eased.toFloat()
            val fade = 1.0 - progress
            val rippleDotRadius = baseDotRadius * (0.95f - 0.35f * progress.toFloat())
            // Set once before the loop because all ripple dots share one colour.
            dotPaint.color = ChirpColors.withAlpha(ChirpColors.mint, (0.65 * fade).toFloat())
            repeat(dotCount) { index ->
                val radians = index.toDouble() / dotCount * (2 * Math.PI) - Math.PI / 2
                // The ripple uses the main ring's dot angles, pushed out by ringGrowth.
                val rx = cx + ((ringRadius + ringGrowth) * cos(radians)).toFloat()
                val ry = cy + ((ringRadius + ringGrowth) * sin(radians)).toFloat()
                canvas.drawCircle(rx, ry, rippleDotRadius, dotPaint)
            }
        }

        // Center disc + rim.
        val discRadius = size * 0.35f
        canvas.drawCircle(cx, cy, discRadius, discPaint)
        // The rim is inset by half its stroke so its outer edge lines up with the disc edge.
        canvas.drawCircle(cx, cy, discRadius - rimPaint.strokeWidth / 2f, rimPaint)

        // Power glyph (gap at top): arc + stem, colored by phase.
        val glyphRadius = size * 0.105f
        // Glyph stroke scales with the orb size, not with density.
        glyphPaint.strokeWidth = size * 0.019f
        glyphPaint.color = when (phase) {
            ChirpPhase.CONNECTED -> ChirpColors.mint
            ChirpPhase.SCANNING, ChirpPhase.CONNECTING, ChirpPhase.RECONNECTING -> ChirpColors.amber
            ChirpPhase.FAILED -> ChirpColors.coral
            else -> ChirpColors.textSecondary
        }
        arcRect.set(cx - glyphRadius, cy - glyphRadius, cx + glyphRadius, cy + glyphRadius)
        // The arc runs from -55° through 290° to 235°, leaving a 70° gap centred on the top (-90°)
        // for the stem.
        canvas.drawArc(arcRect, -55f, 290f, false, glyphPaint)
        // The stem starts above the arc's top and stops just above the centre, crossing the gap.
        canvas.drawLine(
            cx, cy - glyphRadius * 1.18f, cx, cy - glyphRadius * 0.12f, glyphPaint
        )

        canvas.restore()

    }

    /** One posted frame loop: keep redrawing while anything is mid-flight. */
    private val haloTick = object : Runnable {
        override fun run() {
            // The 1000 ms window outlasts the 950 ms ripple, so the last frames draw it fully
            // faded.
            val inRipple = rippleStartMs > 0 &&
                SystemClock.uptimeMillis() - rippleStartMs < 1000
            // Clearing the start time is what stops onDraw from drawing the ripple.
            if (!inRipple) rippleStartMs = 0L
            val keep = phase.isBusy || inRipple
            invalidate()
            // Invalidates on the final tick too, so the settled state is drawn; clearing the flag
            // lets a later ensureAnimating start the loop again.
            if (keep) postOnAnimation(this) else animatingHalo = false
        }
    }

    /**
     * Maps any angle into [0, 360): Kotlin's % keeps the dividend's sign, so -30 becomes 330.
     */
    private fun mod360(v: Double): Double {
        val result = v % 360.0
        return if (result < 0.0) result + 360.0 else result
    }
}
