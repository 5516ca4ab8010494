/*
 * The one shared VpnSnapshot that the service writes and the tile and main screen read. The
 * service's threads and the main thread both write it, so update replaces it atomically.
 */
package dev.chirp.vpn

import java.util.concurrent.atomic.AtomicReference

object ChirpVpnState {
    private val current = AtomicReference(VpnSnapshot())

    val snapshot: VpnSnapshot
        get() = current.get()

    fun update(transform: (VpnSnapshot) -> VpnSnapshot) {
        current.updateAndGet(transform)
    }
}
