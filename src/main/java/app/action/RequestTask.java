/*
 * Runs one piece of blocking work and hands the outcome to the UI thread through ResultRenderer or
 * ViewUpdater. Kind 0 runs a MainActivity action, then either shows an error or calls a follow-up.
 * Kind 1 sends a draft request for ProcessTextActivity with a callback that writes text into a
 * TextView.
 */
package app.action;

import android.app.Activity;
import android.view.KeyEvent;
import android.widget.TextView;

import app.api.DraftException;
import app.api.KeyboardApi;

import com.garvodor.keyboard.MainActivity;
import com.garvodor.keyboard.ProcessTextActivity;

import kotlin.Pair;
import kotlin.Unit;

import kotlin.collections.MapsKt;

import kotlin.jvm.functions.Function0;

import org.json.JSONObject;

import java.util.Map;

// Runs a background request and hands the result to the UI thread.
public final class RequestTask implements Function0 {
    public final int kind;
    public final Object second;
    /**
     * The two constructors store their arguments in different fields, so the meaning of first and
     * second depends on kind.
     */
    public final Object first;
    public final KeyEvent.Callback target;

    public RequestTask(ProcessTextActivity processTextActivity, Map map, TextView textView) {
        this.kind = 1;
        this.second = processTextActivity;
        this.first = map;
        this.target = textView;
    }

    public RequestTask(Function0 action, MainActivity mainActivity, Function0 next) {
        this.kind = 0;
        this.second = action;
        this.target = mainActivity;
        this.first = next;
    }

    @Override
    public final Object invoke() {
        // Starts as the fixed fallback text and is replaced only by null on success or by a
        // DraftException's message.
        String str = "Could not reach the Z server.";
        KeyEvent.Callback target = this.target;
        Object first = this.first;
        Object second = this.second;
        switch (kind) {
            case 0: {
                Function0 draft = (Function0) second;
                Activity mainActivity = (MainActivity) target;
                Function0 next = (Function0) first;
                try {
                    draft.invoke();
                    // On success the message is null, which ResultRenderer kind 0 treats as the
                    // signal to run next; an exception other than DraftException, or one
                    // without a message, keeps the fallback text.
                    str = null;
                } catch (Exception e) {
                    if (e instanceof DraftException && e.getMessage() != null) {
                        str = e.getMessage();
                    }
                }
                mainActivity.runOnUiThread(new ResultRenderer(mainActivity, str, next, 0));
                return Unit.INSTANCE;
            }
            default: {
                Activity processTextActivity = (ProcessTextActivity) second;
                TextView textView = (TextView) target;
                try {
                    JSONObject postDraft = new KeyboardApi(processTextActivity)
                            .postDraft(MapsKt.plus((Map) first, new Pair("target_app", "android")), null, new DispatchTask(processTextActivity, textView, 2));
                    // The original map is passed along so ResultRenderer can read its "mode"
                    // entry.
                    processTextActivity.runOnUiThread(new ResultRenderer(processTextActivity, postDraft, first, 1));
                } catch (Exception e) {
                    if (e instanceof DraftException) {
                        str = e.getMessage();
                        // Any other exception keeps the fallback text; a DraftException without a
                        // message shows an empty one.
                        if (str == null) {
                            str = "";
                        }
                    }
                    processTextActivity.runOnUiThread(new ViewUpdater(processTextActivity, str, 2));
                }
                return Unit.INSTANCE;
            }
        }
    }
}
