/*
 * Checks the settings sheet of MainActivity. The always-on switch and the language choice are
 * saved in ChirpStore and redrawn, and sharing goes through a chooser. The update check reads a
 * JSON manifest, then downloads and installs the APK only when its SHA-256 matches. A URL stream
 * handler factory sends https requests for hosts ending in ".example" to a local TestHttp, so the
 * manifest and APK URLs keep their https form.
 */
package dev.chirp.vpn

import android.content.Intent
import android.provider.Settings
import android.widget.Switch
import java.io.IOException
import java.net.URL
import java.net.URLStreamHandler
import java.security.MessageDigest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class SettingsSheetTest {
    private val app = RuntimeEnvironment.getApplication()
    private val store = ChirpStore(app)

    @Before
    fun reset() {
        ChirpVpnState.update { VpnSnapshot() }
    }

    companion object {
        /** Serves the update URLs, which stay as given, from this machine: https *.example goes to a local server. */
        val updates: TestHttp by lazy {
            TestHttp().also { http ->
                URL.setURLStreamHandlerFactory { protocol ->
                    if (protocol != "https") null else object : URLStreamHandler() {
                        override fun openConnection(u: URL) =
                            if (u.host.endsWith(".example")) URL(http.url(u.file)).openConnection() else throw IOException("offline")
                    }
                }
            }
        }
    }

    /**
     * Writes a manifest whose latest_version_code is code and latest_version is "code.0.0", with
     * English notes "Faster" and the APK URL and sha256 under downloads.android_apk.
     */
    private fun manifest(code: Int, sha: String = "") {
        updates.files["/chirp/update.json"] = """{"update_required":true,"latest_version":"$code.0.0","latest_version_code":$code,
            "release_notes_en":"Faster","downloads":{"android_apk":{"url":"https://updates.example/chirp/app.apk","sha256":"$sha"}}}"""
            .toByteArray()
    }

    private fun check(activity: MainActivity, result: Str): android.app.Dialog {
        val dialog = activity.openSettings()
        dialog.tap(activity.t(Str.CHECK_FOR_UPDATES))
        // The text is matched by prefix because a result line can carry more after the localized
        // string, as the "2.0.0\nFaster" line shows.
        waitFor(what = "$result") { dialog.texts().any { it.startsWith(activity.t(result)) } }
        return dialog
    }

    @Test
    fun switchAndLanguageAreSavedAndRedrawn() {
        val activity = Robolectric.setupActivity(MainActivity::class.java)
        val dialog = activity.openSettings()
        // Finds the always-on switch by its content description; after one click, alwaysOn is
        // saved as false.
        dialog.window!!.decorView.allViews().first { it is Switch && it.contentDescription == activity.t(Str.ALWAYS_ON) }.performClick()
        assertFalse(store.alwaysOn)
        dialog.tap(AppLocale.RU.label)
        assertEquals(AppLocale.RU, store.locale)
        // Choosing Russian saves the locale and redraws both the latest dialog and the main
        // screen, so all three checks use Russian strings.
        assertTrue(L10n.get(Str.SETTINGS, AppLocale.RU) in ShadowDialog.getLatestDialog().texts())
        assertTrue(L10n.get(Str.SETTINGS, AppLocale.RU) in activity.window.decorView.texts())
        assertTrue(L10n.get(Str.READY, AppLocale.RU) in activity.window.decorView.texts())
    }

    @Test
    fun shareSendsTheTextThroughAChooser() {
        val activity = Robolectric.setupActivity(MainActivity::class.java)
        activity.openSettings().tap(activity.t(Str.SHARE_CHIRP))
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertEquals(activity.t(Str.SHARE), chooser.getCharSequenceExtra(Intent.EXTRA_TITLE))
        // The chooser wraps the send intent, which carries SHARE_TEXT.
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(activity.t(Str.SHARE_TEXT), send.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun checkFindsNoUpdateThenOneAndFailsWithoutAManifest() {
        val activity = Robolectric.setupActivity(MainActivity::class.java)
        // Version code 1 reports up to date and 2 reports an update with its version and notes;
        // with no files, the manifest fetch fails and UPDATE_FAILED is shown.
        manifest(1)
        check(activity, Str.UP_TO_DATE)
        manifest(2)
        val dialog = check(activity, Str.UPDATE_AVAILABLE)
        assertTrue("${activity.t(Str.UPDATE_AVAILABLE)} 2.0.0\nFaster" in dialog.texts())
        assertTrue(activity.t(Str.UPDATE_ACTION) in dialog.texts())
        updates.files.clear()
        check(activity, Str.UPDATE_FAILED)
    }

    @Test
    fun downloadInstallsOnlyAnApkWhoseShaMatches() {
        val activity = Robolectric.setupActivity(MainActivity::class.java)
        // 40000 bytes whose SHA-256, as lowercase hex, goes into the manifest.
        val apk = ByteArray(40000) { it.toByte() }
        updates.files["/chirp/app.apk"] = apk
        manifest(2, MessageDigest.getInstance("SHA-256").digest(apk).joinToString("") { "%02x".format(it) })

        var dialog = check(activity, Str.UPDATE_AVAILABLE)
        dialog.tap(activity.t(Str.UPDATE_ACTION))
        // Without permission to install packages, the update action shows ALLOW_INSTALL_HINT and
        // opens the unknown-app-sources settings instead of downloading.
        assertTrue(activity.t(Str.ALLOW_INSTALL_HINT) in dialog.texts())
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(activity).nextStartedActivity.action)

        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        // With permission granted, the APK is downloaded and checked, and the install intent
        // points at ChirpUpdateFileProvider.updateApkUri; reading that URI through the resolver
        // returns the same bytes.
        dialog.tap(activity.t(Str.UPDATE_ACTION))
        waitFor(what = "installing") { activity.t(Str.INSTALLING) in dialog.texts() }
        val install = shadowOf(activity).nextStartedActivity
        assertEquals(ChirpUpdateFileProvider.updateApkUri(), install.data)
        assertTrue(apk.contentEquals(app.contentResolver.openInputStream(install.data!!)!!.use { it.readBytes() }))

        // A sha256 that differs from the APK's makes the download end in UPDATE_FAILED, and no
        // install activity starts.
        manifest(2, "0".repeat(64))
        dialog = check(activity, Str.UPDATE_AVAILABLE)
        dialog.tap(activity.t(Str.UPDATE_ACTION))
        waitFor(what = "failure") { activity.t(Str.UPDATE_FAILED) in dialog.texts() }
        assertEquals(null, shadowOf(activity).nextStartedActivity)
    }
}
