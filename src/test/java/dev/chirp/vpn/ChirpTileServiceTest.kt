/*
 * Drives ChirpTileService against the shared ChirpVpnState. The tile mirrors the snapshot in its
 * label, subtitle and state. A click starts ChirpVpnService with connect or disconnect, or opens
 * MainActivity through a PendingIntent when VPN consent is missing. Consent is steered with
 * ShadowVpnService.setPrepareResult, where null means consent is already granted.
 */
package dev.chirp.vpn

import android.app.PendingIntent
import android.content.Intent
import android.service.quicksettings.IQSService
import android.service.quicksettings.Tile
import java.lang.reflect.Proxy
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class ChirpTileServiceTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun tileTogglesAndFollowsState() {
        // The state is a process-wide object, so it is reset to the default snapshot before the
        // tile reads it.
        ChirpVpnState.update { VpnSnapshot() }
        val tile = Robolectric.buildService(ChirpTileService::class.java).create().get()
        tile.onStartListening()
        assertEquals("Chirp", tile.qsTile.label)
        assertEquals("Off", tile.qsTile.subtitle)
        assertEquals(Tile.STATE_INACTIVE, tile.qsTile.state)

        // A null prepare result means consent is granted, so the click goes straight to starting
        // the service with ACTION_CONNECT.
        ShadowVpnService.setPrepareResult(null)
        tile.onClick()
        assertEquals(ChirpVpnService.ACTION_CONNECT, shadowOf(app).nextStartedService.action)

        // Without consent the system UI starts MainActivity from the tile's PendingIntent.
        var opened: PendingIntent? = null
        // mService is replaced by a proxy of IQSService so the tile's startActivity call is
        // captured; args[1] is the PendingIntent, and every proxied call returns null.
        ReflectionHelpers.setField(tile, "mService", Proxy.newProxyInstance(javaClass.classLoader, arrayOf(IQSService::class.java)) { _, m, args ->
            if (m.name == "startActivity") opened = args[1] as PendingIntent
            null
        })
        ShadowVpnService.setPrepareResult(Intent("android.net.vpn.PREPARE"))
        tile.onClick()
        assertEquals(MainActivity::class.java.name, shadowOf(opened).savedIntent.component!!.className)
        // No service is started while consent is still pending.
        assertEquals(null, shadowOf(app).nextStartedService)

        // Once the phase is CONNECTED, a click sends disconnect, and the tile turns active with
        // exitRttMs shown as "42 ms".
        ChirpVpnState.update { it.copy(phase = ChirpPhase.CONNECTED, exitRttMs = 42) }
        tile.onClick()
        assertEquals(ChirpVpnService.ACTION_DISCONNECT, shadowOf(app).nextStartedService.action)
        assertEquals("42 ms", tile.qsTile.subtitle)
        assertEquals(Tile.STATE_ACTIVE, tile.qsTile.state)
    }
}
