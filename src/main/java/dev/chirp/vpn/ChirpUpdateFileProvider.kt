/*
 * Serves the downloaded update APK to the package installer through a content URI. The file lives
 * in the app's cache under updates/, and it is opened read-only.
 */
package dev.chirp.vpn

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import java.io.File
import java.io.FileNotFoundException

/**
 * Exposes a single file: openFile serves only the path from updateApkFile, and the other
 * operations report nothing.
 */
class ChirpUpdateFileProvider : ContentProvider() {
    override fun onCreate(): Boolean = true

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        // Before the provider is attached, context is null; that case, like any URI other than
        // updateApkUri, ends in FileNotFoundException, which the caller sees as a missing file.
        val ctx = context ?: throw FileNotFoundException(uri.toString())
        // Uri equality compares the whole string, so a different authority, file name, query or
        // fragment is refused.
        if (uri != updateApkUri()) throw FileNotFoundException(uri.toString())
        return ParcelFileDescriptor.open(updateApkFile(ctx), ParcelFileDescriptor.MODE_READ_ONLY)
    }

    /**
     * Every URI gets the APK MIME type, which is the type the package installer expects.
     */
    override fun getType(uri: Uri): String = "application/vnd.android.package-archive"

    /**
     * No rows are offered: query returns null, and the write calls change nothing.
     */
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor? = null

    override fun insert(uri: Uri, values: ContentValues?): Uri? = null

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int = 0

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?): Int = 0

    companion object {
        private const val AUTHORITY = "dev.chirp.vpn.updates"
        private const val APK_NAME = "Chirp-update.apk"

        /**
         * Whatever writes the update must use updateApkFile, because openFile reads exactly that
         * path under the cache directory.
         */
        fun updatesDir(context: Context): File = File(context.cacheDir, "updates")

        fun updateApkFile(context: Context): File = File(updatesDir(context), APK_NAME)

        fun updateApkUri(): Uri = Uri.parse("content://$AUTHORITY/$APK_NAME")
    }
}
