package dev.chirp.vpn

import android.os.Looper
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf

/** A local exit listener that the tests point locations at; it keeps each connection open. */
class TestExit(port: Int = 0) : AutoCloseable {
    val server = ServerSocket(port)
    val port: Int get() = server.localPort
    val address: String get() = "127.0.0.1:$port"
    val clients = CopyOnWriteArrayList<Socket>()

    init {
        Thread {
            try {
                while (true) clients.add(server.accept())
            } catch (_: Exception) {
            }
        }.apply { isDaemon = true }.start()
    }

    fun dropClients() = clients.forEach { it.close() }

    override fun close() {
        server.close()
        dropClients()
    }
}

/** Adds and selects a location that points at [address]. */
fun localServer(store: ChirpStore, address: String, id: String = "local"): ExitServer {
    val server = ExitServer(id = id, name = "Local $id", directAddress = address, psk = "test-psk")
    store.mergeServers(listOf(server))
    store.selectedLocation = id
    return server
}

/** Runs the main looper until [check] holds, or fails after [timeoutMs]. */
fun waitFor(timeoutMs: Long = 8000, what: String = "condition", check: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idle()
        if (check()) return
        Thread.sleep(20)
    }
    fail("timed out waiting for $what")
}
