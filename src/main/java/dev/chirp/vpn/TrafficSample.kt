package dev.chirp.vpn

/** Snapshot of the current receive and transmit throughput. */
data class TrafficSample(val rx: Double = 0.0, val tx: Double = 0.0)
