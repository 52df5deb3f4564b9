/*
 * One repeat step: it deletes a character and reposts itself every 60 ms until the handler's
 * callbacks for it are removed.
 */
package app.draft;

import android.os.Handler;

public final class RepeatDeleteRunnable implements Runnable {
    public final KeyboardView keyboard;
    public final Handler handler;

    public RepeatDeleteRunnable(KeyboardView keyboardView, Handler handler) {
        this.keyboard = keyboardView;
        this.handler = handler;
    }

    @Override
    public final void run() {
        this.keyboard.service.deleteBackward();
        this.handler.postDelayed(this, 60L);
    }
}
