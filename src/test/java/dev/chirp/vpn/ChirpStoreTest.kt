/*
 * Tests ExitServer.fromJson validation, ChirpStore's saving and loading of exits, and the DNS
 * fallback. The assertions show that loading always puts defaultPoland first, and that
 * mergeServers matches entries by directAddress. A merge takes the new id and PSK but keeps a
 * measured ping, and it returns whether the stored list changed.
 */
package dev.chirp.vpn

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ChirpStoreTest {
    private val store = ChirpStore(RuntimeEnvironment.getApplication())

    @Test
    fun fromJsonRefusesEntriesWithoutAddressOrPsk() {
        // There is no direct_address, so the entry is refused.
        assertNull(ExitServer.fromJson(JSONObject("""{"id":"a","psk":"k"}""")))
        // "host" has no port after a colon, so it fails the host:port check.
        assertNull(ExitServer.fromJson(JSONObject("""{"id":"a","direct_address":"host","psk":"k"}""")))
        // A valid address without a psk is still refused.
        assertNull(ExitServer.fromJson(JSONObject("""{"id":"a","direct_address":"host:443"}""")))
        // With no id, the address becomes the id, and tun_mtu is read instead of the 1280 default.
        val ok = ExitServer.fromJson(JSONObject("""{"direct_address":"host:443","psk":"k","tun_mtu":1400}"""))!!
        assertEquals("host:443", ok.id)
        assertEquals(1400, ok.tunMtu)
        // JSON nulls come out as Kotlin null rather than the text "null".
        val nulls = ExitServer.fromJson(JSONObject("""{"direct_address":"host:443","psk":"k","registration_psk":null,"server_fingerprint":null}"""))!!
        assertNull(nulls.registrationPsk)
        assertNull(nulls.serverFingerprint)
    }

    @Test
    fun saveLoadAndMergeKeepTheDefaultAndPings() {
        val a = ExitServer(id = "a", name = "🇩🇪 Berlin", directAddress = "de.example:443", psk = "k", sni = "s", ping = 40)
        store.saveServers(listOf(a))
        // Only a was saved, yet loading adds the built-in default in front of it.
        assertEquals(listOf(ExitServer.defaultPoland, a), store.loadServers())
        store.saveServers(emptyList())
        // Saving an empty list still loads the default.
        assertEquals(listOf(ExitServer.defaultPoland), store.loadServers())

        // Merging a new address changes the list and returns true.
        assertTrue(store.mergeServers(listOf(a)))
        // The same server with ping 0 is no change: a zero ping doesn't overwrite the stored 40.
        assertFalse(store.mergeServers(listOf(a.copy(ping = 0))))
        // Same address but a new id and PSK counts as a change.
        assertTrue(store.mergeServers(listOf(a.copy(id = "renamed", psk = "new", ping = 0))))
        val merged = store.loadServers().single { it.directAddress == a.directAddress }
        assertEquals("new", merged.psk)
        // The merged entry keeps ping 40 and adds no second row, so the list still has the default
        // plus one.
        assertEquals(40, merged.ping)
        assertEquals(2, store.loadServers().size)
    }

    @Test
    fun dnsFallsBackToGoogle() {
        assertEquals(DNSProvider.GOOGLE, DNSProvider.fromId("nope"))
        assertEquals(DNSProvider.GOOGLE, DNSProvider.fromId(null))
        store.dns = DNSProvider.CLOUDFLARE
        assertEquals(DNSProvider.CLOUDFLARE, store.dns)
    }
}
