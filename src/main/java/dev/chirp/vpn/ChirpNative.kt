/*
 * Declares the JNI entry points into the chirp_android native library, with JSON- and CSV-shaped
 * data passed as plain strings. The tunnel calls attachTun, statsJson and stopTunnel share a Long
 * handle, which stays usable only until stopTunnel is called.
 */
package dev.chirp.vpn

import android.net.VpnService

/** JNI-мост к нативной библиотеке chirp_android. */
object ChirpNative {
    init {
        // The library loads on first access to ChirpNative, so a load failure surfaces as an error
        // at that first call rather than at app start.
        System.loadLibrary("chirp_android")
    }

    /** Звать с фонового потока. */
    external fun enrollWarp(deviceName: String): String

    /** Звать с фонового потока. */
    external fun scanHelsinki(warpJson: String): String

    external fun fetchCatalog(warpJson: String, url: String): String

    external fun connectTunnel(
        vpnService: VpnService,
        configJson: String,
        deviceId: String,
        storedPskHex: String,
    ): String

    external fun attachTun(handle: Long, tunFd: Int): Boolean

    external fun statsJson(handle: Long): String

    /** После вызова хэндл больше невалиден. */
    external fun stopTunnel(handle: Long)

    external fun bootstrapSeedJson(): String

    external fun probeExit(
        warpJson: String,
        helsinkiCsv: String,
        target: String,
        sni: String,
        fingerprint: String,
    ): String
}
