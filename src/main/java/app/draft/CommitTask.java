/*
 * Writes the chosen text into the focused field and then ends the draft session through
 * closeSession. With replaceSelection set and nothing selected, it first selects the field's whole
 * extracted text so that commitText overwrites it. An existing selection is replaced as it is.
 */
package app.draft;

import android.view.inputmethod.ExtractedText;
import android.view.inputmethod.ExtractedTextRequest;
import android.view.inputmethod.InputConnection;

import com.garvodor.keyboard.ime.ZKeyboardService;

import kotlin.Unit;

import kotlin.jvm.functions.Function0;

/** Commits the text to the current field, optionally replacing its whole
 *  content when nothing is selected, then closes the session. */
public final class CommitTask implements Function0 {
    public final DraftPanel service;
    public final String text;
    public final boolean replaceSelection;

    public CommitTask(DraftPanel service, String text, boolean replaceSelection) {
        this.service = service;
        this.text = text;
        this.replaceSelection = replaceSelection;
    }

    @Override
    public Object invoke() {
        DraftPanel svc = service;
        ZKeyboardService ime = (ZKeyboardService) svc.host;
        String text = this.text;
        final boolean replaceSelection = this.replaceSelection;
        InputConnection ic = ime.getCurrentInputConnection();
        // Without an input connection nothing is committed, but the session is still closed.
        if (ic != null) {
            // The batch makes the selection change and the commit reach the editor as one edit.
            ic.beginBatchEdit();
            if (replaceSelection) {
                CharSequence selection = ic.getSelectedText(0);
                if (selection == null || selection.length() == 0) {
                    int length;
                    // If the editor returns no extracted text, the length is 0 and setSelection(0,
                    // 0) only moves the cursor to the start, so the text is inserted there.
                    ExtractedText extracted = ic.getExtractedText(
                            new ExtractedTextRequest(), 0);
                    if (extracted != null) {
                        CharSequence charSequence = extracted.text;
                        length = charSequence != null ? charSequence.length() : 0;
                    } else {
                        length = 0;
                    }
                    ic.setSelection(0, length);
                }
            }
            ic.commitText(text, 1);
            ic.endBatchEdit();
        }
        ((ZKeyboardService) svc.host).closeSession();
        return Unit.INSTANCE;
    }
}
