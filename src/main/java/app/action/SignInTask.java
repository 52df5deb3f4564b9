/*
 * Runs the sign-in steps for MainActivity using the text in an EditText. Kind 0 checks the typed
 * email and requests a code, and kind 1 starts verification. The default kind posts the email and
 * code, stores the returned token and email, and sets planJson. Kinds 0 and 1 make no network
 * calls themselves; they hand a background step and a follow-up to runBusyTask.
 */
package app.action;

import android.os.Build;
import android.widget.EditText;
import android.widget.Toast;

import app.api.TokenStore;
import app.api.KeyboardApi;

import com.garvodor.keyboard.MainActivity;

import kotlin.Pair;
import kotlin.Unit;

import kotlin.collections.MapsKt;

import kotlin.jvm.functions.Function0;

import kotlin.jvm.internal.Intrinsics;

import org.json.JSONObject;

import kotlin.text.StringsKt;

// Sign-in steps: request a code by email, then verify it.
public final class SignInTask implements Function0 {
    public final int kind;
    public final EditText input;
    public final MainActivity activity;

    /**
     * Shortcut for kind 0, the email step.
     */
    public SignInTask(EditText input, MainActivity activity) {
        this.kind = 0;
        this.input = input;
        this.activity = activity;
    }

    public SignInTask(MainActivity activity, EditText input, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.input = input;
    }

    @Override
    public final Object invoke() {
        try {
            EditText input = this.input;
            MainActivity activity = this.activity;
            switch (kind) {
                case 0: {
                    String email = StringsKt.trim((CharSequence) input.getText().toString()).toString();
                    // When the check against "@" fails, the user only gets a toast and no request
                    // is sent; otherwise PreferenceTask kind 0 posts the email and kind 1 then
                    // stores it as pendingEmail.
                    if (!StringsKt.contains(email, "@", false)) {
                        Toast.makeText(activity, "Type your email.", Toast.LENGTH_LONG).show();
                    } else {
                        activity.runBusyTask(new PreferenceTask(activity, email, 0), new PreferenceTask(activity, email, 1));
                    }
                    return Unit.INSTANCE;
                }
                case 1: {
                    // Verification (kind 2) is passed as the busy step, and MainActivityTask kind
                    // 8, which clears pendingEmail and re-renders, as the step after it.
                    activity.runBusyTask(new SignInTask(activity, input, 2), new MainActivityTask(activity, 8));
                    break;
                }
                default: {
                    KeyboardApi api = activity.getApi();
                    Pair[] pairs = new Pair[4];
                    // The email comes from pendingEmail, saved by the first step, while the input
                    // field supplies the code.
                    String email = activity.pendingEmail;
                    String code = StringsKt.trim((CharSequence) input.getText().toString()).toString();
                    Intrinsics.checkNotNullParameter(email, "email");
                    Intrinsics.checkNotNullParameter(code, "code");
                    // The device label combines a fixed prefix with Build.MODEL before it goes
                    // into the form.
                    String label = StringsKt.take("Android (" + Build.MODEL + ")", 60);
                    pairs[0] = new Pair("email", email);
                    pairs[1] = new Pair("code", code);
                    pairs[2] = new Pair("kind", "device");
                    pairs[3] = new Pair("label", label);
                    JSONObject response = api.postForm("/api/auth/verify", MapsKt.mapOf(pairs));
                    TokenStore tokenStore = api.tokenStore;
                    // getString throws JSONException when "token" is absent, so a reply without a
                    // token stops here before anything is saved.
                    String token = response.getString("token");
                    Intrinsics.checkNotNullExpressionValue(token, "getString(...)");
                    tokenStore.saveToken(token);
                    // The email is written through the token store's own preferences, alongside
                    // the token.
                    tokenStore.prefs.edit().putString("email", email).apply();
                    JSONObject account = response.getJSONObject("account");
                    Intrinsics.checkNotNullExpressionValue(account, "getJSONObject(...)");
                    activity.planJson = account;
                    break;
                }
            }
            return Unit.INSTANCE;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows any throwable, checked or not, without wrapping it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
