/*
 * Holds one update check's result: reachability, manifest, and protocol and APK update flags.
 */
package dev.chirp.vpn

data class UpdateCheckOutcome(
    val reachable: Boolean,
    val manifest: UpdateManifest? = null,
    val protocolUpdated: Boolean = false,
    val apkUpdateAvailable: Boolean = false,
)
