/*
 * Checks a remote JSON manifest for app and protocol updates, writes protocol settings into
 * ChirpStore, and downloads and verifies a new APK. checkForUpdates fetches the manifest directly
 * from the primary and then the fallback URL, and only if both fail retries each one through
 * ChirpNative.fetchCatalog. The text must pass isValidManifestJson before parseManifest turns it
 * into an UpdateManifest. Protocol settings are applied only when the manifest's protocol version
 * is higher than the stored one. The APK path is separate: downloadAndVerifyApk hashes while
 * streaming to a temp file and moves it to the file buildInstallIntent opens, and all HTTP goes
 * through openWithRedirects.
 */
package dev.chirp.vpn

import android.content.Context
import android.content.Intent
import android.os.Build
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

object ChirpUpdater {
    const val PRIMARY_UPDATE_URL = "https://updates.example/chirp/update.json"
    const val FALLBACK_UPDATE_URL = "https://mirror.example/chirp/update.json"
    const val DEFAULT_DOWNLOAD_PAGE = "https://updates.example/download"
    /**
     * Manifest requests time out after 5 s, so a failing direct attempt soon gives way to the next
     * URL and the tunnel retry. The APK download allows 15 s to connect and 30 s between reads.
     */
    private const val CONNECT_TIMEOUT_MS = 5000
    private const val READ_TIMEOUT_MS = 5000
    private const val DOWNLOAD_CONNECT_TIMEOUT_MS = 15000
    private const val DOWNLOAD_READ_TIMEOUT_MS = 30000

    /**
     * Uses longVersionCode, narrowed to Int, on API 28 and later, and the deprecated versionCode
     * before that. Any lookup failure yields 1, so any manifest code above 1 counts as newer.
     */
    fun currentVersionCode(context: Context): Int {
        return try {
            val info = context.packageManager.getPackageInfo(context.packageName, 0)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                info.longVersionCode.toInt()
            } else {
                @Suppress("DEPRECATION")
                info.versionCode
            }
        } catch (_: Exception) {
            1
        }
    }

    fun currentVersionName(context: Context): String {
        return try {
            context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: "1.0.0"
        } catch (_: Exception) {
            "1.0.0"
        }
    }

    /**
     * Returns success=false when no valid manifest was fetched or parsing failed. Otherwise
     * protocol and app updates are judged independently. Example: stored protocol 3 and manifest
     * protocol 4 with protocol_update_required true gives protocolUpdated true.
     * latest_version_code 12 against an installed 11, with update_required true, gives
     * appUpdateAvailable.
     */
    fun checkForUpdates(context: Context, store: ChirpStore): UpdateCheckOutcome {
        val raw = fetchManifestJson(store) ?: return UpdateCheckOutcome(false)
        val manifest = parseManifest(raw) ?: return UpdateCheckOutcome(false)

        var protocolApplied = false
        if (manifest.protocolUpdateRequired &&
            manifest.protocolVersion > store.protocolVersion
        ) {
            applyProtocolHotUpdate(store, manifest)
            protocolApplied = true
        }

        val currentCode = currentVersionCode(context)
        // Both the flag and a higher code are needed; a higher code with update_required false is
        // not offered.
        val appUpdateAvailable =
            manifest.updateRequired && manifest.latestVersionCode > currentCode

        return UpdateCheckOutcome(
            reachable = true,
            manifest = manifest,
            protocolUpdated = protocolApplied,
            apkUpdateAvailable = appUpdateAvailable,
        )
    }

    /**
     * Each setting is overwritten only when the manifest carries a usable value, so absent fields
     * keep their stored values. The protocol version is saved last even if nothing else changed,
     * which stops the same version from being applied again.
     */
    private fun applyProtocolHotUpdate(store: ChirpStore, m: UpdateManifest) {
        if (m.protocolHelsinkiEndpoints.isNotEmpty()) {
            // Drop blank entries and endpoints in the 162.159.199.* range
            val cleaned = m.protocolHelsinkiEndpoints
                .map { it.trim() }
                .filter { it.isNotEmpty() && !it.startsWith("162.159.199.") }
                .distinct()
            // A list that is empty after cleaning leaves the stored endpoints untouched. The
            // preferred endpoint is kept if it survived cleaning and is otherwise reset to the
            // first entry; for example, preferred "a" with cleaned ["b","c"] becomes "b".
            if (cleaned.isNotEmpty()) {
                store.helsinkiEndpoints = cleaned
                val pref = store.preferredHelsinki
                if (pref == null || !cleaned.contains(pref)) {
                    store.preferredHelsinki = cleaned.first()
                }
            }
        }
        if (m.protocolCleanSnis.isNotEmpty()) {
            store.cleanSnis = m.protocolCleanSnis
        }
        // An MTU outside 1200..1500 is ignored, and that includes the 0 parseManifest uses when
        // tun_mtu is absent.
        if (m.protocolTunMtu in 1200..1500) {
            store.protocolTunMtu = m.protocolTunMtu
        }
        if (!m.protocolBootstrapWarpJson.isNullOrBlank()) {
            store.bootstrapWarpJson = m.protocolBootstrapWarpJson
        }
        if (m.protocolLocations.isNotEmpty()) {
            // Locations are handed to store.mergeServers rather than assigned.
            store.mergeServers(m.protocolLocations)
        }
        store.protocolVersion = m.protocolVersion
    }

    /**
     * All direct attempts run before any tunnel attempt, giving at most four tries. A body that
     * fails isValidManifestJson counts as a failure, so an error page served with status 200 moves
     * on to the next source. Returns null when all four fail.
     */
    private fun fetchManifestJson(store: ChirpStore): String? {
        for (url in listOf(PRIMARY_UPDATE_URL, FALLBACK_UPDATE_URL)) {
            fetchDirectText(url)?.takeIf { isValidManifestJson(it) }?.let { return it }
        }
        // Direct fetch failed; retry through the native tunnel using the stored WARP config
        val warpJson = store.warpJson ?: store.bootstrapWarpJson.orEmpty()
        for (url in listOf(PRIMARY_UPDATE_URL, FALLBACK_UPDATE_URL)) {
            try {
                // Exceptions from the native fetch are swallowed so the fallback URL is still
                // tried.
                val proxied = ChirpNative.fetchCatalog(warpJson, url)
                if (isValidManifestJson(proxied)) return proxied
            } catch (_: Exception) {
            }
        }
        return null
    }

    /**
     * Accepts only a JSON object that has update_required, latest_version_code or
     * protocol_update_required. An object with error and neither required flag is rejected first,
     * so {"error":"x","latest_version_code":5} fails while {"error":"x","update_required":true}
     * passes.
     */
    private fun isValidManifestJson(body: String): Boolean {
        val trimmed = body.trim()
        if (!trimmed.startsWith("{")) return false
        try {
            val obj = JSONObject(trimmed)
            if (obj.has("error") && !obj.has("update_required") && !obj.has("protocol_update_required")) {
                return false
            }
            return obj.has("update_required") || obj.has("latest_version_code") ||
                obj.has("protocol_update_required")
        } catch (_: Exception) {
            return false
        }
    }

    /**
     * Returns the body only for a 2xx final response; network and read errors give null, and the
     * finally block disconnects in every case.
     */
    private fun fetchDirectText(urlStr: String): String? {
        var conn: HttpURLConnection? = null
        return try {
            conn = openWithRedirects(urlStr, CONNECT_TIMEOUT_MS, READ_TIMEOUT_MS)
            if (conn.responseCode !in 200..299) return null
            conn.inputStream.bufferedReader().use { it.readText() }
        } catch (_: Exception) {
            null
        } finally {
            conn?.disconnect()
        }
    }

    /**
     * Every field has a default, so a sparse manifest still parses. Missing flags mean false,
     * version codes default to 1, and blank download page URLs fall back to defaults. The APK url
     * and sha256 come from downloads.android_apk and become empty strings when absent, which
     * downloadAndVerifyApk rejects. Returns null when raw is not a JSON object or any step throws.
     */
    fun parseManifest(raw: String): UpdateManifest? {
        return try {
            val root = JSONObject(raw)
            val android = root.optJSONObject("downloads")?.optJSONObject("android_apk")
            val protocol = root.optJSONObject("protocol")

            UpdateManifest(
                updateRequired = root.optBoolean("update_required", false),
                latestVersion = root.optString("latest_version", "1.0.0").trim(),
                latestVersionCode = root.optInt("latest_version_code", 1),
                downloadPageUrl = root.optString("download_page_url", DEFAULT_DOWNLOAD_PAGE)
                    .ifBlank { DEFAULT_DOWNLOAD_PAGE },
                fallbackDownloadPageUrl = root.optString(
                    "fallback_download_page_url",
                    "https://mirror.example/chirp/",
                ).ifBlank { "https://mirror.example/chirp/" },
                releaseNotesEn = root.optString("release_notes_en", "").trim(),
                releaseNotesRu = root.optString("release_notes_ru", "").trim(),
                androidApkUrl = android?.optString("url", "")?.trim().orEmpty(),
                androidApkSha256 = android?.optString("sha256", "")?.trim().orEmpty(),
                protocolUpdateRequired = root.optBoolean("protocol_update_required", false),
                protocolVersion = root.optInt("protocol_version", 1),
                protocolHelsinkiEndpoints = jsonArrayToStrings(protocol?.optJSONArray("helsinki_endpoints")),
                protocolCleanSnis = jsonArrayToStrings(protocol?.optJSONArray("clean_snis")),
                protocolTunMtu = protocol?.optInt("tun_mtu", 0) ?: 0,
                protocolLocations = parseLocations(protocol?.optJSONArray("locations")),
                protocolBootstrapWarpJson = extractBootstrapWarpJson(protocol),
            )
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Entries are trimmed, and empty ones or the literal "null" are dropped; for example, [" a ",
     * "", null] gives ["a"].
     */
    private fun jsonArrayToStrings(arr: JSONArray?): List<String> {
        if (arr == null) return emptyList()
        return buildList(arr.length()) {
            for (i in 0 until arr.length()) {
                arr.optString(i, "").trim().takeIf { it.isNotEmpty() && it != "null" }?.let(::add)
            }
        }
    }

    /**
     * Skips non-object entries and ones marked available false, where a missing flag counts as
     * available. Also drops entries for which ExitServer.fromJson returns null.
     */
    private fun parseLocations(arr: JSONArray?): List<ExitServer> {
        if (arr == null) return emptyList()
        val out = mutableListOf<ExitServer>()
        for (i in 0 until arr.length()) {
            val obj = arr.optJSONObject(i) ?: continue
            if (!obj.optBoolean("available", true)) continue
            val server = ExitServer.fromJson(obj) ?: continue
            out.add(server)
        }
        return out
    }

    /**
     * Accepts bootstrap_warp either as a nested object, re-serialized to text, or as a string.
     * Either form must carry a private_key. The string form is only checked to start with { and
     * contain the text private_key; it is not parsed. Anything else gives null, which leaves the
     * stored bootstrap config unchanged.
     */
    private fun extractBootstrapWarpJson(proto: JSONObject?): String? {
        if (proto == null || proto.isNull("bootstrap_warp")) return null
        val v = proto.opt("bootstrap_warp") ?: return null
        if (v is JSONObject) {
            if (!v.optString("private_key").isNullOrBlank()) return v.toString()
        } else if (v is String) {
            val s = v.trim()
            if (s.startsWith("{") && s.contains("private_key")) return s
        }
        return null
    }

    /**
     * The URL and checksum are both required before any I/O, so a file with an unchecked hash
     * never reaches the final location. Bytes are written to a .part file while SHA-256 is
     * computed over the same bytes, and only a matching hash moves them to the final file.
     */
    fun downloadAndVerifyApk(
        context: Context,
        apkUrl: String,
        expectedSha256: String,
        onProgress: (Int) -> Unit,
    ): Result<File> {
        if (apkUrl.isBlank()) return Result.failure(IllegalArgumentException("Missing APK URL"))
        if (expectedSha256.isBlank()) {
            return Result.failure(SecurityException("Missing APK SHA-256 checksum"))
        }

        val updatesDir = ChirpUpdateFileProvider.updatesDir(context)
        if (!updatesDir.exists() && !updatesDir.mkdirs()) {
            return Result.failure(IllegalStateException("Cannot create updates directory"))
        }

        val finalFile = ChirpUpdateFileProvider.updateApkFile(context)
        val tempFile = File(updatesDir, "Chirp-update.apk.part")
        // A leftover partial file is removed so the new download starts empty.
        if (tempFile.exists()) tempFile.delete()

        var conn: HttpURLConnection? = null
        return try {
            onProgress(0)
            conn = openWithRedirects(
                urlStr = apkUrl,
                connectTimeoutMs = DOWNLOAD_CONNECT_TIMEOUT_MS,
                readTimeoutMs = DOWNLOAD_READ_TIMEOUT_MS,
            )
            val code = conn.responseCode
            if (code !in 200..299) {
                return Result.failure(IllegalStateException("HTTP $code"))
            }

            // This is -1 when the server sends no length. In that case no intermediate progress is
            // reported, only 0 at the start and 100 at the end.
            val totalBytes = conn.contentLengthLong
            val digest = MessageDigest.getInstance("SHA-256")
            var bytesRead = 0L
            var lastProgress = 0

            conn.inputStream.buffered().use { input ->
                FileOutputStream(tempFile).use { output ->
                    val buffer = ByteArray(16 * 1024)
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        output.write(buffer, 0, read)
                        digest.update(buffer, 0, read)
                        bytesRead += read
                        if (totalBytes > 0) {
                            // Example: 5,000,000 of 20,000,000 bytes gives 25. coerceIn caps the
                            // value at 100 if more bytes arrive than were announced.
                            val pct = ((bytesRead * 100L) / totalBytes).toInt().coerceIn(0, 100)
                            // Report only when the percentage changes
                            if (pct != lastProgress) {
                                lastProgress = pct
                                onProgress(pct)
                            }
                        }
                    }
                    output.flush()
                }
            }

            if (bytesRead <= 0L) {
                tempFile.delete()
                return Result.failure(IllegalStateException("Empty APK file"))
            }

            // Trimming and lowercasing let an uppercase hex value from the manifest still match
            // the lowercase %02x output.
            val expected = expectedSha256.trim().lowercase(Locale.US)
            // Each byte becomes two lowercase hex digits, giving a 64-character string for
            // SHA-256.
            val actual = digest.digest().joinToString("") { "%02x".format(it) }
            if (actual != expected) {
                tempFile.delete()
                return Result.failure(SecurityException("SHA-256 checksum mismatch"))
            }

            if (finalFile.exists()) finalFile.delete()
            // renameTo can fail, for example across file systems; the bytes are then copied over
            // and the temp file removed.
            if (!tempFile.renameTo(finalFile)) {
                tempFile.copyTo(finalFile, overwrite = true)
                tempFile.delete()
            }
            // Guarantees a final 100 even when the content length was unknown.
            onProgress(100)
            Result.success(finalFile)
        } catch (e: Exception) {
            tempFile.delete()
            Result.failure(e)
        } finally {
            conn?.disconnect()
        }
    }

    /**
     * Points at the ChirpUpdateFileProvider URI for the file downloadAndVerifyApk writes, so it
     * needs a successful download first. The read-grant flag lets the installer open the content
     * URI. NEW_TASK allows starting it from a non-activity context.
     */
    fun buildInstallIntent(): Intent {
        return Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(
                ChirpUpdateFileProvider.updateApkUri(),
                "application/vnd.android.package-archive",
            )
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
    }

    /**
     * Follows redirects by hand with automatic following turned off. Each Location is resolved
     * against the current URL, so relative locations work. Returns the first non-redirect
     * connection still open, and the caller must read and disconnect it. With MAX_REDIRECTS at 5
     * it makes at most 6 requests and throws if the sixth is also a redirect.
     */
    private fun openWithRedirects(
        urlStr: String,
        connectTimeoutMs: Int,
        readTimeoutMs: Int,
    ): HttpURLConnection {
        var currentUrl = urlStr
        repeat(MAX_REDIRECTS + 1) {
            val conn = (URL(currentUrl).openConnection() as HttpURLConnection).apply {
                instanceFollowRedirects = false
                connectTimeout = connectTimeoutMs
                readTimeout = readTimeoutMs
                requestMethod = "GET"
                setRequestProperty("User-Agent", "Chirp-Android/1.0")
                setRequestProperty("Accept", "*/*")
            }
            val code = conn.responseCode
            if (code !in setOf(301, 302, 303, 307, 308)) return conn
            val location = conn.getHeaderField("Location")
            // Each redirecting connection is closed before the next hop, so only the returned one
            // stays open.
            conn.disconnect()
            if (location.isNullOrBlank()) {
                throw IllegalStateException("Redirect without Location")
            }
            currentUrl = URL(URL(currentUrl), location).toString()
        }
        throw IllegalStateException("Too many redirects")
    }

    /**
     * As a const it is inlined at compile time, so declaring it after its use is fine.
     */
    private const val MAX_REDIRECTS = 5
}
