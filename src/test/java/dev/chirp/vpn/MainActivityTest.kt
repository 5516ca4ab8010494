/*
 * Exercises MainActivity under Robolectric. The orb asks for VPN consent and starts or stops
 * ChirpVpnService while the status label follows ChirpVpnState. Auto connect fires once per
 * launch. The locations sheet filters, selects, pings, edits and imports the exits kept in
 * ChirpStore. Started services are read back one at a time from the application shadow, so each
 * nextServiceAction consumes one intent.
 */
package dev.chirp.vpn

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowVpnService

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val store = ChirpStore(app)
    /**
     * A second exit next to the built-in default; choosing it stores its id "de".
     */
    private val berlin = ExitServer(id = "de", name = "🇩🇪 Berlin", directAddress = "de.example:443", psk = "k")

    @Before
    fun reset() {
        ChirpVpnState.update { VpnSnapshot() }
    }

    private fun launch() = Robolectric.setupActivity(MainActivity::class.java)

    private fun nextServiceAction() = shadowOf(app).nextStartedService?.action

    /**
     * Climbs two parents from a row's title text to the view that takes the click.
     */
    private fun row(dialog: android.app.Dialog, title: String) =
        dialog.view(title).parent.parent as View

    @Test
    fun orbConnectsAfterConsentAndDisconnectsWhileStatusFollowsState() {
        val activity = launch()
        assertEquals(activity.t(Str.READY), activity.statusLabel.text.toString())
        // A non-null prepare result means consent is still needed, so the tap starts only the
        // consent activity and no service.
        ShadowVpnService.setPrepareResult(Intent("android.net.vpn.PREPARE"))
        activity.orb.onOrbTap!!()
        assertEquals(null, nextServiceAction())
        val consent = shadowOf(activity).nextStartedActivityForResult
        // Returning RESULT_OK for that request is what sends ACTION_CONNECT.
        shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_OK, null)
        assertEquals(ChirpVpnService.ACTION_CONNECT, nextServiceAction())

        ChirpVpnState.update { it.copy(phase = ChirpPhase.CONNECTED, connectedSinceMs = System.currentTimeMillis(), exitRttMs = 30) }
        // The main looper is advanced 300 ms so the screen picks up the new snapshot; the label
        // and the disconnect hint then follow the CONNECTED phase.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        assertEquals(activity.t(Str.CONNECTED), activity.statusLabel.text.toString())
        assertTrue(activity.t(Str.TAP_TO_DISCONNECT) in activity.window.decorView.texts())
        // While connected, the orb sends disconnect even though the prepare result still asks for
        // consent.
        activity.orb.onOrbTap!!()
        assertEquals(ChirpVpnService.ACTION_DISCONNECT, nextServiceAction())

        ChirpVpnState.update { VpnSnapshot() }
        // From the default state with consent granted, a tap connects straight away.
        ShadowVpnService.setPrepareResult(null)
        activity.orb.onOrbTap!!()
        assertEquals(ChirpVpnService.ACTION_CONNECT, nextServiceAction())
    }

    @Test
    fun connectOnLaunchStartsOnceAndNotAgainWhenRecreated() {
        // autoConnect makes setup send one connect; the recreated activity must not send another.
        store.autoConnect = true
        ShadowVpnService.setPrepareResult(null)
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        assertEquals(ChirpVpnService.ACTION_CONNECT, nextServiceAction())
        controller.recreate()
        assertEquals(null, nextServiceAction())
    }

    @Test
    fun searchNarrowsTheListAndShowsNoServers() {
        val activity = launch()
        store.mergeServers(listOf(berlin))
        val dialog = activity.openLocations()
        assertTrue(ExitServer.defaultPoland.cleanName in dialog.texts())
        // "BERL" still matches Berlin, so the search ignores case, and Poland drops out of the
        // list.
        dialog.field(activity.t(Str.SEARCH_LOCATIONS)).setText("BERL")
        assertTrue("Berlin" in dialog.texts())
        assertFalse(ExitServer.defaultPoland.cleanName in dialog.texts())
        dialog.field(activity.t(Str.SEARCH_LOCATIONS)).setText("nowhere")
        // A search that matches nothing shows the NO_SERVERS text.
        assertTrue(activity.t(Str.NO_SERVERS) in dialog.texts())
    }

    @Test
    fun choosingARowSelectsItAndReconnectsWhileActive() {
        val activity = launch()
        store.mergeServers(listOf(berlin))
        // The phase is set to CONNECTED so that choosing a row happens during an active session.
        ChirpVpnState.update { it.copy(phase = ChirpPhase.CONNECTED) }
        val dialog = activity.openLocations()
        row(dialog, "Berlin").performClick()
        assertEquals("de", store.selectedLocation)
        val reconnect = shadowOf(app).nextStartedService
        // The reconnect carries the chosen id in EXTRA_SERVER_ID; the dialog closes, and the main
        // screen shows the full name with its flag.
        assertEquals(ChirpVpnService.ACTION_CONNECT, reconnect.action)
        assertEquals("de", reconnect.getStringExtra(ChirpVpnService.EXTRA_SERVER_ID))
        assertFalse(dialog.isShowing)
        assertTrue("🇩🇪 Berlin" in activity.window.decorView.texts())
        // The AUTO row stores ChirpStore.AUTO_LOCATION instead of a server id.
        row(activity.openLocations(), activity.t(Str.AUTO)).performClick()
        assertEquals(ChirpStore.AUTO_LOCATION, store.selectedLocation)
    }

    @Test
    fun refreshMeasuresPingsAgainstTheExit() = TestExit().use { exit ->
        val activity = launch()
        localServer(store, exit.address)
        val dialog = activity.openLocations()
        // Before any measurement, the local exit shows as OFFLINE.
        assertTrue(activity.t(Str.OFFLINE) in dialog.texts())
        dialog.tap(activity.t(Str.REFRESH))
        // The refresh result arrives later, so the test waits first for a positive stored ping and
        // then for the rebuilt sheet with the fast badge and the "N ms" text.
        waitFor(timeoutMs = 20000, what = "ping") { store.loadServers().single { it.id == "local" }.ping > 0 }
        waitFor(what = "list rebuilt") { activity.t(Str.FAST_BADGE) in dialog.texts() }
        val ping = store.loadServers().single { it.id == "local" }.ping
        assertTrue("$ping ms" in dialog.texts())
    }

    @Test
    fun editorRefusesAnEmptyPskThenSaves() {
        val activity = launch()
        val locations = activity.openLocations()
        locations.tap(activity.t(Str.ADD_LOCATION))
        val editor = ShadowDialog.getLatestDialog()
        editor.field(activity.t(Str.SERVER_NAME)).setText("🇳🇱 Amsterdam")
        editor.field(activity.t(Str.SERVER_ADDRESS)).setText("nl.example:443")
        // With no PSK, save keeps the editor open and stores nothing, so only the default remains.
        editor.tap(activity.t(Str.SAVE))
        assertTrue(editor.isShowing)
        assertEquals(1, store.loadServers().size)
        editor.field(activity.t(Str.SERVER_PSK)).setText("secret")
        editor.tap(activity.t(Str.SAVE))
        assertFalse(editor.isShowing)
        // The new id is "custom-" followed by the address, and the list behind the editor shows
        // the clean name.
        assertEquals("secret", store.loadServers().single { it.id == "custom-nl.example:443" }.psk)
        assertTrue("Amsterdam" in locations.texts())
    }

    @Test
    fun importMergesTheCatalogAndIgnoresAnErrorBody() = TestHttp().use { http ->
        val activity = launch()
        // The catalog has one usable entry and one "broken" entry without an address or PSK, which
        // fromJson turns into null.
        http.files["/catalog.json"] = """{"locations":[
            {"id":"fi","name":"🇫🇮 Helsinki","direct_address":"fi.example:443","psk":"k"},{"id":"broken"}]}""".toByteArray()
        val locations = activity.openLocations()
        fun import(url: String) {
            locations.tap(activity.t(Str.IMPORT))
            val dialog = ShadowDialog.getLatestDialog()
            dialog.field(activity.t(Str.CATALOG_URL)).setText(url)
            dialog.tap(activity.t(Str.FETCH_CATALOG))
            waitFor(what = "import done") { !dialog.isShowing }
        }
        import(http.url("/missing.json"))
        // Importing from a URL with no file behind it leaves only the default in the store.
        assertEquals(1, store.loadServers().size)
        import(http.url("/catalog.json"))
        // After the import, the default comes first and the imported fi entry follows; the broken
        // entry is dropped.
        assertEquals(listOf(ExitServer.defaultPoland.id, "fi"), store.loadServers().map { it.id })
        assertTrue("Helsinki" in locations.texts())
    }
}
