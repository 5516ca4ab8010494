/*
 * Holds the palette as packed ARGB ints and maps each ChirpPhase to a primary and a secondary
 * colour. The phase mappings are when expressions with no else branch, so they must name every
 * phase. withAlpha re-alphas any colour, and glassDrawable builds card backgrounds from these
 * tokens.
 */
package dev.chirp.vpn.ui

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import dev.chirp.vpn.ChirpPhase

/**
 * Design tokens. Everything here is a plain color int so the view layer can paint
 * without allocating theme overlays.
 */
object ChirpColors {
    /**
     * ChirpAuraView also uses this as the middle stop of its diagonal background gradient.
     */
    val canvas = Color.rgb(10, 14, 23)        // #0A0E17 base background
    val sheetBg = Color.rgb(15, 21, 34)       // #0F1522 sheet fill
    val mint = Color.rgb(48, 230, 180)        // #30E6B4 connected accent
    val sky = Color.rgb(92, 184, 255)         // #5CB8FF idle / info
    val indigo = Color.rgb(122, 143, 255)     // secondary glow
    val amber = Color.rgb(245, 183, 66)       // busy / reconnecting
    val coral = Color.rgb(240, 100, 90)       // failed
    /**
     * These colours carry their own alpha; passing them through withAlpha replaces it.
     */
    val textPrimary = Color.argb(245, 255, 255, 255)
    val textSecondary = Color.argb(175, 224, 234, 250)
    val textMuted = Color.argb(118, 196, 212, 238)
    val cardFill = Color.argb(22, 255, 255, 255)
    /**
     * The mint RGB at alpha 36, paired with the mint stroke in glassDrawable.
     */
    val cardFillSelected = Color.argb(36, 48, 230, 180)
    val hairline = Color.argb(30, 255, 255, 255)
    val glassBg = Color.argb(28, 255, 255, 255)

    /** Primary color for a phase. */
    fun tint(phase: ChirpPhase): Int = when (phase) {
        // Each phase group pairs with a different secondary below, so the glow never reads as a
        // single hue.
        ChirpPhase.CONNECTED -> mint
        ChirpPhase.SCANNING, ChirpPhase.CONNECTING, ChirpPhase.RECONNECTING -> amber
        ChirpPhase.FAILED -> coral
        ChirpPhase.DISCONNECTED, ChirpPhase.DISCONNECTING -> sky
    }

    /** Secondary glow color: keeps the background from reading as single-hue. */
    fun secondaryTint(phase: ChirpPhase): Int = when (phase) {
        ChirpPhase.CONNECTED -> sky
        ChirpPhase.SCANNING, ChirpPhase.CONNECTING, ChirpPhase.RECONNECTING -> coral
        ChirpPhase.FAILED -> amber
        ChirpPhase.DISCONNECTED, ChirpPhase.DISCONNECTING -> indigo
    }

    fun withAlpha(color: Int, alphaFraction: Float): Int {
        // The fraction is clamped and truncated: 0.25 gives 63 and 0.65 gives 165. The source
        // colour's own alpha is discarded.
        val a = (alphaFraction.coerceIn(0f, 1f) * 255f).toInt()
        return Color.argb(a, Color.red(color), Color.green(color), Color.blue(color))
    }

    /** Rounded translucent "glass" card background. */
    fun glassDrawable(radiusPx: Float, selected: Boolean = false, strokeColor: Int? = null): GradientDrawable =
        GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            cornerRadius = radiusPx
            setColor(if (selected) cardFillSelected else glassBg)
            // The stroke is 2 px; an explicit strokeColor overrides both the selected and the
            // default colours.
            setStroke(2, strokeColor ?: (if (selected) withAlpha(mint, 0.65f) else hairline))
        }
}
