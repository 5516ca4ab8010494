/*
 * Rebuilds the locations list on every edit of the search field and keeps the clear button visible
 * only while the field holds text.
 */
package dev.chirp.vpn

import android.app.Dialog
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout

/** Search field watcher for the locations sheet: toggles the clear button and refilters the list. */
class LocationSearchWatcher(
    private val clearBtn: ImageView,
    private val content: LinearLayout,
    private val searchInput: EditText,
    private val activity: MainActivity,
    private val dialog: Dialog,
) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
    override fun afterTextChanged(s: Editable?) {}
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        // Null or empty text hides the clear button with GONE, so it also takes no layout space.
        clearBtn.visibility = if (s.isNullOrEmpty()) View.GONE else View.VISIBLE
        // This runs on every keystroke.
        populateLocationList(content, searchInput, activity, dialog)
    }
}
