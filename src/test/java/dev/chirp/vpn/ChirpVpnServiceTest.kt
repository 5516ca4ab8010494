/*
 * Runs ChirpVpnService end to end against local TestExit listeners. Connecting fills
 * ChirpVpnState, the notification with id 1042 and the VPN builder settings. The disconnect action
 * and an unreachable exit both stop the service. alwaysOn decides between RECONNECTING and FAILED
 * when the exit drops, and a last test checks the throw routes from RussianCidrs.applyRoutes. Each
 * test starts from the default snapshot because the state object is shared by the whole process.
 */
package dev.chirp.vpn

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.RouteInfo
import org.robolectric.RuntimeEnvironment
import dev.chirp.vpn.stub.ShadowVpnBuilder
import dev.chirp.vpn.ui.ChirpFonts
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class ChirpVpnServiceTest {
    private val app: Context = RuntimeEnvironment.getApplication()
    private val store = ChirpStore(app)

    @Before
    fun reset() {
        ChirpVpnState.update { VpnSnapshot() }
    }

    /**
     * Creates a new controller unless one is given, then delivers the action as a start command;
     * passing the controller sends a later action to the same running instance.
     */
    private fun start(action: String, controller: ServiceController<ChirpVpnService>? = null): ServiceController<ChirpVpnService> {
        val intent = Intent(app, ChirpVpnService::class.java).setAction(action)
        val c = controller ?: Robolectric.buildService(ChirpVpnService::class.java, intent).create()
        return c.withIntent(intent).startCommand(0, 1)
    }

    private fun phase() = ChirpVpnState.snapshot.phase

    /**
     * These tests look for the service's notification under id 1042; a null result means none is
     * showing.
     */
    private fun notification() = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(1042)

    @Test
    fun connectFillsStateNotificationStatsAndWarp() = TestExit().use { exit ->
        val server = localServer(store, exit.address)
        // QUAD9 is picked so its servers in the builder config can be told apart from the GOOGLE
        // fallback.
        store.dns = DNSProvider.QUAD9
        start(ChirpVpnService.ACTION_CONNECT)
        waitFor(what = "CONNECTED") { phase() == ChirpPhase.CONNECTED }
        val s = ChirpVpnState.snapshot
        assertEquals("10.14.0.2", s.assignedIp)
        assertEquals(server.id, s.activeServerId)
        assertTrue(s.exitRttMs > 0)
        val notification = notification()
        assertEquals("Chirp · CONNECTED", notification.extras.getCharSequence("android.title").toString())
        assertTrue(notification.extras.getCharSequence("android.text").toString().contains("Local local · "))
        assertEquals("Disconnect", notification.actions.single().title)
        // ShadowVpnBuilder.lastBuilder keeps the last builder; its private mConfig holds the DNS
        // list that was added.
        val config = ReflectionHelpers.getField<Any>(ShadowVpnBuilder.lastBuilder, "mConfig")
        assertEquals(listOf("9.9.9.9", "149.112.112.112"), ReflectionHelpers.getField<List<String>>(config, "dnsServers"))
        // Writing 3000 bytes from the exit side must show up as exactly 3000 in rxTotal.
        exit.clients.single().getOutputStream().apply { write(ByteArray(3000)); flush() }
        waitFor(what = "stats") { ChirpVpnState.snapshot.rxTotal == 3000L }
        waitFor(what = "WARP enrolment") { store.warpJson?.contains("private_key") == true }
    }

    @Test
    fun unreachableAddressFailsAndStops() {
        // use closes the listener at once, so nothing accepts on that port when the service dials
        // it.
        val port = TestExit().use { it.port }
        localServer(store, "127.0.0.1:$port")
        val service = start(ChirpVpnService.ACTION_CONNECT).get()
        waitFor(what = "FAILED") { phase() == ChirpPhase.FAILED }
        assertTrue(ChirpVpnState.snapshot.lastError!!.contains("Unable to reach"))
        // A failed connect ends with the service stopping itself.
        assertTrue(shadowOf(service).isStoppedBySelf)
    }

    @Test
    fun notificationDisconnectActionEndsSession() = TestExit().use { exit ->
        localServer(store, exit.address)
        val controller = start(ChirpVpnService.ACTION_CONNECT)
        waitFor(what = "CONNECTED") { phase() == ChirpPhase.CONNECTED }
        // The notification's only action is unpacked to its saved intent, and that action is
        // delivered to the same controller, as a tap on it would be.
        val action = notification().actions.single().actionIntent
        val sent = shadowOf(action).savedIntent
        start(sent.action!!, controller)
        waitFor(what = "DISCONNECTED") { phase() == ChirpPhase.DISCONNECTED }
        // Disconnecting returns the state to a snapshot equal to the default, not just to the
        // DISCONNECTED phase.
        assertEquals(VpnSnapshot(), ChirpVpnState.snapshot)
        assertTrue(shadowOf(controller.get()).isStoppedBySelf)
        assertTrue(shadowOf(controller.get()).isForegroundStopped)
        assertEquals(null, notification())
    }

    @Test
    fun alwaysOnReconnectsAfterDropAndOtherwiseFails() {
        val exit = TestExit()
        localServer(store, exit.address)
        store.alwaysOn = true
        start(ChirpVpnService.ACTION_CONNECT)
        waitFor(what = "CONNECTED") { phase() == ChirpPhase.CONNECTED }
        val port = exit.port
        // Closing the exit cuts the session; with alwaysOn set, the service moves to RECONNECTING
        // instead of FAILED.
        exit.close()
        waitFor(what = "RECONNECTING") { phase() == ChirpPhase.RECONNECTING }
        // A new listener on the same port lets a retry succeed; the 20-second timeout gives the
        // retries time.
        TestExit(port).use { again ->
            waitFor(timeoutMs = 20000, what = "reconnected") { phase() == ChirpPhase.CONNECTED && again.clients.isNotEmpty() }
            // With alwaysOn turned off, the next drop ends in FAILED with the "Connection closed
            // by exit" error.
            store.alwaysOn = false
            again.dropClients()
            waitFor(what = "FAILED") { phase() == ChirpPhase.FAILED }
            assertEquals("Connection closed by exit", ChirpVpnState.snapshot.lastError)
        }
    }

    @Test
    fun bypassLeavesBundledPrefixesOutExceptTheExits() {
        // ChirpFonts.init runs here as well, and monoLight is checked after the route checks.
        ChirpFonts.init(app)
        val list = app.assets.open("ru_cidrs.bin").use { it.readBytes() }
        fun throwRoutes(bypass: Boolean, exitIp: String): List<RouteInfo> {
            val builder = Robolectric.setupService(ChirpVpnService::class.java).Builder()
            RussianCidrs.applyRoutes(app, builder, bypass, exitIp)
            val routes = ReflectionHelpers.getField<List<RouteInfo>>(builder, "mRoutes")
            assertTrue(routes.any { it.destination.toString() == "0.0.0.0/0" && it.type == RouteInfo.RTN_UNICAST })
            return routes.filter { it.type == RouteInfo.RTN_THROW }
        }
        val all = throwRoutes(true, "203.0.113.9")
        assertEquals(list.size / 5 + 1, all.size)
        val exitInList = throwRoutes(true, "77.88.8.8")
        assertEquals(all.size - 1, exitInList.size)
        assertFalse(exitInList.any { it.destination.toString() == "77.88.0.0/18" })
        assertEquals(1, throwRoutes(false, "77.88.8.8").size)
        assertNotNull(ChirpFonts.monoLight)
    }
}
