/*
 * Sends key input to the focused field, or to a DraftPanel's inputBuffer while a session is open
 * in EDIT state. commitInput and deleteBackward choose the target the same way. After changing the
 * field, both call refreshShift to match the shift key to the editor's caps mode. closeSession
 * tears the panel down and runs when the input view finishes, when a view starts without a live
 * session, and from CommitTask after committing.
 */
package com.garvodor.keyboard.ime;

import android.inputmethodservice.InputMethodService;
import android.text.InputType;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import app.api.DraftUtils;
import app.api.VoiceRecorder;

import app.draft.ComposeState;
import app.draft.DraftPanel;
import app.draft.InputListener;
import app.draft.KeyboardPage;
import app.draft.KeyboardView;
import app.draft.ShiftState;

import java.io.File;
import java.util.NoSuchElementException;

/** Input method: a keyboard view with an optional draft panel. While the
 * panel is in edit mode, typed text goes to the panel's buffer instead of
 * the field. */
public final class ZKeyboardService extends InputMethodService implements InputListener {
    public KeyboardView keyboardView;
    public DraftPanel session;

    public long lastSpaceTime = 0;

    public final void closeSession() {
        DraftPanel session = this.session;
        if (session == null) return;
        // Incrementing requestCounter turns any UiUpdate or ErrorUpdate still pending for this
        // session into a no-op. Clearing the handler drops those not yet run. The recorder's
        // current file is deleted and its active reference cleared.
        session.requestCounter++;
        VoiceRecorder recorder = session.recorder;
        File file = recorder.outputFile;
        if (file != null) {
            file.delete();
        }
        recorder.recorder = null;
        session.mainHandler.removeCallbacksAndMessages(null);
        this.session = null;
        KeyboardView keyboardView = this.keyboardView;
        if (keyboardView != null) keyboardView.setPanel(null);
        if (keyboardView != null) keyboardView.rebuildRows();
    }

    /** True for password-like text and number fields. */
    public final boolean isPasswordField() {
        EditorInfo editor = getCurrentInputEditorInfo();
        if (editor == null) return false;
        // inputType packs a class and a variation. Only the password, visible-password and
        // web-password text variations, or the number password variation, count.
        int variation = editor.inputType & InputType.TYPE_MASK_VARIATION;
        int klass = editor.inputType & InputType.TYPE_MASK_CLASS;
        return (klass == InputType.TYPE_CLASS_TEXT && DraftUtils.setOf(new Integer[]{
                InputType.TYPE_TEXT_VARIATION_PASSWORD,
                InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD,
                InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD}).contains(variation))
                || (klass == InputType.TYPE_CLASS_NUMBER
                        && variation == InputType.TYPE_NUMBER_VARIATION_PASSWORD);
    }

    public final void deleteBackward() {
        DraftPanel session = this.session;
        if (session != null) {
            StringBuilder text = session.inputBuffer;
            // In EDIT only the panel buffer changes. In any other panel state the key falls
            // through to the field.
            if (session.state == ComposeState.EDIT) {
                if (text.length() > 0) {
                    boolean surrogate = false;
                    if (text.length() >= 2) {
                        char pair = text.charAt(text.length() - 2);
                        if (text.length() == 0) {
                            throw new NoSuchElementException("Char sequence is empty.");
                        }
                        // A trailing surrogate pair is one character, such as U+1F600, so both of
                        // its units are removed. A plain letter removes one unit.
                        if (Character.isSurrogatePair(pair, text.charAt(text.length() - 1))) {
                            surrogate = true;
                        }
                    }
                    text.setLength(text.length() - (surrogate ? 2 : 1));
                }
                session.rebuildContent();
                return;
            }
        }
        InputConnection connection = getCurrentInputConnection();
        if (connection == null) return;
        CharSequence selection = connection.getSelectedText(0);
        boolean hasSelection = selection != null && selection.length() != 0;
        // With a selection, committing an empty string deletes it. Otherwise one code unit is
        // deleted, or two when the two before the cursor form a surrogate pair.
        if (hasSelection) {
            connection.commitText("", 1);
        } else {
            int unit = 1;
            CharSequence before = connection.getTextBeforeCursor(2, 0);
            String last = before != null ? before.toString() : null;
            if (last == null) last = "";
            if (last.length() == 2 && Character.isSurrogatePair(last.charAt(0), last.charAt(1))) {
                unit = 2;
            }
            connection.deleteSurroundingText(unit, 0);
        }
        refreshShift();
    }

    public final void commitInput(String text) {
        DraftPanel session = this.session;
        // Typing into the panel also clears any error text shown there.
        if (session != null && session.state == ComposeState.EDIT) {
            session.inputBuffer.append(text);
            session.errorText = "";
            session.rebuildContent();
            return;
        }
        InputConnection connection = getCurrentInputConnection();
        if (connection == null) return;
        if (text.equals(" ")) {
            // The window is measured from the previously stored space time. For example, spaces at
            // 1000 ms and 1300 ms qualify, but 1000 ms and 1500 ms do not.
            long now = System.currentTimeMillis();
            CharSequence last2 = connection.getTextBeforeCursor(2, 0);
            String two = last2 != null ? last2.toString() : null;
            if (two == null) two = "";
            // A quick second space after a letter or digit becomes ". "
            if (now - lastSpaceTime < 450 && two.length() == 2 && two.charAt(1) == ' '
                    && Character.isLetterOrDigit(two.charAt(0))) {
                connection.deleteSurroundingText(1, 0);
                connection.commitText(". ", 1);
                // Resetting the time to 0 makes a third quick space a plain space rather than
                // another period.
                lastSpaceTime = 0;
                refreshShift();
                return;
            }
            lastSpaceTime = now;
        }
        connection.commitText(text, 1);
        refreshShift();
    }

    public final void refreshShift() {
        KeyboardView keyboardView = this.keyboardView;
        // Auto-shift applies only on the letters page and never overrides caps lock. With no input
        // connection the caps mode is 0, so shift turns off.
        if (keyboardView == null || keyboardView.getPage() != KeyboardPage.LETTERS
                || keyboardView.getShift() == ShiftState.CAPS) {
            return;
        }
        EditorInfo editor = getCurrentInputEditorInfo();
        if (editor == null) return;
        InputConnection connection = getCurrentInputConnection();
        int caps = connection != null ? connection.getCursorCapsMode(editor.inputType) : 0;
        keyboardView.setShift(caps != 0 ? ShiftState.ON : ShiftState.OFF);
    }

    @Override
    public View onCreateInputView() {
        KeyboardView view = new KeyboardView(this, this);
        this.keyboardView = view;
        return view;
    }

    @Override
    public void onFinishInputView(boolean finishingInput) {
        // Ending the view closes the session, which drops pending draft updates and deletes any
        // recording file.
        closeSession();
        super.onFinishInputView(finishingInput);
    }

    @Override
    public void onStartInputView(EditorInfo editorInfo, boolean restarting) {
        super.onStartInputView(editorInfo, restarting);
        // A restart with a live session keeps the panel. Otherwise any session is closed and a
        // fresh KeyboardView replaces the old one.
        if (restarting && this.session != null) return;
        closeSession();
        setInputView(onCreateInputView());
        refreshShift();
    }
}
