/*
 * Persists settings and cached connection data in private SharedPreferences, with every setter
 * written asynchronously through apply. The server list is kept as a JSON array. loadServers
 * always injects ExitServer.defaultPoland, and mergeServers, updateServerPing and
 * resolveTargetServer all work on its result. The Helsinki and SNI lists are stored as
 * comma-joined strings and cleaned on both read and write. The device id and per-address PSKs are
 * created or cached lazily.
 */
package dev.chirp.vpn

import android.content.Context
import android.content.SharedPreferences
import java.io.IOException
import java.security.SecureRandom
import org.json.JSONArray

/** Настройки + кэш WARP-конфига, Helsinki endpoint-ов и серверов. */
class ChirpStore(context: Context) {
    /**
     * Using the application context means every instance, whatever context created it, reads and
     * writes the same "chirp_prefs" file.
     */
    private val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences("chirp_prefs", Context.MODE_PRIVATE)

    // --- Настройки -----------------------------------------------------------
    var alwaysOn: Boolean
        get() = prefs.getBoolean("always_on", true)
        set(value) = prefs.edit().putBoolean("always_on", value).apply()

    /** Обход туннеля для российских сайтов. */
    var bypassRussianSites: Boolean
        get() = prefs.getBoolean("bypass_ru", true)
        set(value) = prefs.edit().putBoolean("bypass_ru", value).apply()

    var autoConnect: Boolean
        get() = prefs.getBoolean("auto_connect", false)
        set(value) = prefs.edit().putBoolean("auto_connect", value).apply()

    /**
     * When nothing is stored, GOOGLE's id is handed to DNSProvider.fromId.
     */
    var dns: DNSProvider
        get() = DNSProvider.fromId(prefs.getString("dns_id", DNSProvider.GOOGLE.id))
        set(value) = prefs.edit().putString("dns_id", value.id).apply()

    /**
     * A missing value reaches AppLocale.fromCode as null, so the locale follows the device
     * language until one is saved.
     */
    var locale: AppLocale
        get() = AppLocale.fromCode(prefs.getString("locale", null))
        set(value) = prefs.edit().putString("locale", value.code).apply()

    /** "auto" или id выбранного сервера. */
    var selectedLocation: String
        get() = prefs.getString("selected_location", AUTO_LOCATION) ?: AUTO_LOCATION
        set(value) = prefs.edit().putString("selected_location", value).apply()

    // --- Кэш регистрации и выбранного Helsinki -------------------------------
    var warpJson: String?
        get() = prefs.getString("warp_json", null)?.takeIf { it.isNotBlank() }
        set(value) = prefs.edit().putString("warp_json", value).apply()

    /** Выбранный Helsinki-endpoint; переживает переподключения. */
    var preferredHelsinki: String?
        get() = prefs.getString("preferred_helsinki", null)?.takeIf { it.isNotBlank() }
        set(value) = prefs.edit().putString("preferred_helsinki", value).apply()

    /** Helsinki endpoint-ы; адреса 162.159.199.* отбрасываются, пустой список заменяется запасным. */
    var helsinkiEndpoints: List<String>
        get() {
            // With no saved value, FALLBACK_HELSINKI is returned. A saved empty string splits into
            // one blank entry, filters to an empty list, and also ends up on the fallback through
            // ifEmpty.
            val raw = prefs.getString("helsinki_endpoints", null) ?: return FALLBACK_HELSINKI
            val parsed = raw.split(",")
                .map { it.trim() }
                .filter { it.isNotEmpty() && !it.startsWith("162.159.199.") }
            return parsed.ifEmpty { FALLBACK_HELSINKI }
        }
        set(value) {
            // The setter filters the same address prefix as the getter and also drops duplicates.
            // Saving an empty list stores "", which the getter turns back into the fallback.
            val cleaned = value
                .map { it.trim() }
                .filter { it.isNotEmpty() && !it.startsWith("162.159.199.") }
                .distinct()
            prefs.edit().putString("helsinki_endpoints", cleaned.joinToString(",")).apply()
        }

    /** Версия протокола. */
    var protocolVersion: Int
        get() = prefs.getInt("protocol_version", 1)
        set(value) = prefs.edit().putInt("protocol_version", value).apply()

    /** Список чистых SNI без пустых и повторов. */
    var cleanSnis: List<String>
        get() {
            val raw = prefs.getString("clean_snis", null) ?: return emptyList()
            return raw.split(",").map { it.trim() }.filter { it.isNotEmpty() }.distinct()
        }
        set(value) {
            // An entry containing a comma comes back split into several entries, because the list
            // is stored comma-joined.
            val cleaned = value.map { it.trim() }.filter { it.isNotEmpty() }.distinct()
            prefs.edit().putString("clean_snis", cleaned.joinToString(",")).apply()
        }

    /** Последний WARP-конфиг из bootstrap — запасной источник. */
    var bootstrapWarpJson: String?
        get() = prefs.getString("bootstrap_warp_json", null)?.takeIf { it.isNotBlank() }
        set(value) = prefs.edit().putString("bootstrap_warp_json", value).apply()

    /** MTU TUN-интерфейса. 0 = ещё не получено. */
    var protocolTunMtu: Int
        get() = prefs.getInt("protocol_tun_mtu", 0)
        set(value) = prefs.edit().putInt("protocol_tun_mtu", value).apply()

    // --- Серверы -------------------------------------------------------------
    fun loadServers(): List<ExitServer> {
        val out = mutableListOf<ExitServer>()
        // A missing or blank cache skips parsing, and entries for which ExitServer.fromJson
        // returns null are dropped.
        prefs.getString("servers_json", null)?.takeIf { it.isNotBlank() }?.let { raw ->
            try {
                val arr = JSONArray(raw)
                for (i in 0 until arr.length()) {
                    ExitServer.fromJson(arr.getJSONObject(i))?.let { out.add(it) }
                }
            } catch (_: Exception) {
                // битый кэш — начинаем с дефолтного сервера
            }
        }
        // Дефолтный сервер всегда присутствует и стоит первым, если его не было.
        val hasDefaultServer = out.any { it.id == ExitServer.defaultPoland.id || it.directAddress == ExitServer.defaultPoland.directAddress }
        // This keeps the result non-empty, which resolveTargetServer relies on when it calls
        // all.first().
        if (!hasDefaultServer) out.add(0, ExitServer.defaultPoland)
        return out
    }

    fun saveServers(servers: List<ExitServer>) {
        val arr = JSONArray()
        // Each call replaces the whole stored list.
        servers.forEach { arr.put(it.toJson()) }
        prefs.edit().putString("servers_json", arr.toString()).apply()
    }

    /** Сливает входящий список с локальными (не затирая ping/default). Возвращает true если что-то изменилось. */
    fun mergeServers(incoming: List<ExitServer>): Boolean {
        // An empty input returns false without reading or writing storage.
        if (incoming.isEmpty()) return false
        val local = loadServers().toMutableList()
        var changed = false
        for (inc in incoming) {
            // A match is tried by id first, then by directAddress, so a server whose id changed
            // still updates in place instead of duplicating.
            val idx = local.indexOfFirst { it.id == inc.id }.takeIf { it >= 0 }
                ?: local.indexOfFirst { it.directAddress == inc.directAddress }.takeIf { it >= 0 }
            if (idx != null) {
                val existing = local[idx]
                // Incoming fields win except ping and isDefault. For example, an existing ping of
                // 40 and an incoming ping of 0 merge to 40, and isDefault stays true once either
                // side sets it.
                val merged = inc.copy(
                    ping = if (inc.ping > 0) inc.ping else existing.ping,
                    isDefault = existing.isDefault || inc.isDefault,
                )
                // Only a real difference marks the list changed, so identical data causes no
                // write.
                if (merged != existing) {
                    local[idx] = merged
                    changed = true
                }
            } else {
                local.add(inc)
                changed = true
            }
        }
        // Any defaultPoland inserted by loadServers is saved along with the rest when something
        // changed.
        if (changed) saveServers(local)
        return changed
    }

    /** Сохраняет ping сервера; значения вне 1..998 игнорируются. */
    fun updateServerPing(serverId: String, pingMs: Int) {
        // Zero, negatives and values of 999 or more are ignored; this is the same range
        // resolveTargetServer treats as a valid ping.
        if (pingMs !in 1..998) return
        val all = loadServers().toMutableList()
        val idx = all.indexOfFirst { it.id == serverId }
        if (idx < 0) return
        if (all[idx].ping == pingMs) return
        all[idx] = all[idx].copy(ping = pingMs)
        saveServers(all)
    }

    /** Целевой сервер: конкретный выбранный или — в Auto — с минимальным ping. */
    fun resolveTargetServer(): ExitServer {
        val all = loadServers()
        // A selected id that is no longer in the list falls through to Auto selection.
        if (selectedLocation != AUTO_LOCATION) {
            all.firstOrNull { it.id == selectedLocation }?.let { return it }
        }
        val pinged = all.filter { it.ping in 1..998 }
        // For example, pings of 120, 45 and 0 choose the 45 ms server. If nothing has a valid
        // ping, the first server is used.
        return pinged.minByOrNull { it.ping } ?: all.first()
    }

    // --- ID устройства: генерируется один раз и сохраняется ------------------
    @Throws(IOException::class)
    fun deviceId(): String {
        prefs.getString("device_id", null)?.takeIf { it.isNotBlank() }?.let { return it }
        // Twelve random bytes become 24 lowercase hex digits appended to the prefix.
        val bytes = ByteArray(12).also { SecureRandom().nextBytes(it) }
        val id = "chirp-android-" + bytes.joinToString("") { "%02x".format(it) }
        prefs.edit().putString("device_id", id).apply()
        return id
    }

    // --- PSK от exit-регистрации: кэш per-endpoint ---------------------------
    fun registeredPsk(directAddress: String): String =
        prefs.getString("reg_psk_$directAddress", "") ?: ""

    fun saveRegisteredPsk(directAddress: String, pskHex: String) {
        val trimmed = pskHex.trim()
        // Other lengths are silently ignored, leaving any previously cached PSK for that address
        // in place.
        if (trimmed.length == 64) {
            prefs.edit().putString("reg_psk_$directAddress", trimmed).apply()
        }
    }

    companion object {
        /**
         * This is the default for selectedLocation and the value that makes resolveTargetServer
         * choose by ping.
         */
        const val AUTO_LOCATION = "auto"
        /**
         * Used when no Helsinki list is stored or the stored list filters down to nothing.
         */
        val FALLBACK_HELSINKI = listOf(
            "162.159.198.3",
            "162.159.198.10",
            "162.159.198.50",
            "162.159.198.100",
            "162.159.198.4",
            "162.159.198.2",
        )
    }
}
