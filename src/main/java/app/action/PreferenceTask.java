/*
 * Runs one of three actions with a string value for MainActivity. Kind 0 posts the email to start
 * sign-in, kind 1 records it as pendingEmail and re-renders, and any other kind saves it as the
 * reply style. SignInTask pairs kinds 0 and 1 as a busy step and its follow-up.
 */
package app.action;

import app.api.KeyboardApi;

import com.garvodor.keyboard.MainActivity;

import kotlin.Pair;
import kotlin.Unit;

import kotlin.collections.MapsKt;

import kotlin.jvm.functions.Function0;

import kotlin.jvm.internal.Intrinsics;

// Actions that take a string value: start sign-in, remember the email, or save the reply style.
public final class PreferenceTask implements Function0 {
    public final int kind;
    public final MainActivity activity;
    public final String value;

    public PreferenceTask(MainActivity activity, String value, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.value = value;
    }

    @Override
    public final Object invoke() {
        String str = this.value;
        MainActivity mainActivity = this.activity;
        switch (kind) {
            case 0: {
                KeyboardApi api = mainActivity.getApi();
                Intrinsics.checkNotNullParameter(str, "email");
                // Failures are not caught here, so they reach whoever invokes the task.
                api.postForm("/api/auth/start", MapsKt.mapOf(new Pair("email", str)));
                break;
            }
            case 1:
                mainActivity.pendingEmail = str;
                mainActivity.render();
                break;
            default: {
                mainActivity.getPrefsStore().prefs.edit().putString("reply_style", str).apply();
                mainActivity.render();
                break;
            }
        }
        return Unit.INSTANCE;
    }
}
