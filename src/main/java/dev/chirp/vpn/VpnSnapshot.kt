/*
 * Immutable VPN state view covering phase, addressing, exit RTT, traffic rates and totals and last
 * error; history starts as 48 default TrafficSample entries.
 */
package dev.chirp.vpn

data class VpnSnapshot(
    val phase: ChirpPhase = ChirpPhase.DISCONNECTED,
    val connectedSinceMs: Long = 0,
    val assignedIp: String? = null,
    val activeServerId: String? = null,
    val exitRttMs: Int = 0,
    val rxRate: Double = 0.0,
    val txRate: Double = 0.0,
    val rxTotal: Long = 0,
    val txTotal: Long = 0,
    val lastError: String? = null,
    val history: List<TrafficSample> = List(48) { TrafficSample() },
)
