/*
 * Builds a VpnService route table: either a full tunnel or a split tunnel that sends everything
 * through the VPN except listed prefixes and the peer /24. applyRoutes parses the exit address,
 * loads the bundled list once through a shared cache, and walks it entry by entry. On API 33+ each
 * skipped prefix becomes an excludeRoute. Older releases collect the excluded ranges, sort and
 * merge them, and pass each gap between them to emitCidrs, which adds it as aligned routes.
 */
package dev.chirp.vpn

import android.content.Context
import android.net.IpPrefix
import android.net.VpnService
import android.os.Build
import java.net.InetAddress

/**
 * Route builder for the Russian-bypass split tunnel.
 *
 * The bundled asset is a sequence of 5-byte entries: a 4-byte IPv4 network
 * followed by a 1-byte prefix length.
 *
 * Bypass mode routes the complete IPv4 space through the VPN and leaves out
 * every listed prefix that does not contain the selected exit IP, plus the
 * peer /24. On API 33+ this is done with excluded routes; on older releases
 * the remaining address space is emitted as a set of included CIDRs.
 */
object RussianCidrs {
    private const val RESOURCE = "ru_cidrs.bin"
    private const val PREFIX_LEN = 4
    private const val LENGTH_LEN = 1
    private const val ENTRY_LEN = PREFIX_LEN + LENGTH_LEN
    private const val PEER_IPV4 = 0xA29FC600L // 162.159.198.0/24

    /** Raw cache of the binary resource so we only read the APK file once. */
    @Volatile
    private var cachedRaw: ByteArray? = null

    private data class Range(val start: Long, val end: Long)

    /**
     * Two threads can both miss the cache; each reads the asset and the last write is kept.
     */
    private fun loadRaw(context: Context): ByteArray {
        cachedRaw?.let { return it }
        val loaded = context.assets.open(RESOURCE).use { it.readBytes() }
        cachedRaw = loaded
        return loaded
    }

    private fun parseIpv4Unsigned(ip: String): Long? {
        val parts = ip.trim().split(".")
        if (parts.size != 4) return null
        var v = 0L
        for (p in parts) {
            val n = p.toIntOrNull() ?: return null
            if (n !in 0..255) return null
            v = (v shl 8) or n.toLong()
        }
        return v
    }

    private fun toInetAddress(v: Long): InetAddress =
        InetAddress.getByAddress(
            byteArrayOf(
                ((v ushr 24) and 0xFF).toByte(), ((v ushr 16) and 0xFF).toByte(),
                ((v ushr 8) and 0xFF).toByte(), (v and 0xFF).toByte(),
            ),
        )

    /**
     * Apply routes on [builder].
     *
     *  - [bypassRussian] = true  → built-in RU CIDR list, CF /24 carve-out;
     *                              prefixes containing the exit IP stay in the VPN
     *  - [bypassRussian] = false → full tunnel, CF /24 carve-out on API 33+
     */
    fun applyRoutes(
        context: Context,
        builder: VpnService.Builder,
        bypassRussian: Boolean,
        exitIpStr: String,
    ) {
        val exitIp = parseIpv4Unsigned(exitIpStr) ?: 0L
        if (!bypassRussian) {
            builder.addRoute("0.0.0.0", 0)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                try { builder.excludeRoute(IpPrefix(InetAddress.getByName("162.159.198.0"), 24)) }
                catch (_: Exception) {}
            }
            return
        }

        val raw = loadRaw(context)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            builder.addRoute("0.0.0.0", 0)

            // Keep the peer /24 outside the tunnel.
            try { builder.excludeRoute(IpPrefix(InetAddress.getByName("162.159.198.0"), 24)) }
            catch (_: Exception) {}

            // Exclude every listed prefix that does not contain the tunnel's exit.
            var i = 0
            // Trailing bytes shorter than a full entry are ignored.
            while (i + ENTRY_LEN <= raw.size) {
                val netInt = ((raw[i].toLong() and 0xFFL) shl 24) or
                    ((raw[i + 1].toLong() and 0xFFL) shl 16) or
                    ((raw[i + 2].toLong() and 0xFFL) shl 8) or
                    (raw[i + 3].toLong() and 0xFFL)
                val len = raw[i + PREFIX_LEN].toInt() and 0xFF
                // Entries with length 0 or above 32 are skipped, so the whole space is never
                // excluded and the shift stays in 0..31.
                if (len in 1..32) {
                    // E.g. len 20 gives 0xFFFFF000. Host bits in the stored network are then
                    // cleared, so IpPrefix gets an aligned address.
                    val mask = (0xFFFFFFFFL shl (32 - len)) and 0xFFFFFFFFL
                    val net = netInt and mask
                    val contains = (exitIp and mask) == net
                    if (!contains) {
                        try { builder.excludeRoute(IpPrefix(toInetAddress(net), len)) }
                        catch (_: Exception) {}
                    }
                }
                i += ENTRY_LEN
            }
        } else {
            // Capacity covers every entry plus the peer range.
            val excludes = ArrayList<Range>(raw.size / ENTRY_LEN + 8)
            excludes.add(Range(PEER_IPV4, PEER_IPV4 + 255L))
            var j = 0
            while (j + ENTRY_LEN <= raw.size) {
                val netInt = ((raw[j].toLong() and 0xFFL) shl 24) or
                    ((raw[j + 1].toLong() and 0xFFL) shl 16) or
                    ((raw[j + 2].toLong() and 0xFFL) shl 8) or
                    (raw[j + 3].toLong() and 0xFFL)
                val len = raw[j + PREFIX_LEN].toInt() and 0xFF
                if (len in 1..32) {
                    val mask = (0xFFFFFFFFL shl (32 - len)) and 0xFFFFFFFFL
                    val net = netInt and mask
                    val contains = (exitIp and mask) == net
                    if (!contains) {
                        excludes.add(Range(net, net or (mask.inv() and 0xFFFFFFFFL)))
                    }
                }
                j += ENTRY_LEN
            }
            if (excludes.size > 1) excludes.sortBy { it.start }
            val merged = ArrayList<Range>(excludes.size)
            for (range in excludes) {
                if (merged.isEmpty()) merged.add(range)
                else {
                    val last = merged.last()
                    // Overlapping and adjacent ranges (start one past the previous end) are
                    // joined. A range wholly inside the last one leaves it unchanged.
                    if (range.start <= last.end + 1L) {
                        if (range.end > last.end) merged[merged.lastIndex] = Range(last.start, range.end)
                    } else merged.add(range)
                }
            }
            // Route the gaps between the excluded ranges through the VPN.
            var cursor = 0L
            // The cursor marks the first address not yet covered. Each stretch below the next
            // excluded start is routed as a gap.
            for (range in merged) {
                if (cursor < range.start) emitCidrs(builder, cursor, range.start - 1)
                cursor = range.end + 1
                if (cursor > 0xFFFFFFFFL) break
            }
            if (cursor <= 0xFFFFFFFFL) emitCidrs(builder, cursor, 0xFFFFFFFFL)
        }
    }

    /** Covers [startIp]..[endIp] with the fewest aligned CIDR routes. */
    private fun emitCidrs(builder: VpnService.Builder, startIp: Long, endIp: Long) {
        fun ipToStr(v: Long) = "${(v ushr 24) and 0xFF}.${(v ushr 16) and 0xFF}.${(v ushr 8) and 0xFF}.${v and 0xFF}"
        var x = startIp
        while (x <= endIp) {
            var len = 32
            for (k in 0..32) {
                val mask = (0xFFFFFFFFL shl (32 - k)) and 0xFFFFFFFFL
                if ((x and mask) == x && (x + (1L shl (32 - k)) - 1) <= endIp) { len = k; break }
            }
            builder.addRoute(ipToStr(x), len)
            // Length 32 always passes the test, so x advances by at least one address and the loop
            // ends.
            x += 1L shl (32 - len)
        }
    }
}
