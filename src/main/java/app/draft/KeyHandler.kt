/*
 * Builds keyboard rows and runs key actions from one class, with kind choosing the behavior. Row
 * builders (kinds 3, 4 and any other) add a left function key, seven character keys and delete.
 * Each function key's action is a new KeyHandler of another kind, so rows and actions link through
 * kind values. Page and shift actions change shared KeyboardView state and then call rebuildRows
 * so the keys are redrawn; shift also keeps a timestamp between taps.
 */
package app.draft

import android.content.Context
import android.text.InputType
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnection
import android.view.inputmethod.InputMethodManager

/** Key action or key-row builder; [kind] selects which one this instance is. */
class KeyHandler(
    val state: KeyboardView,
    val kind: Int
) : () -> Unit, (KeyRow) -> Unit {

    /**
     * Kind 3 is the letter row, kind 4 a symbol row, and any other kind a second symbol row.
     */
    override fun invoke(c: KeyRow) {
        when (kind) {
            3 -> {
                val sh = state.shift
                val lbl = if (sh == ShiftState.CAPS) "⇪" else "⇧"
                // The shift key shows as active unless shift is OFF, and its action is kind 6,
                // which cycles the shift state.
                c.addKey(KeyboardView.createFunctionKey(state, lbl, 1.5f, sh != ShiftState.OFF, KeyHandler(state, 6), 8))
                "zxcvbnm".forEach { c.addKey(state.createLetterKey(it.toString())) }
                c.addKey(state.createDeleteKey())
            }
            4 -> {
                // Its action is kind 8, which has no case of its own in invoke and so falls
                // through to the SYMBOLS2 branch.
                c.addKey(
                    KeyboardView.createFunctionKey(state, "=\\<", 1.5f, false, KeyHandler(state, 8), 12)
                )
                "*\"':;!?".forEach { c.addKey(state.createLetterKey(it.toString())) }
                c.addKey(state.createDeleteKey())
            }
            else -> {
                // Its action is kind 7, which returns to the SYMBOLS page.
                c.addKey(KeyboardView.createFunctionKey(state, "?123", 1.5f, false, KeyHandler(state, 7), 12))
                "%©®™✓[]".forEach { c.addKey(state.createLetterKey(it.toString())) }
                c.addKey(state.createDeleteKey())
            }
        }
    }

    override fun invoke() {
        when (kind) {
            7 -> {
                state.page = KeyboardPage.SYMBOLS
                state.rebuildRows()
            }
            0 -> {
                // Any page other than LETTERS, including SYMBOLS2, goes back to LETTERS.
                state.page = if (state.page == KeyboardPage.LETTERS) {
                    KeyboardPage.SYMBOLS
                } else {
                    KeyboardPage.LETTERS
                }
                state.rebuildRows()
            }
            6 -> {
                // Caps lock needs a second tap within 350 ms while shift is ON: a tap at 1000 sets
                // ON, and a tap at 1200 (200 < 350) sets CAPS, but at 1500 it sets OFF; the
                // timestamp is saved on every tap.
                val now = System.currentTimeMillis()
                state.shift = when (state.shift) {
                    ShiftState.OFF -> ShiftState.ON
                    ShiftState.ON ->
                        if (now - state.timestamp < 350) ShiftState.CAPS else ShiftState.OFF
                    ShiftState.CAPS -> ShiftState.OFF
                }
                state.timestamp = now
                state.rebuildRows()
            }
            2 -> {
                val svc = state.service
                val session = svc.session
                // While a session is open, Enter never reaches the text field: in EDIT it goes to
                // runDraft, and in the other states it does nothing.
                if (session != null) {
                    if (session.state == ComposeState.EDIT) session.runDraft(null)
                } else {
                    val conn: InputConnection? = svc.currentInputConnection
                    if (conn != null) {
                        // Run the editor action unless the field wants a plain newline
                        val info = svc.currentInputEditorInfo
                        val opts = info?.imeOptions ?: 0
                        val action = opts and EditorInfo.IME_MASK_ACTION
                        val noEnterAction = (opts and EditorInfo.IME_FLAG_NO_ENTER_ACTION) != 0
                        val ty = info?.inputType ?: 0
                        val multiLine = (ty and InputType.TYPE_TEXT_FLAG_MULTI_LINE) != 0
                        // A single-line field with a search action runs that action, while a
                        // multi-line field, the no-enter flag, or an unspecified action all commit
                        // a newline.
                        val runAction = action != EditorInfo.IME_ACTION_NONE && !noEnterAction && !multiLine
                        if (runAction && action != EditorInfo.IME_ACTION_UNSPECIFIED) {
                            conn.performEditorAction(action)
                        } else {
                            conn.commitText("\n", 1)
                            // The shift state is refreshed only on the newline path, not after an
                            // editor action.
                            svc.refreshShift()
                        }
                    }
                }
            }
            1 -> {
                val svc2 = state.service
                // The system input method picker opens only when the switcher returns false.
                if (!InputMethodSwitcher.switchInputMethod(svc2)) {
                    val imm = svc2.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                    imm.showInputMethodPicker()
                }
            }
            else -> {
                // Kind 8 and any unmatched kind end up here.
                state.page = KeyboardPage.SYMBOLS2
                state.rebuildRows()
            }
        }
    }
}
