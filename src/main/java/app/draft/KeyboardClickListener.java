/*
 * Click handler chosen by kind: kind 0 is the header Z button and opens or closes the draft
 * session on the keyboard's service, kind 1 commits a space, and any other kind runs a
 * PreferenceTask. The target is cast without a check, so its type must match the kind.
 */
package app.draft;

import android.view.HapticFeedbackConstants;
import android.view.View;
import android.widget.Toast;

import app.action.PreferenceTask;

import com.garvodor.keyboard.ime.ZKeyboardService;

public final class KeyboardClickListener implements View.OnClickListener {
    public final int kind;
    public final Object target;

    public KeyboardClickListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        switch (this.kind) {
            case 0:
                KeyboardView keyboard = (KeyboardView) this.target;
                view.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
                ZKeyboardService zKeyboardService = keyboard.service;
                // Checked before the session test, so in a password field this button cannot close
                // an open session either.
                if (zKeyboardService.isPasswordField()) {
                    Toast.makeText(zKeyboardService, "Z is off in password and OTP fields.", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (zKeyboardService.session != null) {
                    zKeyboardService.closeSession();
                    return;
                }
                KeyboardView keyboardView = zKeyboardService.keyboardView;
                // Without an attached keyboard view nothing opens. The panel is stored as the
                // session before it is shown, and the rows are rebuilt so the enter key relabels
                // itself to Draft.
                if (keyboardView != null) {
                    DraftPanel draftPanel2 = new DraftPanel(zKeyboardService, zKeyboardService);
                    zKeyboardService.session = draftPanel2;
                    keyboardView.setPanel(draftPanel2);
                    keyboardView.rebuildRows();
                    return;
                }
                return;
            case 1:
                KeyboardView spaceKeyboard = (KeyboardView) this.target;
                view.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
                spaceKeyboard.service.commitInput(" ");
                return;
            default:
                PreferenceTask prefs = (PreferenceTask) this.target;
                prefs.invoke();
                return;
        }
    }
}
