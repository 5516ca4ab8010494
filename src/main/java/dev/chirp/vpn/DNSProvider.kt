/*
 * The DNS resolvers that the tunnel can hand to the system, each with its stored id and IPv4
 * servers.
 */
package dev.chirp.vpn

enum class DNSProvider(val id: String, val servers: List<String>) {
    GOOGLE("google", listOf("8.8.8.8", "8.8.4.4")),
    CLOUDFLARE("cloudflare", listOf("1.1.1.1", "1.0.0.1")),
    QUAD9("quad9", listOf("9.9.9.9", "149.112.112.112"));

    companion object {
        /** An unknown or missing id gives GOOGLE. */
        fun fromId(id: String?): DNSProvider = entries.firstOrNull { it.id == id } ?: GOOGLE
    }
}
