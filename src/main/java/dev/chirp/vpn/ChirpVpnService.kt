/*
 * Runs the VPN as a foreground service: it opens a tunnel through ChirpNative, builds the TUN
 * interface, hands its descriptor to the native core and publishes every phase to ChirpVpnState,
 * the notification and the Quick Settings tile. Connect and disconnect intents arrive on the main
 * thread, which bumps the generation counter and queues connectLocked or teardownLocked onto the
 * single lifecycle thread, so the native handle and interface fields are only swapped there. A
 * separate scheduled thread runs the 1 Hz stats poll, the backoff reconnect timers and background
 * WARP enrolment. Connect, reconnect and stats tasks capture a generation and compare it, together
 * with userStopped, before acting, so work started for an older connect is dropped.
 */
package dev.chirp.vpn

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.VpnService
import android.os.Build
import android.os.ParcelFileDescriptor
import android.service.quicksettings.TileService
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import org.json.JSONArray
import org.json.JSONObject

/**
 * The connection manager. This service owns the whole tunnel lifecycle:
 *
 *   1. open the authenticated tunnel via [ChirpNative.connectTunnel]
 *   2. establish the VpnService TUN (session, MTU, IP, DNS, Russian-CIDR
 *      bypass, own-app exclude)
 *   3. [ChirpNative.attachTun] hands the TUN fd to the core's packet pump
 *   4. poll statsJson into the shared state (throughput, sparkline, RTT)
 *   5. on physical-network change or drop: reconnect automatically when always-on
 *   6. a foreground notification carries the Disconnect action + live RTT
 *
 * Reliability design:
 * - Single-thread [lifecycleExec] serialises all (re)connect/teardown so no two
 *   tunnels race. A [generation] epoch cancels stale work.
 * - Reconnect uses exponential backoff (1s → 8s cap) and is driven by the
 *   core's disconnected callback or a physical-network change, never a busy spin.
 * - A [NetworkCallback] watches the UNDERLYING network (not our TUN) so a wifi↔cell
 *   roam triggers a clean rebind.
 *
 * Notification labels are localized via [L10n]; the tile is kept in sync via [notifyTile].
 */
class ChirpVpnService : VpnService() {

    companion object {
        const val ACTION_CONNECT = "dev.chirp.vpn.CONNECT"
        const val ACTION_DISCONNECT = "dev.chirp.vpn.DISCONNECT"
        const val EXTRA_SERVER_ID = "server_id"

        private const val CHANNEL_ID = "chirp_vpn_channel"
        private const val NOTIF_ID = 1042

        /**
         * Uses startForegroundService, so the service must call startForeground quickly;
         * onStartCommand does that through startForegroundCompat before queuing any network work.
         */
        fun startConnect(context: Context, serverId: String? = null) {
            val intent = Intent(context, ChirpVpnService::class.java).apply {
                action = ACTION_CONNECT
                // A blank id is left out, so resolveServer falls back to the store's target
                // server.
                if (!serverId.isNullOrBlank()) putExtra(EXTRA_SERVER_ID, serverId)
            }
            context.startForegroundService(intent)
        }

        /**
         * Uses plain startService, so the disconnect path is never required to post a notification
         * before stopping.
         */
        fun startDisconnect(context: Context) {
            val intent = Intent(context, ChirpVpnService::class.java).apply {
                action = ACTION_DISCONNECT
            }
            context.startService(intent)
        }
    }

    /**
     * A single thread means connectLocked and teardownLocked never overlap, so two tunnels cannot
     * be opened at once; daemon threads do not keep the process alive.
     */
    private val lifecycleExec = Executors.newSingleThreadExecutor { r ->
        Thread(r, "chirp-vpn-ctrl").apply { isDaemon = true }
    }
    /**
     * Kept apart from lifecycleExec so stats ticks and backoff timers keep firing while a blocking
     * connectTunnel call occupies the lifecycle thread.
     */
    private val scheduler: ScheduledExecutorService =
        Executors.newSingleThreadScheduledExecutor { r ->
            Thread(r, "chirp-vpn-sched").apply { isDaemon = true }
        }

    /**
     * Set in onCreate; every later path reads settings, servers and saved keys from it.
     */
    private lateinit var store: ChirpStore

    // --- Owned tunnel state -------------------------------------------------

    @Volatile private var vpnInterface: ParcelFileDescriptor? = null
    /**
     * 0 means no tunnel is attached. Volatile because the stats task and the network callback read
     * it from other threads.
     */
    @Volatile private var nativeHandle: Long = 0L
    /**
     * Read by the network watcher to ignore network changes within 4 s of connecting.
     */
    @Volatile private var connectedAtMs: Long = 0L
    /**
     * Remembered so scheduleReconnect can retry the same server without resolving it again.
     */
    @Volatile private var currentServer: ExitServer? = null
    /**
     * String form of the last underlying network seen; only the network callback writes it.
     */
    private var lastNetworkId: String? = null

    /** True when the user asked to disconnect (vs. an unwanted drop). */
    private val userStopped = AtomicBoolean(false)

    /** Monotonic epoch; bumped on every deliberate (re)connect/teardown. */
    private val generation = AtomicInteger(0)

    /** Next reconnect delay in seconds. */
    private var backoffSeconds = 1L

    /**
     * At most one pending reconnect; each new schedule cancels the previous one.
     */
    private var reconnectTask: ScheduledFuture<*>? = null
    private var statsTask: ScheduledFuture<*>? = null
    private var networkCallback: ConnectivityManager.NetworkCallback? = null

    // Deltas for bytes/sec from the core's cumulative byte counters.
    private var lastRxBytes = 0L
    private var lastTxBytes = 0L
    /**
     * Set to the connect time, so the first tick measures its rate from the moment the tunnel came
     * up.
     */
    private var lastStatsAtMs = 0L

    override fun onCreate() {
        super.onCreate()
        store = ChirpStore(this)
        // The channel must exist before startForeground posts a notification on it.
        createNotificationChannel()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_DISCONNECT -> {
                // The flag and generation are changed on the calling thread first, so a connect
                // already queued or blocked in connectTunnel sees a stale generation and backs
                // out.
                userStopped.set(true)
                generation.incrementAndGet()
                cancelScheduledTasks()
                // DISCONNECTING is shown at once, because the queued teardown may wait behind an
                // in-flight connect.
                ChirpVpnState.update { it.copy(phase = ChirpPhase.DISCONNECTING) }
                lifecycleExec.execute {
                    teardownLocked()
                    // A fresh VpnSnapshot clears IP, server, rates and history rather than copying
                    // them.
                    ChirpVpnState.update { VpnSnapshot(phase = ChirpPhase.DISCONNECTED) }
                    notifyTile()
                    stopForegroundCompat()
                    stopSelf()
                }
                // Not sticky, so the system does not restart the service after a user disconnect.
                return START_NOT_STICKY
            }
            // A null intent, as Android passes when restarting a START_STICKY service, is handled
            // as a connect to the store's target server.
            ACTION_CONNECT, null -> {
                val requestedId = intent?.getStringExtra(EXTRA_SERVER_ID)
                userStopped.set(false)
                // A user connect always starts the retry ladder again at 1 s.
                backoffSeconds = 1L
                val gen = generation.incrementAndGet()
                cancelScheduledTasks()

                val target = resolveServer(requestedId)
                currentServer = target
                // Promotes to foreground before any slow work, as required after
                // startForegroundService.
                startForegroundCompat(buildNotification(ChirpPhase.CONNECTING, target, 0))
                ChirpVpnState.update {
                    it.copy(phase = ChirpPhase.CONNECTING, activeServerId = target.id, lastError = null)
                }
                notifyTile()
                // Does nothing if a watcher is already registered, so repeated connects add no
                // extra callbacks.
                registerPhysicalNetworkWatcher()

                // The captured gen makes this task a no-op if another connect or a disconnect
                // arrives before it runs.
                lifecycleExec.execute { connectLocked(target, gen, isReconnect = false) }
                return START_STICKY
            }
        }
        // Any other action is ignored and not restarted.
        return START_NOT_STICKY
    }

    /**
     * Called by the system when VPN permission is taken away; it is handled like a user
     * disconnect, so no auto-reconnect follows.
     */
    override fun onRevoke() {
        userStopped.set(true)
        generation.incrementAndGet()
        cancelScheduledTasks()
        lifecycleExec.execute {
            teardownLocked()
            ChirpVpnState.update { VpnSnapshot(phase = ChirpPhase.DISCONNECTED) }
            notifyTile()
            stopForegroundCompat()
            stopSelf()
        }
        super.onRevoke()
    }

    override fun onDestroy() {
        unregisterPhysicalNetworkWatcher()
        cancelScheduledTasks()
        // shutdown() still runs already-queued tasks, so this teardown executes even though the
        // executor is shut down right after; shutdownNow on the scheduler drops pending reconnects
        // and ticks.
        lifecycleExec.execute { teardownLocked() }
        scheduler.shutdownNow()
        lifecycleExec.shutdown()
        super.onDestroy()
    }

    // --- Called back from ChirpNative when the core drops the tunnel --------

    /** The transport dropped without a user-requested disconnect. */
    fun onNativeDisconnected(reason: String) {
        if (userStopped.get()) return
        val gen = generation.get()
        if (store.alwaysOn) {
            // Auto-reconnect: bring the tunnel back without user interaction.
            scheduleReconnect(gen, reason)
        } else {
            // Without always-on, a drop ends the session as FAILED, but only if no newer connect
            // or disconnect has happened since.
            lifecycleExec.execute {
                if (generation.get() == gen && !userStopped.get()) {
                    teardownLocked()
                    ChirpVpnState.update {
                        // An empty reason from the core is replaced by the localized generic
                        // message.
                        val localized = if (reason.isBlank()) L10n.get(Str.CONNECTION_FAILED, store.locale) else reason
                        VpnSnapshot(phase = ChirpPhase.FAILED, lastError = localized)
                    }
                    notifyTile()
                    stopForegroundCompat()
                    stopSelf()
                }
            }
        }
    }

    // --- Connection lifecycle (runs on lifecycleExec) -----------------------

    private fun resolveServer(requestedId: String?): ExitServer {
        if (!requestedId.isNullOrBlank()) {
            store.loadServers().firstOrNull { it.id == requestedId }?.let { return it }
        }
        // Fall back to the store's target server.
        return store.resolveTargetServer()
    }

    /**
     * Runs only on lifecycleExec. Each failure path stops any opened native tunnel itself, because
     * the fields that teardownLocked reads are filled only at the very end.
     */
    private fun connectLocked(server: ExitServer, gen: Int, isReconnect: Boolean) {
        if (generation.get() != gen || userStopped.get()) return
        // Removes the previous tunnel and interface first, so a reconnect never leaves two tunnels
        // alive.
        teardownLocked()

        // --- Build the connect JSON from the store ---------------------------
        val warpReadyForCore = store.warpJson != null
        // WARP is optional: if not yet enrolled, use the bootstrap values or the built-in seed.
        var warp = store.warpJson ?: store.bootstrapWarpJson ?: ChirpNative.bootstrapSeedJson()
        // If the chosen string is not valid JSON, the built-in seed replaces it.
        try { JSONObject(warp) } catch (e: Exception) { warp = ChirpNative.bootstrapSeedJson() }

        // The preferred endpoint leads the array; it may also appear again among the full list.
        val endpoints = JSONArray().apply {
            store.preferredHelsinki?.let { put(it) }
            for (e in store.helsinkiEndpoints) put(e)
        }
        // Example: a stored 1400 is used as is, while 0 or 9000 falls outside 1200..1500 and the
        // server's own tunMtu is used instead.
        val tunMtu = store.protocolTunMtu.takeIf { it in 1200..1500 } ?: server.tunMtu
        val snis = store.cleanSnis

        val connectObj = JSONObject().apply {
            put("direct_address", server.directAddress)
            put("psk", server.psk)
            if (!server.registrationPsk.isNullOrBlank()) put("registration_psk", server.registrationPsk)
            put("sni", server.sni)
            if (!server.serverFingerprint.isNullOrBlank()) put("server_fingerprint", server.serverFingerprint)
            // Clamped, so 0 becomes 1 and 6 becomes 4.
            put("num_connections", server.numConnections.coerceIn(1, 4))
            put("min_live_connections", server.minLiveConnections)
            put("tun_mtu", tunMtu)
            put("warp", JSONObject(warp))
            put("helsinki_endpoints", endpoints)
            store.preferredHelsinki?.let { put("preferred_helsinki", it) }
            if (snis.isNotEmpty()) {
                put("clean_snis", JSONArray().apply { for (s in snis) put(s) })
            }
        }

        // Re-present a previously confirmed PSK, if any.
        val registeredPsk = store.registeredPsk(server.directAddress)

        // --- Open the authenticated tunnel (we're on lifecycleExec) -----------
        val connectResult = ChirpNative.connectTunnel(
            vpnService = this,
            configJson = connectObj.toString(),
            deviceId = store.deviceId(),
            storedPskHex = registeredPsk,
        )

        // A concurrent disconnect may have landed while we were connecting.
        if (generation.get() != gen || userStopped.get()) {
            // connectResult.handle wasn't attached; if a tunnel was opened, stop it.
            try {
                // The tunnel was opened for a connect that is no longer current, so its handle is
                // stopped here; an unparsable result is ignored.
                val h = JSONObject(connectResult).optLong("handle", 0L)
                if (h != 0L) ChirpNative.stopTunnel(h)
            } catch (_: Exception) {}
            return
        }

        val result = try { JSONObject(connectResult) } catch (e: Exception) {
            handleConnectFailure(gen, e.message ?: "Invalid response", isReconnect)
            return
        }

        val error = result.optString("error", "")
        val handle = result.optLong("handle", 0L)
        // A non-blank error or a zero handle both count as failure; the default message is used
        // when the error is blank.
        if (error.isNotBlank() || handle == 0L) {
            handleConnectFailure(gen, error.ifBlank { "Unable to reach server" }, isReconnect)
            return
        }

        // Falls back to this address when the core omits assigned_ip; it is later added with a /24
        // prefix.
        val assignedIp = result.optString("assigned_ip", "10.14.0.2")
        val registeredPskHex = result.optString("registered_psk_hex", "")
        val helsinkiIp = result.optString("helsinki_ip", "")
        val exitRttMs = result.optInt("exit_rtt_ms", 0)

        // Persist a confirmed PSK for later connects.
        if (registeredPskHex.length == 64) {
            store.saveRegisteredPsk(server.directAddress, registeredPskHex)
        }
        // The reported endpoint becomes preferred_helsinki and leads the endpoint list on the next
        // connect.
        if (helsinkiIp.isNotBlank()) store.preferredHelsinki = helsinkiIp
        if (exitRttMs > 0) store.updateServerPing(server.id, exitRttMs)

        // --- Establish the TUN and hand its fd to the core ---------------------
        val tun = try {
            val builder = Builder()
                .setSession("Chirp")
                .setMtu(tunMtu)
                .addAddress(assignedIp, 24)
                .setBlocking(false)
            // Every DNS server from the store's DNS choice is pushed into the TUN.
            for (dns in store.dns.servers) builder.addDnsServer(dns)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) builder.setMetered(false)
            // Excludes this app's own traffic, including the core's sockets, from the TUN; any
            // error from this call is ignored.
            try { builder.addDisallowedApplication(packageName) } catch (_: Exception) {}
            val exitHost = server.directAddress.substringBefore(":")
            RussianCidrs.applyRoutes(this, builder, store.bypassRussianSites, exitHost)
            // Returns null when the app holds no VPN permission, which is handled just below.
            builder.establish()
        } catch (e: Exception) {
            // The native tunnel is already open, so it is stopped here to avoid leaving it running
            // without an interface.
            ChirpNative.stopTunnel(handle)
            handleConnectFailure(gen, e.message ?: "Failed to create VPN interface", isReconnect)
            return
        }

        if (tun == null) {
            ChirpNative.stopTunnel(handle)
            handleConnectFailure(gen, "VPN permission not granted", isReconnect)
            return
        }

        // On failure both the fd and the tunnel are released here, since neither has been stored
        // in the fields yet.
        if (!ChirpNative.attachTun(handle, tun.fd)) {
            try { tun.close() } catch (_: Exception) {}
            ChirpNative.stopTunnel(handle)
            handleConnectFailure(gen, "Failed to start packet pump", isReconnect)
            return
        }

        // --- Connected ---------------------------------------------------------
        nativeHandle = handle
        vpnInterface = tun
        connectedAtMs = System.currentTimeMillis()
        // A successful connect resets the retry ladder to 1 s.
        backoffSeconds = 1L
        lastRxBytes = 0L
        lastTxBytes = 0L
        lastStatsAtMs = connectedAtMs

        updateNotification(ChirpPhase.CONNECTED, server, exitRttMs)
        ChirpVpnState.update {
            it.copy(
                phase = ChirpPhase.CONNECTED,
                connectedSinceMs = connectedAtMs,
                assignedIp = assignedIp,
                activeServerId = server.id,
                exitRttMs = exitRttMs,
                lastError = null,
            )
        }
        notifyTile()

        // Polling is tied to this gen; a later connect or disconnect makes the old ticks skip.
        startStatsPolling(gen)

        // First run with no saved WARP: enroll in the background now that the
        // tunnel is up, so subsequent connects reuse the registered profile.
        if (!warpReadyForCore) {
            // Runs off the lifecycle thread. The result is saved only if its text contains
            // private_key and no quoted error key, so the next connect uses it as warpJson.
            scheduler.execute {
                val enrollResult = ChirpNative.enrollWarp("ChirpAndroid")
                if (enrollResult.contains("private_key") && !enrollResult.contains("\"error\"")) {
                    store.warpJson = enrollResult
                }
            }
        }
    }

    /** Handle a failed connect attempt; reconnect if always-on, else give up. */
    private fun handleConnectFailure(gen: Int, message: String, isReconnect: Boolean) {
        if (generation.get() != gen || userStopped.get()) return
        if (store.alwaysOn && isReconnect) {
            scheduleReconnect(gen, message)
        } else {
            ChirpVpnState.update { VpnSnapshot(phase = ChirpPhase.FAILED, lastError = message) }
            notifyTile()
            stopForegroundCompat()
            stopSelf()
        }
    }

    private fun scheduleReconnect(gen: Int, reason: String) {
        if (userStopped.get() || generation.get() != gen) return
        val delay = backoffSeconds
        // The delay doubles and is capped, so successive attempts wait 1, 2, 4, 8, 8 s until a
        // connect succeeds and resets it.
        backoffSeconds = (backoffSeconds * 2).coerceAtMost(8)
        // Falls back to the store's target server if no server was ever set.
        val target = currentServer ?: store.resolveTargetServer()

        ChirpVpnState.update {
            it.copy(phase = ChirpPhase.RECONNECTING, lastError = reason)
        }
        updateNotification(ChirpPhase.RECONNECTING, target, 0)
        notifyTile()

        // Cancelling the previous pending attempt keeps only one reconnect queued.
        reconnectTask?.cancel(false)
        reconnectTask = scheduler.schedule(
            {
                // Hands the attempt to lifecycleExec so it is serialised with connects and
                // teardowns, and checks the generation again when it actually fires.
                lifecycleExec.execute {
                    if (generation.get() != gen || userStopped.get()) return@execute
                    connectLocked(target, gen, isReconnect = true)
                }
            },
            delay,
            TimeUnit.SECONDS,
        )
    }

    /**
     * Safe to call repeatedly: the handle is zeroed before stopTunnel, so a stats tick sees 0 and
     * skips, and a second call finds nothing to stop.
     */
    private fun teardownLocked() {
        statsTask?.cancel(false)
        statsTask = null

        val h = nativeHandle
        nativeHandle = 0L
        if (h != 0L) ChirpNative.stopTunnel(h)

        val pfd = vpnInterface
        vpnInterface = null
        if (pfd != null) {
            // Closing the descriptor takes down the VPN interface; errors on close are ignored.
            try { pfd.close() } catch (_: Exception) {}
        }
    }

    // --- Stats polling (1 Hz) → shared state for the live screen ------------

    private fun startStatsPolling(gen: Int) {
        statsTask?.cancel(false)
        statsTask = scheduler.scheduleAtFixedRate(
            {
                if (generation.get() != gen || userStopped.get()) return@scheduleAtFixedRate
                val h = nativeHandle
                if (h == 0L) return@scheduleAtFixedRate
                try {
                    val j = JSONObject(ChirpNative.statsJson(h))
                    val rx = j.optLong("rx_bytes", 0L)
                    val tx = j.optLong("tx_bytes", 0L)
                    val rtt = j.optInt("exit_rtt_ms", 0)

                    val now = System.currentTimeMillis()
                    // The elapsed time is never taken as less than 250 ms, so ticks only 100 ms
                    // apart are divided by 0.25 s instead of inflating the rate.
                    val dtSec = ((now - lastStatsAtMs).coerceAtLeast(250)) / 1000.0
                    // A counter that went down, such as after the core restarted, gives 0 instead
                    // of a negative rate.
                    val rxBps = if (lastStatsAtMs > 0 && rx >= lastRxBytes) {
                        (rx - lastRxBytes) / dtSec
                    } else 0.0
                    val txBps = if (lastStatsAtMs > 0 && tx >= lastTxBytes) {
                        (tx - lastTxBytes) / dtSec
                    } else 0.0
                    lastRxBytes = rx
                    lastTxBytes = tx
                    lastStatsAtMs = now

                    // Dropping the oldest sample and appending one keeps the history at its
                    // current length as a sliding window; an empty history becomes a single
                    // sample.
                    ChirpVpnState.update { prev ->
                        val newHistory = prev.history.drop(1) + TrafficSample(rxBps, txBps)
                        prev.copy(
                            exitRttMs = if (rtt > 0) rtt else prev.exitRttMs,
                            rxRate = rxBps,
                            txRate = txBps,
                            rxTotal = rx,
                            txTotal = tx,
                            history = newHistory,
                        )
                    }
                } catch (_: Exception) {
                    // Swallow — stats are best-effort.
                }
            },
            1, 1, TimeUnit.SECONDS,
        )
    }

    // --- Physical-network watcher ------------------------------------------

    private fun registerPhysicalNetworkWatcher() {
        // Watches only non-VPN networks with internet, so the service's own TUN never triggers a
        // reconnect.
        if (networkCallback != null) return
        val cm = getSystemService(ConnectivityManager::class.java) ?: return
        val request = NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
            .build()
        val cb = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                val id = network.toString()
                val previous = lastNetworkId
                lastNetworkId = id
                // The first callback only records the network. A later, different network triggers
                // a reconnect only 4 s or more after connecting, with no user stop, always-on
                // enabled and a live handle.
                if (previous != null && previous != id &&
                    System.currentTimeMillis() - connectedAtMs >= 4000 &&
                    !userStopped.get()
                ) {
                    // Network changed under an active tunnel — reconnect cleanly.
                    if (store.alwaysOn && nativeHandle != 0L) {
                        // Uses the current generation, so the reconnect counts as part of the same
                        // session.
                        scheduleReconnect(generation.get(), "Network switched")
                    }
                }
            }
        }
        try {
            cm.registerNetworkCallback(request, cb)
            // Set only on success, so a failed registration is tried again on the next connect.
            networkCallback = cb
        } catch (_: Exception) {}
    }

    private fun unregisterPhysicalNetworkWatcher() {
        val cb = networkCallback ?: return
        // Cleared before unregistering, so a second call does nothing.
        networkCallback = null
        try {
            val cm = getSystemService(ConnectivityManager::class.java) ?: return
            cm.unregisterNetworkCallback(cb)
        } catch (_: Exception) {}
    }

    private fun cancelScheduledTasks() {
        // cancel(false) lets a tick that is already running finish instead of interrupting it.
        statsTask?.cancel(false)
        statsTask = null
        reconnectTask?.cancel(false)
        reconnectTask = null
    }

    // --- Notification -------------------------------------------------------

    private fun createNotificationChannel() {
        val nm = getSystemService(NotificationManager::class.java) ?: return
        // Low importance posts the status without sound; creating a channel with an existing id
        // again leaves it as it is.
        val channel = NotificationChannel(
            CHANNEL_ID,
            "Chirp VPN",
            NotificationManager.IMPORTANCE_LOW,
        ).apply {
            setShowBadge(false)
            description = "Active Chirp VPN connection status"
        }
        nm.createNotificationChannel(channel)
    }

    private fun buildNotification(
        phase: ChirpPhase,
        server: ExitServer,
        exitRttMs: Int,
    ): Notification {
        val locale = store.locale
        // The distinct request codes 0 and 1 keep the open and disconnect PendingIntents separate;
        // FLAG_IMMUTABLE satisfies newer Android versions, which require an explicit mutability
        // flag.
        val openIntent = PendingIntent.getActivity(
            this,
            0,
            Intent(this, MainActivity::class.java).addFlags(
                Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP,
            ),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val disconnectIntent = PendingIntent.getService(
            this,
            1,
            Intent(this, ChirpVpnService::class.java).apply {
                action = ACTION_DISCONNECT
            },
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )

        // Every phase other than CONNECTED and RECONNECTING is shown with the connecting label.
        val phaseLabel = when (phase) {
            ChirpPhase.CONNECTED -> L10n.get(Str.CONNECTED, locale)
            ChirpPhase.RECONNECTING -> L10n.get(Str.RECONNECTING, locale)
            else -> L10n.get(Str.CONNECTING, locale)
        }
        val phaseTitle = "Chirp · $phaseLabel"

        val text = buildString {
            append(server.flag).append(" ").append(server.cleanName)
            // RTT is appended only when connected and positive, e.g. "flag name · 42 ms".
            if (phase == ChirpPhase.CONNECTED && exitRttMs > 0) append(" · ").append(exitRttMs).append(" ms")
        }

        // Ongoing and alerting only once, so the frequent updates of the same notification do not
        // buzz again.
        return Notification.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_chirp_notif)
            .setContentTitle(phaseTitle)
            .setContentText(text)
            .setContentIntent(openIntent)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .addAction(
                Notification.Action.Builder(
                    null,
                    L10n.get(Str.DISCONNECT, locale),
                    disconnectIntent,
                ).build(),
            )
            .build()
    }

    private fun updateNotification(phase: ChirpPhase, server: ExitServer, exitRttMs: Int) {
        val nm = getSystemService(NotificationManager::class.java) ?: return
        // Reusing NOTIF_ID replaces the foreground notification in place.
        nm.notify(NOTIF_ID, buildNotification(phase, server, exitRttMs))
    }

    private fun startForegroundCompat(notification: Notification) {
        // Android 14 and later require a foreground service type when promoting, so the
        // special-use type is passed there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startForeground(
                NOTIF_ID,
                notification,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE,
            )
        } else {
            startForeground(NOTIF_ID, notification)
        }
    }

    private fun stopForegroundCompat() {
        @Suppress("DEPRECATION")
        stopForeground(STOP_FOREGROUND_REMOVE)
    }

    /** Ask the framework to rebind the Quick Settings tile's listening state. */
    private fun notifyTile() {
        try {
            // The system rebinds the tile so it can read the new state; failures are ignored.
            TileService.requestListeningState(
                this,
                ComponentName(this, ChirpTileService::class.java),
            )
        } catch (_: Exception) {
            // Best-effort; failures are ignored.
        }
    }
}
