/*
 * One exit location: its address, keys and tunnel settings, the last measured ping and whether it
 * is the built-in default. It is stored and exchanged as JSON with the snake_case keys of the
 * connect JSON that ChirpVpnService builds.
 */
package dev.chirp.vpn

import org.json.JSONObject

data class ExitServer(
    val id: String,
    val name: String,
    val directAddress: String,
    val psk: String,
    val registrationPsk: String? = null,
    val sni: String = "",
    val serverFingerprint: String? = null,
    val numConnections: Int = 2,
    val minLiveConnections: Int = 1,
    val tunMtu: Int = 1280,
    val ping: Int = 0,
    val isDefault: Boolean = false,
) {
    /** The leading flag emoji of the name (regional indicator pairs), or a globe without one. */
    val flag: String
        get() = name.takeWhile { it.isHighSurrogate() || it.isLowSurrogate() }
            .ifEmpty { "\uD83C\uDF10" }

    /** The name without its leading flag. */
    val cleanName: String
        get() = name.dropWhile { it.isHighSurrogate() || it.isLowSurrogate() }.trim()

    fun toJson(): JSONObject = JSONObject().apply {
        put("id", id)
        put("name", name)
        put("direct_address", directAddress)
        put("psk", psk)
        registrationPsk?.let { put("registration_psk", it) }
        put("sni", sni)
        serverFingerprint?.let { put("server_fingerprint", it) }
        put("num_connections", numConnections)
        put("min_live_connections", minLiveConnections)
        put("tun_mtu", tunMtu)
        put("ping", ping)
        put("is_default", isDefault)
    }

    companion object {
        val defaultPoland = ExitServer(
            id = "pl-waw-1",
            name = "\uD83C\uDDF5\uD83C\uDDF1 Poland",
            directAddress = "pl.chirp.example:443",
            psk = "chirp-default-pl",
            sni = "pl.chirp.example",
            isDefault = true,
        )

        /** Null for an entry that can't be used: no direct address ("host:port") or no PSK. */
        fun fromJson(obj: JSONObject): ExitServer? {
            // A JSON null counts as absent; optString would turn it into the text "null".
            fun text(key: String) = if (obj.isNull(key)) "" else obj.optString(key).trim()
            val address = text("direct_address")
            val psk = text("psk")
            val port = address.substringAfterLast(':', "").toIntOrNull()
            if (address.substringBeforeLast(':', "").isEmpty() || port !in 1..65535 || psk.isEmpty()) {
                return null
            }
            return ExitServer(
                id = text("id").ifEmpty { address },
                name = text("name").ifEmpty { address },
                directAddress = address,
                psk = psk,
                registrationPsk = text("registration_psk").ifEmpty { null },
                sni = text("sni"),
                serverFingerprint = text("server_fingerprint").ifEmpty { null },
                numConnections = obj.optInt("num_connections", 2),
                minLiveConnections = obj.optInt("min_live_connections", 1),
                tunMtu = obj.optInt("tun_mtu", 1280),
                ping = obj.optInt("ping", 0),
                isDefault = obj.optBoolean("is_default", false),
            )
        }
    }
}
