/*
 * Stand-in for the native core libchirp_android (not the real VPN engine). The JNI shim in
 * stubs/native forwards every ChirpNative call here. A tunnel is a plain TCP connection to the
 * location's direct_address; its connect time is the exit RTT and its bytes are the stats.
 */
package dev.chirp.vpn.stub

import dev.chirp.vpn.ChirpVpnService
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URL
import java.security.SecureRandom
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import org.json.JSONObject

object NativeCore {
    private class Tunnel(val socket: Socket, val rttMs: Int) {
        val rx = AtomicLong()
        val tx = AtomicLong()
    }

    private val tunnels = ConcurrentHashMap<Long, Tunnel>()
    private val nextHandle = AtomicLong(1)

    private fun error(message: String) = JSONObject().put("error", message).toString()

    private fun connect(target: String): Pair<Socket, Int> {
        val host = target.substringBeforeLast(':')
        val port = target.substringAfterLast(':').toInt()
        val socket = Socket()
        val started = System.nanoTime()
        socket.connect(InetSocketAddress(host, port), 5000)
        val rtt = ((System.nanoTime() - started) / 1_000_000).toInt().coerceAtLeast(1)
        return socket to rtt
    }

    @JvmStatic
    fun connectTunnel(vpnService: Any, configJson: String, deviceId: String, storedPskHex: String): String {
        val config = try { JSONObject(configJson) } catch (e: Exception) { return error("Malformed config") }
        val address = config.optString("direct_address")
        if (address.substringAfterLast(':', "").toIntOrNull() == null || address.substringBeforeLast(':', "").isEmpty()) {
            return error("Malformed direct_address")
        }
        if (config.optString("psk").isBlank()) return error("Missing psk")
        val (socket, rtt) = try { connect(address) } catch (e: Exception) {
            return error("Unable to reach $address: ${e.message}")
        }
        val handle = nextHandle.getAndIncrement()
        val tunnel = Tunnel(socket, rtt)
        tunnels[handle] = tunnel
        Thread({
            val buffer = ByteArray(4096)
            val reason = try {
                val input = socket.getInputStream()
                while (true) {
                    val n = input.read(buffer)
                    if (n < 0) break
                    tunnel.rx.addAndGet(n.toLong())
                }
                "Connection closed by exit"
            } catch (e: Exception) {
                e.message ?: "Connection lost"
            }
            // Only a tunnel that is still live reports the drop; stopTunnel removes it first.
            if (tunnels.remove(handle, tunnel)) {
                try { socket.close() } catch (_: Exception) {}
                (vpnService as ChirpVpnService).onNativeDisconnected(reason)
            }
        }, "chirp-core-$handle").apply { isDaemon = true }.start()
        return JSONObject().put("handle", handle).put("assigned_ip", "10.14.0.2")
            .put("exit_rtt_ms", rtt).toString()
    }

    @JvmStatic
    fun attachTun(handle: Long, fd: Int): Boolean = tunnels.containsKey(handle) && fd >= 0

    @JvmStatic
    fun statsJson(handle: Long): String {
        val t = tunnels[handle] ?: return error("Unknown handle")
        return JSONObject().put("rx_bytes", t.rx.get()).put("tx_bytes", t.tx.get())
            .put("exit_rtt_ms", t.rttMs).toString()
    }

    @JvmStatic
    fun stopTunnel(handle: Long) {
        tunnels.remove(handle)?.let { try { it.socket.close() } catch (_: Exception) {} }
    }

    private fun warpConfig(deviceName: String): String {
        val key = ByteArray(32).also { SecureRandom().nextBytes(it) }
        return JSONObject().put("device_name", deviceName)
            .put("private_key", Base64.getEncoder().encodeToString(key)).toString()
    }

    @JvmStatic
    fun enrollWarp(deviceName: String): String = warpConfig(deviceName)

    @JvmStatic
    fun bootstrapSeedJson(): String = warpConfig("bootstrap")

    @JvmStatic
    fun fetchCatalog(warpJson: String, url: String): String = try {
        val conn = URL(url).openConnection() as HttpURLConnection
        conn.connectTimeout = 5000
        conn.readTimeout = 5000
        try {
            if (conn.responseCode !in 200..299) error("HTTP ${conn.responseCode}")
            else conn.inputStream.bufferedReader().use { it.readText() }
        } finally {
            conn.disconnect()
        }
    } catch (e: Exception) {
        error(e.message ?: "Fetch failed")
    }

    @JvmStatic
    fun probeExit(warpJson: String, helsinkiCsv: String, target: String, sni: String, fingerprint: String): String = try {
        val (socket, rtt) = connect(target)
        socket.close()
        JSONObject().put("exit_rtt_ms", rtt).toString()
    } catch (e: Exception) {
        error(e.message ?: "Probe failed")
    }
}
