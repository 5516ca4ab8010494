/*
 * Maps a stored language code to a supported UI locale, falling back to the device language when
 * the code is null or unknown.
 */
package dev.chirp.vpn

import java.util.Locale

/** Хранимые коды языков. */
enum class AppLocale(val code: String, val label: String) {
    EN("en", "EN"),
    RU("ru", "RU");

    companion object {
        fun systemDefault(): AppLocale {
            val lang = Locale.getDefault().language.lowercase(Locale.US)
            // Device languages ru, uk, be and kk all choose RU; any other yields EN.
            return if (lang in setOf("ru", "uk", "be", "kk")) RU else EN
        }

        fun fromCode(code: String?): AppLocale =
            entries.firstOrNull { it.code == code } ?: systemDefault()
    }
}
