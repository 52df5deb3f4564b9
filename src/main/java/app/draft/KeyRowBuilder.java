/*
 * Fills one KeyRow in one of two shapes, chosen by the constructor used. One shape is a plain row
 * with a letter key per character. The other is the bottom row: the page switch key, globe, comma,
 * space, period and an enter key whose label depends on the editor. KeyboardView.addRow creates
 * the empty row and invokes the builder once. Keys are added left to right, so their order here is
 * their order on screen.
 */
package app.draft;

import android.text.InputType;
import android.view.View;
import android.view.inputmethod.EditorInfo;

import com.garvodor.keyboard.ime.ZKeyboardService;

import kotlin.Unit;

import kotlin.jvm.functions.Function1;

public final class KeyRowBuilder implements Function1 {
    public final int kind;
    public final KeyboardView keyboard;
    public final String text;

    /** Bottom row: mode key labelled with the given text, globe, comma, space, period and enter. */
    public KeyRowBuilder(KeyboardView keyboardView, String str) {
        this.kind = 0;
        this.keyboard = keyboardView;
        this.text = str;
    }

    @Override
    public final Object invoke(Object obj) {
        switch (this.kind) {
            case 0:
                KeyRow row = (KeyRow) obj;
                String str = this.text;
                KeyboardView keyboardView = this.keyboard;
                KeyHandler action = new KeyHandler(keyboardView, 0);
                // The mode key is 1.5 wide. Flags 12 set both bit 4 and bit 8, so it gets the
                // plain key color and label color rather than the accent.
                KeyRow.addKey(row, KeyboardView.createFunctionKey(keyboardView, str, 1.5f, false, action, 12));
                View createFunctionKey2 = KeyboardView.createFunctionKey(keyboardView, "🌐", 1.0f, false, new KeyHandler(keyboardView, 1), 12);
                createFunctionKey2.setContentDescription("Switch keyboard");
                KeyRow.addKey(row, createFunctionKey2);
                KeyRow.addKey(row, keyboardView.createLetterKey(","));
                // The space bar has no Float tag, so its weight defaults to 1.
                // KeyboardClickListener kind 1 makes a tap on it commit a single space.
                View createKeyView = KeyboardView.createKeyView(keyboardView, "English", keyboardView.keyTextColor, 13.0f, 4);
                createKeyView.setAlpha(0.95f);
                createKeyView.setOnClickListener(new KeyboardClickListener(1, keyboardView));
                KeyRow.addKey(row, createKeyView);
                row.addKey(keyboardView.createLetterKey("."));
                String str2 = "↵";
                ZKeyboardService zKeyboardService = keyboardView.service;
                // An open session relabels enter to Draft and ignores the editor's action
                // completely.
                if (zKeyboardService.session != null) {
                    str2 = "Draft";
                } else {
                    EditorInfo currentInputEditorInfo = zKeyboardService.getCurrentInputEditorInfo();
                    if (currentInputEditorInfo != null) {
                        int i = currentInputEditorInfo.imeOptions;
                        // No-enter-action flag or multi-line input keeps the plain enter key
                        if ((i & EditorInfo.IME_FLAG_NO_ENTER_ACTION) != 0 || (currentInputEditorInfo.inputType & InputType.TYPE_TEXT_FLAG_MULTI_LINE) != 0) {
                            i = 0;
                        }
                        // The low byte holds the editor action. For example, imeOptions 3 gives
                        // Search, while 0, 1 or any value above 6 keeps the ↵ arrow.
                        int i2 = i & EditorInfo.IME_MASK_ACTION;
                        if (i2 == EditorInfo.IME_ACTION_GO) {
                            str2 = "Go";
                        } else if (i2 == EditorInfo.IME_ACTION_SEARCH) {
                            str2 = "Search";
                        } else if (i2 == EditorInfo.IME_ACTION_SEND) {
                            str2 = "Send";
                        } else if (i2 == EditorInfo.IME_ACTION_NEXT) {
                            str2 = "Next";
                        } else if (i2 == EditorInfo.IME_ACTION_DONE) {
                            str2 = "Done";
                        }
                    }
                }
                // Flags 4 clear the highlight but leave bit 8 clear, so enter is drawn on the
                // accent background, unlike the mode key.
                KeyRow.addKey(row, KeyboardView.createFunctionKey(keyboardView, str2, 1.5f, false, new KeyHandler(keyboardView, 2), 4));
                return Unit.INSTANCE;
            default:
                KeyRow row2 = (KeyRow) obj;
                String str3 = this.text;
                int length = str3.length();
                // Each UTF-16 char becomes its own key, in order: "1234567890" gives ten keys. An
                // empty text leaves the row empty.
                for (int i3 = 0; i3 < length; i3++) {
                    String ch = String.valueOf(str3.charAt(i3));
                    KeyboardView keyboardView2 = this.keyboard;
                    KeyRow.addKey(row2, keyboardView2.createLetterKey(ch));
                }
                return Unit.INSTANCE;
        }
    }

    /** Row with one letter key per character of the given text. */
    public KeyRowBuilder(String str, KeyboardView keyboardView) {
        this.kind = 1;
        this.text = str;
        this.keyboard = keyboardView;
    }
}
