/*
 * invoke() shows the system input method picker for the InputMethodManager passed in.
 * invoke(Object) acts as a per-node visitor for kind 1, adding readable text nodes to the given
 * ArrayList. For other kinds it formats one element of an AbstractCollection.
 */
package app.action;

import android.view.accessibility.AccessibilityNodeInfo;
import android.view.inputmethod.InputMethodManager;

import com.garvodor.keyboard.reader.ChatReaderService;

import kotlin.Unit;

import kotlin.collections.AbstractCollection;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import kotlin.jvm.internal.Intrinsics;

import kotlin.text.StringsKt;

import java.util.ArrayList;
import kotlin.text.Regex;

public final class InputPickerTask implements Function0, Function1 {
    public final int kind;
    public final Object target;

    public InputPickerTask(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public Object invoke() {
        InputMethodManager inputMethodManager = (InputMethodManager) this.target;
        inputMethodManager.showInputMethodPicker();
        return Unit.INSTANCE;
    }

    @Override
    public Object invoke(Object obj) {
        Object target = this.target;
        switch (kind) {
            case 1: {
                ArrayList arrayList = (ArrayList) target;
                AccessibilityNodeInfo accessibilityNodeInfo = (AccessibilityNodeInfo) obj;
                Intrinsics.checkNotNullParameter(accessibilityNodeInfo, "n");
                CharSequence text = accessibilityNodeInfo.getText();
                String raw;
                String trimmed;
                // Missing text and a null string both end up as "", so the later checks never see
                // null.
                if (text != null && (raw = text.toString()) != null) {
                    trimmed = StringsKt.trim((CharSequence) raw).toString();
                } else {
                    trimmed = null;
                }
                if (trimmed == null) {
                    trimmed = "";
                }
                // Collect non-editable leaf nodes with text that the skip pattern does not match.
                if (accessibilityNodeInfo.getChildCount() == 0 && trimmed.length() > 0 && !accessibilityNodeInfo.isEditable()) {
                    Regex skipRegex = ChatReaderService.skipRegex;
                    // A node is kept only if its text has at least two characters and
                    // ChatReaderService.skipRegex does not match the whole text; a
                    // one-character text such as "x" is always dropped.
                    if (!skipRegex.matches(trimmed) && trimmed.length() > 1) {
                        arrayList.add(accessibilityNodeInfo);
                    }
                }
                return Unit.INSTANCE;
            }
            default:
                // The identity comparison lets a collection that contains itself print a
                // placeholder instead of calling its own toString again.
                return obj == (AbstractCollection) target ? "(this Collection)" : String.valueOf(obj);
        }
    }
}
