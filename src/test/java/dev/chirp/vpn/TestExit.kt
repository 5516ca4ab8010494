/*
 * Supplies loopback fixtures for Robolectric tests: a TCP listener that accepts connections and
 * holds them, an HTTP server for in-memory files, a helper that registers and selects a location
 * in ChirpStore, a wait that drives the main looper, and text-based searches of a dialog's view
 * tree. TestExit keeps each accepted socket in clients until dropClients or close shuts it, so a
 * test can end connections from the exit side.
 */
package dev.chirp.vpn

import android.app.Dialog
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf

/** A local exit listener that the tests point locations at; it keeps each connection open. */
class TestExit(port: Int = 0) : AutoCloseable {
    /**
     * Port 0 lets the OS pick a free port, which port reads back.
     */
    val server = ServerSocket(port)
    val port: Int get() = server.localPort
    val address: String get() = "127.0.0.1:$port"
    /**
     * Copy-on-write because the accept thread adds sockets while the test thread iterates them.
     */
    val clients = CopyOnWriteArrayList<Socket>()

    init {
        // When close shuts the listener, accept throws and the loop ends silently. The thread is a
        // daemon, so it never keeps the JVM alive.
        Thread {
            try {
                while (true) clients.add(server.accept())
            } catch (_: Exception) {
            }
        }.apply { isDaemon = true }.start()
    }

    /**
     * Sockets stay in the list after closing, so a later call closes them again.
     */
    fun dropClients() = clients.forEach { it.close() }

    override fun close() {
        // The listener is closed first, which ends the accept loop before existing connections are
        // dropped.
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
    // Each round idles the main looper so that posted callbacks run, then checks, then sleeps 20
    // ms so background threads can progress.
    val end = System.currentTimeMillis() + timeoutMs
    while (System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idle()
        if (check()) return
        Thread.sleep(20)
    }
    fail("timed out waiting for $what")
}

/** A local HTTP server that serves [files] by path and answers 404 for the rest. */
class TestHttp : AutoCloseable {
    val files = ConcurrentHashMap<String, ByteArray>()
    /**
     * Port 0 and backlog 0 mean an OS-chosen port and the default queue length.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { ex ->
            val body = files[ex.requestURI.path]
            // A length of -1 sends headers with no body.
            if (body == null) ex.sendResponseHeaders(404, -1) else {
                ex.sendResponseHeaders(200, body.size.toLong())
                ex.responseBody.write(body)
            }
            ex.close()
        }
        start()
    }

    fun url(path: String) = "http://127.0.0.1:${server.address.port}$path"

    override fun close() = server.stop(0)
}

/**
 * Depth-first order with the root first.
 */
fun View.allViews(): List<View> =
    listOf(this) + ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).allViews() } } ?: emptyList())

/**
 * Only each view's own visibility is checked, so a visible child of a GONE parent is still listed.
 */
fun View.texts(): List<String> = allViews().filter { it is TextView && it.visibility == View.VISIBLE }.map { (it as TextView).text.toString() }

fun Dialog.texts(): List<String> = window!!.decorView.texts()

/**
 * Needs an exact text match. It throws NoSuchElementException when none matches.
 */
fun Dialog.view(text: String): View = window!!.decorView.allViews().first { it is TextView && it.text.toString() == text }

fun Dialog.tap(text: String) = view(text).performClick()

fun Dialog.field(hint: String): EditText = window!!.decorView.allViews().filterIsInstance<EditText>().first { it.hint == hint }
