/*
 * Wraps a Function0 as a View.OnClickListener that calls it on every click. Kinds 0 to 3 only call
 * it, while kind 4, kind 5 and every other value first play the keyboard-tap haptic on the clicked
 * view.
 */
package app.action;

import android.view.HapticFeedbackConstants;
import android.view.View;

import kotlin.jvm.functions.Function0;

public final class HapticClickListener implements View.OnClickListener {
    public final int kind;
    /**
     * Called once per click, with its return value discarded.
     */
    public final Function0 listener;

    public HapticClickListener(Function0 listener, int kind) {
        this.kind = kind;
        this.listener = listener;
    }

    @Override
    public final void onClick(View view) {
        Function0 listener = this.listener;
        switch (kind) {
            case 0: {
                listener.invoke();
                return;
            }
            case 1: {
                listener.invoke();
                return;
            }
            case 2: {
                listener.invoke();
                return;
            }
            case 3: {
                listener.invoke();
                return;
            }
            // The feedback plays before invoke(), so the tap is felt even when the action is slow
            // or throws.
            case 4:
                view.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
                listener.invoke();
                return;
            case 5:
                view.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
                listener.invoke();
                return;
            default:
                view.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
                listener.invoke();
                return;
        }
    }
}
