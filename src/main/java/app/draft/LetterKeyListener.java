/*
 * Click handler for keys: kind 0 commits its String target as text, and any other kind invokes its
 * Action target. Both give haptic feedback first.
 */
package app.draft;

import android.view.HapticFeedbackConstants;
import android.view.View;

import kotlin.jvm.functions.Function0;

public final class LetterKeyListener implements View.OnClickListener {
    public final int kind;
    public final KeyboardView keyboard;
    public final Object target;

    public LetterKeyListener(KeyboardView keyboardView, Object target, int kind) {
        this.kind = kind;
        this.keyboard = keyboardView;
        this.target = target;
    }

    @Override
    public final void onClick(View view) {
        switch (this.kind) {
            case 0:
                String str = (String) this.target;
                view.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
                KeyboardView keyboardView = this.keyboard;
                // Text is committed before shift drops, so the key commits the case its label
                // shows. CAPS is never reset here, so uppercase continues across presses.
                keyboardView.service.commitInput(str);
                // A single shift press applies to one letter only
                if (keyboardView.page == KeyboardPage.LETTERS && keyboardView.shift == ShiftState.ON) {
                    keyboardView.shift = ShiftState.OFF;
                    keyboardView.rebuildRows();
                    return;
                }
                return;
            default:
                Function0 action = (Function0) this.target;
                view.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
                action.invoke();
                return;
        }
    }
}
