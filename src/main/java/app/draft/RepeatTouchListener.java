/*
 * Touch handler for the delete key: a press deletes one character at once and schedules the repeat
 * runnable. The runnable keeps deleting until release or cancel removes it from the handler.
 */
package app.draft;

import android.os.Handler;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;

public final class RepeatTouchListener implements View.OnTouchListener {
    public final KeyboardView keyboard;
    public final Handler handler;
    public final RepeatDeleteRunnable repeatRunnable;

    public RepeatTouchListener(KeyboardView keyboardView, Handler handler, RepeatDeleteRunnable repeatDeleteRunnable) {
        this.keyboard = keyboardView;
        this.handler = handler;
        this.repeatRunnable = repeatDeleteRunnable;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent motionEvent) {
        int action = motionEvent.getAction();
        Handler handler = this.handler;
        RepeatDeleteRunnable repeatDeleteRunnable = this.repeatRunnable;
        // A press starts deleting, and up and cancel both stop the repeat and clear the pressed
        // look. Moves are consumed with no change. Always returning true keeps the whole gesture
        // on this view.
        if (action != MotionEvent.ACTION_DOWN) {
            if (action != MotionEvent.ACTION_UP && action != MotionEvent.ACTION_CANCEL) {
                return true;
            }
            handler.removeCallbacks(repeatDeleteRunnable);
            view.setPressed(false);
            return true;
        }
        view.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
        this.keyboard.service.deleteBackward();
        handler.postDelayed(repeatDeleteRunnable, 400L);
        view.setPressed(true);
        return true;
    }
}
