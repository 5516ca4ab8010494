/*
 * Loads five typefaces from the app's assets into lateinit properties, so init must run before any
 * of them is read, or Kotlin throws UninitializedPropertyAccessException.
 */
package dev.chirp.vpn.ui

import android.content.Context
import android.graphics.Typeface

/**
 * Loads the typefaces shipped in assets/fonts. Call [init] once before reading them.
 */
object ChirpFonts {
    /** MatrixSansPrint Regular. */
    lateinit var dot: Typeface

    /** Ndot 57 dot-matrix face. */
    lateinit var ndot: Typeface

    /** LetteraMonoLL mono faces. */
    lateinit var monoRegular: Typeface
    lateinit var monoMedium: Typeface
    lateinit var monoLight: Typeface

    private var loaded = false

    fun init(context: Context) {
        // Repeat calls are no-ops; because loaded is set only after all five loads, a call where a
        // load throws leaves it false, and the next call tries all five again.
        if (loaded) return
        val am = context.assets
        ndot = Typeface.createFromAsset(am, "fonts/Ndot57-Regular.otf")
        dot = Typeface.createFromAsset(am, "fonts/MatrixSansPrint-Regular.otf")
        monoRegular = Typeface.createFromAsset(am, "fonts/LetteraMonoLL-Regular.otf")
        monoMedium = Typeface.createFromAsset(am, "fonts/LetteraMonoLL-Medium.otf")
        monoLight = Typeface.createFromAsset(am, "fonts/LetteraMonoLL-Light.otf")
        loaded = true
    }
}
