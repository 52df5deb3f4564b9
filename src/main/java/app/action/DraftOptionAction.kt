/*
 * Implements a no-argument function, so an instance can be handed to anything expecting a () ->
 * Unit callback. Invoking it delivers the draft's text and always finishes the hosting activity,
 * whichever mode is set.
 */
package app.action

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.widget.Toast
import app.api.DraftOption
import com.garvodor.keyboard.ProcessTextActivity

// Apply the chosen draft: mode 0 puts it on the clipboard so the user can paste it into
// the chat field and press Send themselves; any other mode writes it back into the text field.
class DraftOptionAction(
    private val activity: ProcessTextActivity,
    private val draft: DraftOption,
    private val mode: Int
) : () -> Unit {
    override fun invoke() {
        when (mode) {
            0 -> {
                val cm = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                cm.setPrimaryClip(ClipData.newPlainText("Z draft", draft.text))
                Toast.makeText(activity, "Copied. Paste it in the chat and press Send.", Toast.LENGTH_SHORT).show()
                activity.finish()
            }
            else -> {
                // Returning EXTRA_PROCESS_TEXT with RESULT_OK is how the ACTION_PROCESS_TEXT
                // contract lets the calling app replace the selected text; a caller that asked for
                // read-only text will not apply it.
                activity.setResult(Activity.RESULT_OK, Intent().putExtra(Intent.EXTRA_PROCESS_TEXT, draft.text))
                activity.finish()
            }
        }
    }
}
