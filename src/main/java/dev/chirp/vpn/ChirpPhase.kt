/*
 * Lists the connection lifecycle phases, plus two derived flags that group them for callers.
 */
package dev.chirp.vpn

/** Состояние подключения. */
enum class ChirpPhase {
    DISCONNECTED,
    SCANNING,
    CONNECTING,
    CONNECTED,
    RECONNECTING,
    DISCONNECTING,
    FAILED;

    /**
     * CONNECTED counts as active but not busy, and DISCONNECTING counts as busy but not active.
     */
    val isBusy: Boolean
        get() = this == SCANNING || this == CONNECTING || this == RECONNECTING || this == DISCONNECTING

    val isActive: Boolean
        get() = this == SCANNING || this == CONNECTING || this == CONNECTED || this == RECONNECTING
}
