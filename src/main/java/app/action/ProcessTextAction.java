/*
 * Carries out one of several actions for a text-processing activity. The action is chosen by the
 * mode fixed at construction: open the main screen, or pass the activity's selected text to its
 * loading step as a reply, rewrite or translate request. Each request is a name/value map built
 * here and read by the receiving side. The reply request also reads the saved reply style from
 * shared preferences.
 */
package app.action;

import android.content.Intent;
import android.content.SharedPreferences;

import app.api.TokenStore;

import com.garvodor.keyboard.MainActivity;
import com.garvodor.keyboard.ProcessTextActivity;

import kotlin.Pair;
import kotlin.Unit;

import kotlin.collections.MapsKt;

import kotlin.jvm.functions.Function0;

public final class ProcessTextAction implements Function0 {
    public final int mode;
    public final ProcessTextActivity activity;

    public ProcessTextAction(ProcessTextActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final Object invoke() {
        ProcessTextActivity processTextActivity = this.activity;
        // Modes 0–3 act and return Unit. Any other value builds and returns a TokenStore over
        // the activity, so callers must know which mode they passed to read the result.
        int i = this.mode;
        switch (i) {
            case 0:
                processTextActivity.startActivity(new Intent(processTextActivity, MainActivity.class));
                // Finishing right after launching the main screen removes this activity, so it
                // does not stay behind the main screen.
                processTextActivity.finish();
                return Unit.INSTANCE;
            case 1:
                Pair[] nameValuePairArr = new Pair[3];
                nameValuePairArr[0] = new Pair("mode", "reply");
                nameValuePairArr[1] = new Pair("context", "Customer: " + processTextActivity.inputText);
                SharedPreferences sharedPreferences = ((TokenStore) processTextActivity.loader.getValue()).prefs;
                String string = sharedPreferences.getString("reply_style", "formal");
                // getString gives formal when the key is absent, and the null check also falls
                // back to formal, so the reply_style entry is never null.
                nameValuePairArr[2] = new Pair("reply_style", string != null ? string : "formal");
                processTextActivity.showLoading(MapsKt.mapOf(nameValuePairArr));
                return Unit.INSTANCE;
            case 2:
                processTextActivity.showLoading(MapsKt.mapOf(new Pair("mode", "rewrite"), new Pair("selected_text", processTextActivity.inputText), new Pair("instruction", "Make it clear and polite. Fix grammar.")));
                return Unit.INSTANCE;
            case 3:
                processTextActivity.showLoading(MapsKt.mapOf(new Pair("mode", "translate"), new Pair("selected_text", processTextActivity.inputText), new Pair("instruction", "Translate this."), new Pair("target_language", "English")));
                return Unit.INSTANCE;
            default:
                return new TokenStore(processTextActivity);
        }
    }
}
