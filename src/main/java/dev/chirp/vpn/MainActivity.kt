/*
 * File-private shorthands for the match-parent and wrap-content layout sizes, the main screen and
 * its locations and settings sheets.
 */
package dev.chirp.vpn

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.graphics.Typeface
import android.net.Uri
import android.net.VpnService
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.ScrollView
import android.widget.Switch
import android.widget.TextView
import dev.chirp.vpn.ui.ChirpAuraView
import dev.chirp.vpn.ui.ChirpColors
import dev.chirp.vpn.ui.ChirpFonts
import dev.chirp.vpn.ui.ChirpLatencyDotsView
import dev.chirp.vpn.ui.ChirpOrbView
import dev.chirp.vpn.ui.ChirpThroughputGraphView
import org.json.JSONArray
import org.json.JSONObject

private const val MATCH = ViewGroup.LayoutParams.MATCH_PARENT
private const val WRAP  = ViewGroup.LayoutParams.WRAP_CONTENT

/** The main screen: the orb, the live status of ChirpVpnState, and the locations and settings sheets. */
class MainActivity : Activity() {
    internal lateinit var store: ChirpStore
    internal lateinit var orb: ChirpOrbView
    internal lateinit var statusLabel: TextView
    private lateinit var aura: ChirpAuraView
    private lateinit var chip: TextView
    private lateinit var settingsButton: TextView
    private lateinit var tapHint: TextView
    private lateinit var timer: TextView
    private lateinit var rates: TextView
    private lateinit var errorText: TextView
    private lateinit var graph: ChirpThroughputGraphView
    private lateinit var dots: ChirpLatencyDotsView
    private val handler = Handler(Looper.getMainLooper())
    private val poll = object : Runnable {
        override fun run() {
            render()
            handler.postDelayed(this, 250)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ChirpFonts.init(this)
        store = ChirpStore(this)
        aura = ChirpAuraView(this)
        orb = ChirpOrbView(this).apply { onOrbTap = { onOrbTapped() } }
        chip = label(15f, ChirpColors.textPrimary, ChirpFonts.monoMedium).apply {
            background = ChirpColors.glassDrawable(dp(18).toFloat())
            setPadding(dp(16), dp(8), dp(16), dp(8))
            compoundDrawablePadding = dp(8)
            setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_chevron_up_down, 0)
            setOnClickListener { openLocations() }
        }
        settingsButton = label(14f, ChirpColors.textSecondary, ChirpFonts.monoRegular).apply {
            setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_settings, 0, 0, 0)
            compoundDrawablePadding = dp(6)
            setPadding(dp(12), dp(8), dp(12), dp(8))
            setOnClickListener { openSettings() }
        }
        statusLabel = label(26f, ChirpColors.textPrimary, ChirpFonts.ndot)
        tapHint = label(14f, ChirpColors.textSecondary, ChirpFonts.monoLight)
        timer = label(20f, ChirpColors.textPrimary, ChirpFonts.dot)
        rates = label(13f, ChirpColors.textSecondary, ChirpFonts.monoRegular)
        errorText = label(13f, ChirpColors.coral, ChirpFonts.monoRegular)
        graph = ChirpThroughputGraphView(this)
        dots = ChirpLatencyDotsView(this)

        val top = LinearLayout(this).apply {
            gravity = Gravity.CENTER_VERTICAL
            addView(chip, LinearLayout.LayoutParams(0, WRAP, 1f))
            addView(settingsButton, LinearLayout.LayoutParams(WRAP, WRAP))
        }
        val column = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            setPadding(dp(20), dp(24), dp(20), dp(24))
            addView(top, LinearLayout.LayoutParams(MATCH, WRAP))
            addView(orb, LinearLayout.LayoutParams(dp(220), dp(220)).apply { topMargin = dp(48) })
            for (v in listOf(statusLabel, tapHint, timer, rates)) {
                addView(v, LinearLayout.LayoutParams(WRAP, WRAP).apply { topMargin = dp(10) })
            }
            addView(dots, LinearLayout.LayoutParams(WRAP, WRAP).apply { topMargin = dp(8) })
            addView(graph, LinearLayout.LayoutParams(MATCH, dp(64)).apply { topMargin = dp(12) })
            addView(errorText, LinearLayout.LayoutParams(WRAP, WRAP).apply { topMargin = dp(12) })
        }
        setContentView(FrameLayout(this).apply {
            addView(aura, FrameLayout.LayoutParams(MATCH, MATCH))
            addView(column, FrameLayout.LayoutParams(MATCH, MATCH))
        })
        localize()
        if (savedInstanceState == null && store.autoConnect && !ChirpVpnState.snapshot.phase.isActive) connect()
    }

    override fun onResume() {
        super.onResume()
        handler.post(poll)
    }

    override fun onPause() {
        handler.removeCallbacks(poll)
        super.onPause()
    }

    internal fun t(key: Str): String = L10n.get(key, store.locale)

    private fun dp(v: Int): Int = (v * resources.displayMetrics.density).toInt()

    private fun label(sizeSp: Float, color: Int, face: Typeface, text: String = ""): TextView =
        TextView(this).apply {
            this.text = text
            textSize = sizeSp
            setTextColor(color)
            typeface = face
        }

    private fun button(text: String, icon: Int = 0, onClick: () -> Unit): TextView =
        label(14f, ChirpColors.textPrimary, ChirpFonts.monoMedium, text).apply {
            background = ChirpColors.glassDrawable(dp(12).toFloat())
            setPadding(dp(12), dp(8), dp(12), dp(8))
            setCompoundDrawablesWithIntrinsicBounds(icon, 0, 0, 0)
            compoundDrawablePadding = dp(6)
            setOnClickListener { onClick() }
        }

    /** Redraws the main screen from ChirpVpnState in the stored locale. */
    internal fun render() {
        val s = ChirpVpnState.snapshot
        aura.setPhase(s.phase)
        orb.setPhase(s.phase)
        statusLabel.text = t(
            when (s.phase) {
                ChirpPhase.DISCONNECTED -> Str.READY
                ChirpPhase.SCANNING, ChirpPhase.CONNECTING -> Str.CONNECTING
                ChirpPhase.CONNECTED -> Str.CONNECTED
                ChirpPhase.RECONNECTING -> Str.RECONNECTING
                ChirpPhase.DISCONNECTING -> Str.DISCONNECTING
                ChirpPhase.FAILED -> Str.UNAVAILABLE
            },
        )
        statusLabel.setTextColor(ChirpColors.tint(s.phase))
        tapHint.text = t(
            when {
                s.phase.isBusy -> Str.TAP_TO_CANCEL
                s.phase == ChirpPhase.CONNECTED -> Str.TAP_TO_DISCONNECT
                else -> Str.TAP_TO_CONNECT
            },
        )
        val connected = s.phase == ChirpPhase.CONNECTED
        timer.text = if (connected) ChirpFormat.duration(System.currentTimeMillis() - s.connectedSinceMs) else ""
        rates.text = if (connected) "↓ ${ChirpFormat.rate(s.rxRate)}   ↑ ${ChirpFormat.rate(s.txRate)}" else ""
        graph.setHistory(s.history)
        dots.setPing(s.exitRttMs)
        errorText.text = s.lastError.orEmpty()
    }

    /** The texts that change only with the locale or the chosen location, not with the state. */
    internal fun localize() {
        updateChip()
        settingsButton.text = t(Str.SETTINGS)
        render()
    }

    internal fun updateChip() {
        chip.text = if (store.selectedLocation == ChirpStore.AUTO_LOCATION) {
            t(Str.AUTO)
        } else {
            store.resolveTargetServer().let { "${it.flag} ${it.cleanName}" }
        }
    }

    private fun onOrbTapped() {
        val phase = ChirpVpnState.snapshot.phase
        if (phase.isActive || phase.isBusy) ChirpVpnService.startDisconnect(this) else connect()
    }

    private fun connect() {
        val consent = VpnService.prepare(this)
        if (consent != null) startActivityForResult(consent, REQUEST_VPN) else ChirpVpnService.startConnect(this)
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUEST_VPN && resultCode == RESULT_OK) ChirpVpnService.startConnect(this)
    }

    // --- Sheets -------------------------------------------------------------

    private fun sheet(title: Str, body: LinearLayout): Dialog {
        val dialog = Dialog(this, R.style.ChirpSheetDialog)
        val header = LinearLayout(this).apply {
            gravity = Gravity.CENTER_VERTICAL
            addView(label(18f, ChirpColors.textPrimary, ChirpFonts.ndot, t(title)), LinearLayout.LayoutParams(0, WRAP, 1f))
            addView(button(t(Str.DONE)) { dialog.dismiss() })
        }
        body.orientation = LinearLayout.VERTICAL
        body.setPadding(dp(16), dp(16), dp(16), dp(16))
        body.addView(header, 0, LinearLayout.LayoutParams(MATCH, WRAP))
        dialog.setContentView(ScrollView(this).apply { addView(body, FrameLayout.LayoutParams(MATCH, WRAP)) })
        return dialog
    }

    internal fun openLocations(): Dialog {
        val body = LinearLayout(this)
        val dialog = sheet(Str.LOCATIONS, body)
        val content = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        val search = EditText(this).apply {
            hint = t(Str.SEARCH_LOCATIONS)
            setTextColor(ChirpColors.textPrimary)
            setHintTextColor(ChirpColors.textMuted)
        }
        val clear = ImageView(this).apply {
            setImageResource(R.drawable.ic_close)
            visibility = View.GONE
            setOnClickListener { search.setText("") }
        }
        body.addView(LinearLayout(this).apply {
            gravity = Gravity.CENTER_VERTICAL
            addView(ImageView(this@MainActivity).apply { setImageResource(R.drawable.ic_search) })
            addView(search, LinearLayout.LayoutParams(0, WRAP, 1f))
            addView(clear)
        })
        search.addTextChangedListener(LocationSearchWatcher(clear, content, search, this, dialog))
        body.addView(content)
        body.addView(LinearLayout(this).apply {
            addView(button(t(Str.REFRESH), R.drawable.ic_refresh) { refreshPings(content, search, dialog) })
            addView(button(t(Str.ADD_LOCATION), R.drawable.ic_add) { openEditor(null, content, search, dialog) })
            addView(button(t(Str.IMPORT), R.drawable.ic_import) { openImport(content, search, dialog) })
        })
        populateLocationList(content, search, this, dialog)
        dialog.show()
        return dialog
    }

    /** One row of the locations list. */
    internal fun locationRow(
        leading: View,
        title: String,
        subtitle: String,
        badges: List<String>,
        selected: Boolean,
        onEdit: (() -> Unit)?,
        onPick: () -> Unit,
    ): View = LinearLayout(this).apply {
        gravity = Gravity.CENTER_VERTICAL
        background = ChirpColors.glassDrawable(dp(12).toFloat(), selected)
        setPadding(dp(12), dp(10), dp(12), dp(10))
        addView(leading)
        addView(LinearLayout(this@MainActivity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(12), 0, dp(8), 0)
            addView(label(15f, ChirpColors.textPrimary, ChirpFonts.monoMedium, title))
            addView(label(12f, ChirpColors.textSecondary, ChirpFonts.monoLight, subtitle))
        }, LinearLayout.LayoutParams(0, WRAP, 1f))
        for (b in badges) addView(label(11f, ChirpColors.mint, ChirpFonts.monoMedium, b).apply { setPadding(dp(6), 0, dp(6), 0) })
        if (selected) addView(ImageView(this@MainActivity).apply { setImageResource(R.drawable.ic_check) })
        onEdit?.let { edit -> addView(button(t(Str.EDIT)) { edit() }) }
        setOnClickListener { onPick() }
        layoutParams = LinearLayout.LayoutParams(MATCH, WRAP).apply { topMargin = dp(8) }
    }

    internal fun icon(res: Int): View = ImageView(this).apply { setImageResource(res) }

    internal fun flagView(flag: String): View = label(20f, ChirpColors.textPrimary, ChirpFonts.monoRegular, flag)

    internal fun noServers(): View = label(14f, ChirpColors.textMuted, ChirpFonts.monoRegular, t(Str.NO_SERVERS))

    internal fun chooseLocation(id: String, dialog: Dialog) {
        store.selectedLocation = id
        if (ChirpVpnState.snapshot.phase.isActive) ChirpVpnService.startConnect(this, id)
        updateChip()
        dialog.dismiss()
    }

    /** The WARP JSON that the updater passes too. */
    private fun warpJson(): String = store.warpJson ?: store.bootstrapWarpJson.orEmpty()

    private fun refreshPings(content: LinearLayout, search: EditText, dialog: Dialog) {
        Thread {
            val warp = warpJson()
            val helsinki = store.helsinkiEndpoints.joinToString(",")
            for (s in store.loadServers()) {
                val ping = try {
                    JSONObject(ChirpNative.probeExit(warp, helsinki, s.directAddress, s.sni, s.serverFingerprint.orEmpty()))
                        .optInt("exit_rtt_ms", 0)
                } catch (_: Exception) {
                    0
                }
                store.updateServerPing(s.id, ping)
            }
            runOnUiThread { populateLocationList(content, search, this, dialog) }
        }.start()
    }

    private fun openEditor(existing: ExitServer?, content: LinearLayout, search: EditText, parent: Dialog) {
        val body = LinearLayout(this)
        val dialog = sheet(if (existing == null) Str.ADD_LOCATION else Str.EDIT_LOCATION, body)
        fun field(key: Str, value: String?): EditText = EditText(this).apply {
            hint = t(key)
            setText(value.orEmpty())
            setTextColor(ChirpColors.textPrimary)
            setHintTextColor(ChirpColors.textMuted)
            body.addView(this, LinearLayout.LayoutParams(MATCH, WRAP))
        }
        val name = field(Str.SERVER_NAME, existing?.name)
        val address = field(Str.SERVER_ADDRESS, existing?.directAddress)
        val psk = field(Str.SERVER_PSK, existing?.psk)
        val regPsk = field(Str.SERVER_REG_PSK, existing?.registrationPsk)
        val sni = field(Str.SERVER_SNI, existing?.sni)
        val fp = field(Str.SERVER_FP, existing?.serverFingerprint)
        body.addView(LinearLayout(this).apply {
            addView(button(t(Str.SAVE)) {
                val addr = address.text.toString().trim()
                val key = psk.text.toString().trim()
                if (addr.isNotEmpty() && key.isNotEmpty()) {
                    val base = existing ?: ExitServer(id = "custom-$addr", name = addr, directAddress = addr, psk = key)
                    store.mergeServers(listOf(base.copy(
                        name = name.text.toString().trim().ifEmpty { addr },
                        directAddress = addr,
                        psk = key,
                        registrationPsk = regPsk.text.toString().trim().ifEmpty { null },
                        sni = sni.text.toString().trim(),
                        serverFingerprint = fp.text.toString().trim().ifEmpty { null },
                    )))
                    populateLocationList(content, search, this@MainActivity, parent)
                    dialog.dismiss()
                }
            })
            addView(button(t(Str.CANCEL)) { dialog.dismiss() })
            if (existing != null) {
                addView(button(t(Str.DELETE)) {
                    store.saveServers(store.loadServers().filter { it.id != existing.id })
                    populateLocationList(content, search, this@MainActivity, parent)
                    dialog.dismiss()
                })
            }
        })
        dialog.show()
    }

    internal fun editServer(server: ExitServer, content: LinearLayout, search: EditText, dialog: Dialog) =
        openEditor(server, content, search, dialog)

    private fun openImport(content: LinearLayout, search: EditText, parent: Dialog) {
        val body = LinearLayout(this)
        val dialog = sheet(Str.IMPORT, body)
        val url = EditText(this).apply {
            hint = t(Str.CATALOG_URL)
            setTextColor(ChirpColors.textPrimary)
            setHintTextColor(ChirpColors.textMuted)
        }
        body.addView(url, LinearLayout.LayoutParams(MATCH, WRAP))
        body.addView(button(t(Str.FETCH_CATALOG), R.drawable.ic_import) {
            val link = url.text.toString().trim()
            Thread {
                val entries = try {
                    val text = ChirpNative.fetchCatalog(warpJson(), link).trim()
                    if (text.startsWith("[")) JSONArray(text) else JSONObject(text).let {
                        it.optJSONArray("locations") ?: it.optJSONObject("protocol")?.optJSONArray("locations")
                    }
                } catch (_: Exception) {
                    null
                }
                val servers = (0 until (entries?.length() ?: 0)).mapNotNull { i ->
                    entries?.optJSONObject(i)?.let { ExitServer.fromJson(it) }
                }
                store.mergeServers(servers)
                runOnUiThread {
                    populateLocationList(content, search, this, parent)
                    dialog.dismiss()
                }
            }.start()
        })
        dialog.show()
    }

    internal fun openSettings(): Dialog {
        val body = LinearLayout(this)
        val dialog = sheet(Str.SETTINGS, body)
        fillSettings(body, dialog)
        dialog.show()
        return dialog
    }

    private fun fillSettings(body: LinearLayout, dialog: Dialog) {
        fun section(key: Str) = body.addView(label(12f, ChirpColors.textMuted, ChirpFonts.monoMedium, t(key)).apply {
            setPadding(0, dp(16), 0, dp(6))
        })
        fun toggle(key: Str, desc: Str, value: Boolean, save: (Boolean) -> Unit) = body.addView(LinearLayout(this).apply {
            gravity = Gravity.CENTER_VERTICAL
            addView(LinearLayout(this@MainActivity).apply {
                orientation = LinearLayout.VERTICAL
                addView(label(15f, ChirpColors.textPrimary, ChirpFonts.monoMedium, t(key)))
                addView(label(12f, ChirpColors.textSecondary, ChirpFonts.monoLight, t(desc)))
            }, LinearLayout.LayoutParams(0, WRAP, 1f))
            addView(Switch(this@MainActivity).apply {
                contentDescription = t(key)
                isChecked = value
                setOnCheckedChangeListener { _, on -> save(on) }
            })
        })
        fun <T> choices(items: List<T>, current: T, text: (T) -> String, pick: (T) -> Unit) = body.addView(RadioGroup(this).apply {
            orientation = RadioGroup.HORIZONTAL
            for (item in items) {
                addView(RadioButton(this@MainActivity).apply {
                    this.text = text(item)
                    setTextColor(ChirpColors.textPrimary)
                    id = View.generateViewId()
                    isChecked = item == current
                    setOnClickListener { pick(item) }
                })
            }
        })

        section(Str.CONNECTION)
        toggle(Str.AUTO_CONNECT, Str.AUTO_CONNECT_DESC, store.autoConnect) { store.autoConnect = it }
        toggle(Str.ALWAYS_ON, Str.ALWAYS_ON_DESC, store.alwaysOn) { store.alwaysOn = it }
        toggle(Str.BYPASS, Str.BYPASS_DESC, store.bypassRussianSites) { store.bypassRussianSites = it }
        body.addView(label(15f, ChirpColors.textPrimary, ChirpFonts.monoMedium, t(Str.DNS)))
        choices(DNSProvider.entries, store.dns, { it.name }) { store.dns = it }
        body.addView(label(12f, ChirpColors.textSecondary, ChirpFonts.monoLight, t(Str.DNS_HINT)))

        section(Str.APP)
        body.addView(label(15f, ChirpColors.textPrimary, ChirpFonts.monoMedium, t(Str.LANGUAGE)))
        choices(AppLocale.entries, store.locale, { it.label }) {
            store.locale = it
            localize()
            dialog.dismiss()
            openSettings()
        }
        body.addView(button(t(Str.SHARE_CHIRP), R.drawable.ic_share) {
            val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, t(Str.SHARE_TEXT))
            startActivity(Intent.createChooser(send, t(Str.SHARE)))
        })

        section(Str.ABOUT)
        body.addView(label(14f, ChirpColors.textSecondary, ChirpFonts.monoRegular,
            "${t(Str.VERSION)} ${ChirpUpdater.currentVersionName(this)}"))
        val status = label(13f, ChirpColors.textSecondary, ChirpFonts.monoRegular)
        lateinit var update: TextView
        body.addView(button(t(Str.CHECK_FOR_UPDATES), R.drawable.ic_update) {
            status.text = t(Str.CHECKING_UPDATES)
            update.visibility = View.GONE
            Thread {
                val outcome = ChirpUpdater.checkForUpdates(this, store)
                runOnUiThread {
                    val m = outcome.manifest
                    status.text = when {
                        !outcome.reachable || m == null -> t(Str.UPDATE_FAILED)
                        outcome.protocolUpdated -> t(Str.PROTOCOL_UPDATED)
                        outcome.apkUpdateAvailable -> "${t(Str.UPDATE_AVAILABLE)} ${m.latestVersion}\n${m.releaseNotes(store.locale)}"
                        else -> t(Str.UP_TO_DATE)
                    }
                    if (outcome.apkUpdateAvailable && m != null) {
                        update.visibility = View.VISIBLE
                        update.setOnClickListener { installUpdate(m, status) }
                    }
                }
            }.start()
        })
        body.addView(status)
        update = button(t(Str.UPDATE_ACTION)) {}.apply { visibility = View.GONE }
        body.addView(update)
    }

    private fun installUpdate(m: UpdateManifest, status: TextView) {
        if (!packageManager.canRequestPackageInstalls()) {
            status.text = t(Str.ALLOW_INSTALL_HINT)
            startActivity(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:$packageName")))
            return
        }
        Thread {
            val result = ChirpUpdater.downloadAndVerifyApk(this, m.androidApkUrl, m.androidApkSha256) { pct ->
                runOnUiThread { status.text = "${t(Str.DOWNLOADING)} $pct%" }
            }
            runOnUiThread {
                if (result.isSuccess) {
                    status.text = t(Str.INSTALLING)
                    startActivity(ChirpUpdater.buildInstallIntent())
                } else {
                    status.text = t(Str.UPDATE_FAILED)
                }
            }
        }.start()
    }

    companion object {
        private const val REQUEST_VPN = 7
    }
}

/** Rebuilds the locations list for the search text; LocationSearchWatcher calls it on every keystroke. */
fun populateLocationList(content: LinearLayout, searchInput: EditText, activity: MainActivity, dialog: Dialog) {
    content.removeAllViews()
    val store = activity.store
    val query = searchInput.text.toString().trim()
    val servers = store.loadServers()
    val auto = store.selectedLocation == ChirpStore.AUTO_LOCATION
    val snap = ChirpVpnState.snapshot
    val autoSubtitle = activity.t(Str.AUTO_SUBTITLE) +
        if (auto) " · " + activity.t(Str.AUTO_PICK).format(store.resolveTargetServer().cleanName) else ""
    content.addView(activity.locationRow(activity.icon(R.drawable.ic_sparkles), activity.t(Str.AUTO), autoSubtitle,
        emptyList(), auto, null) { activity.chooseLocation(ChirpStore.AUTO_LOCATION, dialog) })
    val fastest = servers.filter { it.ping in 1..998 }.minByOrNull { it.ping }?.id
    val matches = servers.filter {
        query.isEmpty() || it.name.contains(query, ignoreCase = true) || it.directAddress.contains(query, ignoreCase = true)
    }
    for (s in matches) {
        val badges = buildList {
            if (s.id == fastest) add(activity.t(Str.FAST_BADGE))
            if (snap.phase == ChirpPhase.CONNECTED && snap.activeServerId == s.id) add(activity.t(Str.LIVE))
            if (s.ping !in 1..998) add(activity.t(Str.OFFLINE))
        }
        val ping = if (s.ping in 1..998) "${s.ping} ms" else "— ms"
        content.addView(activity.locationRow(activity.flagView(s.flag), s.cleanName, ping, badges,
            !auto && store.selectedLocation == s.id, { activity.editServer(s, content, searchInput, dialog) }) {
            activity.chooseLocation(s.id, dialog)
        })
    }
    if (matches.isEmpty()) content.addView(activity.noServers())
    activity.updateChip()
}
