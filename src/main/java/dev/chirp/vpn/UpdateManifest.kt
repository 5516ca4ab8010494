/*
 * Carries an update check's result: release data with English and Russian notes and an APK
 * SHA-256, plus protocol settings such as endpoints, SNIs, MTU and locations.
 */
package dev.chirp.vpn

data class UpdateManifest(
    val updateRequired: Boolean,
    val latestVersion: String,
    val latestVersionCode: Int,
    val downloadPageUrl: String,
    val fallbackDownloadPageUrl: String,
    val releaseNotesEn: String,
    val releaseNotesRu: String,
    val androidApkUrl: String,
    val androidApkSha256: String,
    val protocolUpdateRequired: Boolean,
    val protocolVersion: Int,
    val protocolHelsinkiEndpoints: List<String>,
    val protocolCleanSnis: List<String>,
    val protocolTunMtu: Int,
    val protocolLocations: List<ExitServer>,
    val protocolBootstrapWarpJson: String?,
) {
    fun releaseNotes(locale: AppLocale): String {
        val selected = if (locale == AppLocale.RU) releaseNotesRu else releaseNotesEn
        val fallback = if (locale == AppLocale.RU) releaseNotesEn else releaseNotesRu
        // Blank notes fall back to the other language: RU with empty Russian notes returns the
        // English text.
        return selected.ifBlank { fallback }
    }
}
