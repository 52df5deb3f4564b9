/*
 * Either saves the text as the "reply_style" preference and rebuilds the panel (kind 0), or, for
 * any other kind, copies it to the clipboard and shows a toast.
 */
package app.draft

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.widget.Toast
import com.garvodor.keyboard.ime.ZKeyboardService

class DraftAction(
    val owner: DraftPanel,
    val text: String,
    val kind: Int
) : () -> Unit {
    override fun invoke() {
        if (kind == 0) {
            owner.prefs.prefs.edit().putString("reply_style", text).apply()
            owner.rebuildContent()
        } else {
            // This cast throws ClassCastException if host is not a ZKeyboardService.
            val svc = owner.host as ZKeyboardService
            val cm = svc.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            cm.setPrimaryClip(ClipData.newPlainText("Z draft", text))
            Toast.makeText(svc, "Copied", Toast.LENGTH_SHORT).show()
        }
    }
}
