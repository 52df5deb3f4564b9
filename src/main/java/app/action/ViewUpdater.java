/*
 * Runnable posted to the UI thread that writes a value into a view or an activity. Kind 0 turns a
 * DraftException into MainActivity.lastPlanMessage, and kind 1 sets a TextView's text. Any other
 * kind ends a ProcessTextActivity request by showing an error string. The target is typed as
 * KeyEvent.Callback and the value as Serializable, types that activities and TextView, and both
 * exceptions and strings, all satisfy.
 */
package app.action;

import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.TextView;

import app.api.DraftException;

import com.garvodor.keyboard.MainActivity;
import com.garvodor.keyboard.ProcessTextActivity;

import java.io.Serializable;

import kotlin.jvm.internal.Intrinsics;

// Shows an error or text on the UI thread.
public final class ViewUpdater implements Runnable {
    public final int kind;
    public final KeyEvent.Callback target;
    public final Serializable value;

    public ViewUpdater(KeyEvent.Callback target, Serializable value, int kind) {
        this.kind = kind;
        this.target = target;
        this.value = value;
    }

    @Override
    public final void run() {
        Serializable value = this.value;
        KeyEvent.Callback target = this.target;
        switch (kind) {
            case 0: {
                MainActivity mainActivity = (MainActivity) target;
                Throwable error = (DraftException) value;
                String message = error.getMessage();
                // A null message becomes "", so render always gets a string.
                mainActivity.lastPlanMessage = message == null ? "" : message;
                mainActivity.render();
                return;
            }
            case 1: {
                TextView textView = (TextView) target;
                String str = (String) value;
                textView.setText(str);
                return;
            }
            default: {
                ProcessTextActivity processTextActivity = (ProcessTextActivity) target;
                String str = (String) value;
                // rendering is cleared and showResult() runs before the error is appended, so the
                // message appears below whatever showResult() lays out.
                processTextActivity.rendering = false;
                processTextActivity.showResult();
                ViewGroup viewGroup = processTextActivity.contentLayout;
                if (viewGroup == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("contentLayout");
                    throw null;
                }
                TextView makeBody = processTextActivity.makeBody(str);
                makeBody.setTextColor(-2024120);
                viewGroup.addView(makeBody);
                return;
            }
        }
    }
}
