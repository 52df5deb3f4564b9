/*
 * Holds one MainActivity and an integer kind, and invoke() runs the action that kind selects. It
 * returns Unit.INSTANCE for every kind except 0 and 7, which return a new TokenStore or API client built
 * on the activity. Several kinds are handed to runBusyTask in pairs, where one does the network
 * work and the other updates the screen afterwards; kind 1, for example, pairs logout (10) with
 * clearing the plan (11). Kinds 17 to 19 add buttons whose actions are again MainActivityTask
 * instances (13, 9, 14, 15), so one class supplies both the setup rows and what they do.
 */
package app.action;

import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;

import app.api.DraftException;
import app.api.TokenStore;
import app.api.KeyboardApi;

import com.garvodor.keyboard.MainActivity;

import kotlin.Unit;

import kotlin.collections.MapsKt;

import kotlin.jvm.functions.Function0;

import kotlin.jvm.internal.Intrinsics;

import org.json.JSONObject;

// Actions run on behalf of MainActivity; kind selects which one.
public final class MainActivityTask implements Function0 {
    /**
     * Selects the branch in invoke(); any value outside 0 to 19 falls to the default, which opens
     * the same page as kind 2.
     */
    public final int kind;
    public final MainActivity activity;

    public MainActivityTask(MainActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final Object invoke() {
        MainActivity activity = this.activity;
        switch (kind) {
            case 0: {
                return new TokenStore(activity);
            }
            case 1: {
                // The logout call (kind 10) is passed as the busy step and clearing planJson (kind
                // 11) as the step after it; which thread each runs on is left to runBusyTask.
                activity.runBusyTask(new MainActivityTask(activity, 10), new MainActivityTask(activity, 11));
                return Unit.INSTANCE;
            }
            case 2: {
                activity.openUrl("https://app.example/privacy");
                return Unit.INSTANCE;
            }
            case 3: {
                // Consent is stored as the int 1 under "consent", and the screen is re-rendered so
                // it reflects the new preference immediately.
                activity.getPrefsStore().prefs.edit().putInt("consent", 1).apply();
                activity.render();
                return Unit.INSTANCE;
            }
            case 4:
                // Clearing pendingEmail undoes what PreferenceTask kind 1 sets after a sign-in
                // code is requested; kind 8 does the same after SignInTask verifies the code.
                activity.pendingEmail = "";
                activity.render();
                return Unit.INSTANCE;
            case 5: {
                activity.openUrl("https://app.example/account");
                return Unit.INSTANCE;
            }
            case 6: {
                activity.openUrl("https://app.example/account");
                return Unit.INSTANCE;
            }
            case 7: {
                return new KeyboardApi(activity);
            }
            case 8:
                activity.pendingEmail = "";
                activity.render();
                return Unit.INSTANCE;
            case 9: {
                // Requests RECORD_AUDIO with request code 1; the result arrives in the activity's
                // permission callback, not here.
                activity.requestPermissions(new String[]{"android.permission.RECORD_AUDIO"}, 1);
                return Unit.INSTANCE;
            }
            case 10: {
                KeyboardApi api = activity.getApi();
                // Any failure of the logout request is ignored, so the locally saved token is
                // replaced even when the server could not be reached.
                try {
                    api.postForm("/api/auth/logout", MapsKt.emptyMap());
                } catch (Exception ignored) {
                }
                api.tokenStore.saveToken("");
                return Unit.INSTANCE;
            }
            case 11:
                // Runs as the follow-up to kind 10; dropping planJson before render removes the
                // account data that SignInTask stored there from the screen.
                activity.planJson = null;
                activity.render();
                return Unit.INSTANCE;
            case 12: {
                try {
                    JSONObject latest = activity.getApi().request("GET", "/api/android/latest", null, null);
                    // An update is offered only when the server reports a version_code above 3: a
                    // value of 4 posts AccountUpdater kind 0, while 3 or a missing field (optInt
                    // gives 0) does nothing, and request or parse errors are dropped silently.
                    if (latest.optInt("version_code") > 3) {
                        activity.runOnUiThread(new AccountUpdater(activity, latest, 0));
                    }
                } catch (Exception ignored) {
                }
                return Unit.INSTANCE;
            }
            case 13: {
                activity.startActivity(new Intent("android.settings.INPUT_METHOD_SETTINGS"));
                return Unit.INSTANCE;
            }
            case 14: {
                // The URI is built from getPackageName(), so the details screen opens for this app
                // itself.
                activity.startActivity(new Intent("android.settings.APPLICATION_DETAILS_SETTINGS",
                        Uri.parse("package:" + activity.getPackageName())));
                return Unit.INSTANCE;
            }
            case 15: {
                activity.startActivity(new Intent("android.settings.ACCESSIBILITY_SETTINGS"));
                return Unit.INSTANCE;
            }
            case 16: {
                try {
                    // Applies the fetched account on the UI thread through AccountUpdater kind 1.
                    // A DraftException's message is shown via ViewUpdater kind 0. Any other
                    // failure, including a missing "account" key, shows the fixed could-not-reach
                    // message from StatusUpdater kind 0.
                    JSONObject account = activity.getApi().request("GET", "/api/account", null, null).getJSONObject("account");
                    activity.runOnUiThread(new AccountUpdater(activity, account, 1));
                } catch (Exception e) {
                    if (e instanceof DraftException) {
                        activity.runOnUiThread(new ViewUpdater(activity, e, 0));
                    } else {
                        activity.runOnUiThread(new StatusUpdater(activity, 0));
                    }
                }
                return Unit.INSTANCE;
            }
            case 17: {
                ViewGroup viewGroup = activity.contentLayout;
                // A null contentLayout ends in throw null, so the setup kinds 17 to 19 need the
                // layout to exist before they run.
                if (viewGroup == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("contentLayout");
                    throw null;
                }
                // The button runs kind 13, which opens the system input method settings.
                viewGroup.addView(activity.button("Open keyboard settings", new MainActivityTask(activity, 13)));
                return Unit.INSTANCE;
            }
            case 18: {
                ViewGroup viewGroup = activity.contentLayout;
                if (viewGroup == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("contentLayout");
                    throw null;
                }
                viewGroup.addView(activity.button("Allow mic", new MainActivityTask(activity, 9)));
                return Unit.INSTANCE;
            }
            case 19: {
                ViewGroup viewGroup = activity.contentLayout;
                if (viewGroup == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("contentLayout");
                    throw null;
                }
                // The instruction text comes first, followed by buttons for kind 14 (this app's
                // details screen) and kind 15 (accessibility settings), in the same order as the
                // steps.
                viewGroup.addView(activity.body("1. Tap \"Open app settings\" → ⋮ (top right) → \"Allow restricted settings\" (Android 13+ needs this because Z is not from Play Store).\n2. Tap \"Open Accessibility\" → Installed apps → Sample Typing App → turn on."));
                ViewGroup viewGroup2 = activity.contentLayout;
                if (viewGroup2 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("contentLayout");
                    throw null;
                }
                viewGroup2.addView(activity.button("Open app settings", new MainActivityTask(activity, 14)));
                ViewGroup viewGroup3 = activity.contentLayout;
                if (viewGroup3 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("contentLayout");
                    throw null;
                }
                viewGroup3.addView(activity.button("Open Accessibility", new MainActivityTask(activity, 15)));
                return Unit.INSTANCE;
            }
            default: {
                activity.openUrl("https://app.example/privacy");
                return Unit.INSTANCE;
            }
        }
    }
}
