/*
 * Implements a Quick Settings tile that toggles the VPN based on the shared ChirpVpnState
 * snapshot. A tap stops the service when the phase is active, opens MainActivity when VPN consent
 * is still missing, and otherwise starts a connection. The tile is redrawn when listening starts
 * and after every tap.
 */
package dev.chirp.vpn

import android.app.PendingIntent
import android.content.Intent
import android.net.VpnService
import android.os.Build
import android.service.quicksettings.Tile
import android.service.quicksettings.TileService

/**
 * Быстрое управление из шторки Android: запускает или останавливает VpnService
 * и показывает актуальное состояние общего ChirpVpnState.
 */
class ChirpTileService : TileService() {
    override fun onStartListening() {
        super.onStartListening()
        refreshTile()
    }

    override fun onClick() {
        super.onClick()
        // isActive includes SCANNING, CONNECTING and RECONNECTING, so a tap during setup
        // disconnects rather than starting again.
        if (ChirpVpnState.snapshot.phase.isActive) {
            ChirpVpnService.startDisconnect(this)
        } else if (VpnService.prepare(this) != null) {
            // Системное согласие требует показанного Activity.
            val intent = Intent(this, MainActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            // From API 34 onward, the activity is launched through an immutable PendingIntent;
            // older versions use the deprecated Intent overload.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                val pending = PendingIntent.getActivity(
                    this,
                    0,
                    intent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
                )
                startActivityAndCollapse(pending)
            } else {
                @Suppress("DEPRECATION")
                startActivityAndCollapse(intent)
            }
        } else {
            // VpnService.prepare returned null here, meaning consent is already granted and the
            // service can start directly.
            ChirpVpnService.startConnect(this)
        }
        refreshTile()
    }

    private fun refreshTile() {
        val tile = qsTile ?: return
        val state = ChirpVpnState.snapshot
        tile.label = "Chirp"
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            tile.subtitle = when (state.phase) {
                // For example, an exitRttMs of 42 shows "42 ms", while zero or a negative value
                // shows "Connected".
                ChirpPhase.CONNECTED -> state.exitRttMs.takeIf { it > 0 }?.let { "$it ms" }
                    ?: "Connected"
                ChirpPhase.CONNECTING, ChirpPhase.SCANNING, ChirpPhase.RECONNECTING -> "Connecting"
                else -> "Off"
            }
        }
        // DISCONNECTING counts as busy, so the tile stays active while stopping; DISCONNECTED and
        // FAILED show as inactive.
        tile.state = if (state.phase == ChirpPhase.CONNECTED || state.phase.isBusy) {
            Tile.STATE_ACTIVE
        } else {
            Tile.STATE_INACTIVE
        }
        tile.updateTile()
    }
}
