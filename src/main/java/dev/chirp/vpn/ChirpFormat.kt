/*
 * Formats elapsed time and transfer rates as display strings, always using US number formatting.
 */
package dev.chirp.vpn

import java.util.Locale

object ChirpFormat {
    fun duration(elapsedMs: Long): String {
        // Negative input clamps to zero. For example, 3725500 ms gives 3725 s, shown as 01:02:05,
        // and hours are not wrapped past 99.
        val total = (elapsedMs / 1000).coerceAtLeast(0)
        val h = total / 3600
        val m = (total % 3600) / 60
        val s = total % 60
        return "%02d:%02d:%02d".format(Locale.US, h, m, s)
    }

    fun rate(bytesPerSec: Double): String = when {
        bytesPerSec < 1024 -> "%.0f B/s".format(Locale.US, bytesPerSec)
        // For example, 5120 B/s lands here and prints "5 KB/s".
        bytesPerSec < 1024 * 1024 -> "%.0f KB/s".format(Locale.US, bytesPerSec / 1024)
        else -> "%.1f MB/s".format(Locale.US, bytesPerSec / (1024 * 1024))
    }
}
