/*
 * Runnable that applies a RequestTask result on the UI thread. Kind 0 clears MainActivity.busy and
 * either shows the error string as a toast or, when the string is null, runs the follow-up action.
 * Other kinds rebuild ProcessTextActivity's content from a draft JSON reply. That content is a
 * title, an optional scam warning, one block per draft option with Copy and sometimes Replace
 * links, and a private summary note when one exists.
 */
package app.action;

import android.app.Activity;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.api.DraftOption;
import app.api.DraftResult;
import app.api.DraftUtils;

import com.garvodor.keyboard.MainActivity;
import com.garvodor.keyboard.ProcessTextActivity;

import kotlin.jvm.functions.Function0;

import kotlin.jvm.internal.Intrinsics;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;

// Shows the outcome of a RequestTask on the UI thread.
public final class ResultRenderer implements Runnable {
    public final int kind;
    public final Activity activity;
    /**
     * Meaning depends on kind: for kind 0, first is the error message and second the follow-up;
     * otherwise, first is the JSON reply and second the request map.
     */
    public final Object first;
    public final Object second;

    public ResultRenderer(Activity activity, Object first, Object second, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.first = first;
        this.second = second;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                MainActivity mainActivity = (MainActivity) this.activity;
                String str = (String) this.first;
                Function0 next = (Function0) this.second;
                // busy is cleared before either branch, so both the error toast and the follow-up
                // see the activity as idle.
                mainActivity.busy = false;
                if (str != null) {
                    Toast.makeText(mainActivity, str, Toast.LENGTH_LONG).show();
                    mainActivity.render();
                } else {
                    next.invoke();
                }
                return;
            }
            default: {
                ProcessTextActivity processTextActivity = (ProcessTextActivity) this.activity;
                JSONObject jSONObject = (JSONObject) this.first;
                processTextActivity.rendering = false;
                DraftResult parseDraftResult = DraftUtils.parseDraftResult(jSONObject);
                // Reply mode is decided by the "mode" entry of the original request map, not by
                // the response.
                boolean isReply = Intrinsics.areEqual(((Map) this.second).get("mode"), "reply");
                ViewGroup viewGroup = processTextActivity.contentLayout;
                if (viewGroup == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("contentLayout");
                    throw null;
                }
                // All earlier views are removed, so a result replaces the screen contents instead
                // of being appended to them.
                viewGroup.removeAllViews();
                ViewGroup viewGroup2 = processTextActivity.contentLayout;
                if (viewGroup2 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("contentLayout");
                    throw null;
                }
                viewGroup2.addView(processTextActivity.makeTitle("Drafts"));
                if (parseDraftResult.isRisky()) {
                    ViewGroup viewGroup3 = processTextActivity.contentLayout;
                    if (viewGroup3 == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("contentLayout");
                        throw null;
                    }
                    TextView makeBody = processTextActivity.makeBody(parseDraftResult.scamWarning());
                    // Level "danger" gets one text color and any other risky level the other; the
                    // warning text itself comes from scamWarning().
                    makeBody.setTextColor(parseDraftResult.scamLevel.equals("danger") ? -5036514 : -7710208);
                    makeBody.setTypeface(Typeface.DEFAULT_BOLD);
                    makeBody.setPadding(0, processTextActivity.dp(8), 0, processTextActivity.dp(4));
                    viewGroup3.addView(makeBody);
                }
                ArrayList options = parseDraftResult.options;
                int size = options.size();
                int i = 0;
                // Options are added in the order the parsed result holds them; an empty list
                // leaves only the title and any warning.
                while (i < size) {
                    Object item = options.get(i);
                    i++;
                    DraftOption option = (DraftOption) item;
                    ViewGroup viewGroup4 = processTextActivity.contentLayout;
                    if (viewGroup4 == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("contentLayout");
                        throw null;
                    }
                    // Locale.ROOT keeps the upper-casing independent of the device language, so a
                    // label such as "formal" always becomes "FORMAL".
                    String upperCase = option.label.toUpperCase(Locale.ROOT);
                    Intrinsics.checkNotNullExpressionValue(upperCase, "toUpperCase(...)");
                    TextView makeBody2 = processTextActivity.makeBody(upperCase);
                    makeBody2.setTextColor(-10797579);
                    makeBody2.setTypeface(Typeface.DEFAULT_BOLD);
                    makeBody2.setPadding(0, processTextActivity.dp(10), 0, 0);
                    viewGroup4.addView(makeBody2);
                    ViewGroup viewGroup5 = processTextActivity.contentLayout;
                    if (viewGroup5 == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("contentLayout");
                        throw null;
                    }
                    TextView textView = new TextView(processTextActivity);
                    textView.setText(option.text);
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15.0f);
                    textView.setTextColor(-16052455);
                    viewGroup5.addView(textView);
                    LinearLayout linearLayout = new LinearLayout(processTextActivity);
                    linearLayout.setGravity(Gravity.END);
                    linearLayout.addView(processTextActivity.makeLink("Copy", new DraftOptionAction(processTextActivity, option, 0)));
                    // Copy is always offered, while Replace appears only when the request was not
                    // a reply and the activity is not readOnly.
                    if (!isReply && !processTextActivity.readOnly) {
                        linearLayout.addView(processTextActivity.makeLink("Replace", new DraftOptionAction(processTextActivity, option, 1)));
                    }
                    ViewGroup viewGroup6 = processTextActivity.contentLayout;
                    if (viewGroup6 == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("contentLayout");
                        throw null;
                    }
                    // -1 and -2 are MATCH_PARENT width and WRAP_CONTENT height, so the row spans
                    // the layout and Gravity.END pushes the links to the right edge.
                    viewGroup6.addView(linearLayout, new LinearLayout.LayoutParams(-1, -2));
                }
                // toSummary() is called twice, once to test its length and once for the text, so
                // the note is skipped when the summary is empty.
                if (parseDraftResult.toSummary().length() > 0) {
                    ViewGroup viewGroup7 = processTextActivity.contentLayout;
                    if (viewGroup7 == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("contentLayout");
                        throw null;
                    }
                    TextView makeBody3 = processTextActivity.makeBody("Private note (only you see this)\n" + parseDraftResult.toSummary());
                    makeBody3.setPadding(0, processTextActivity.dp(12), 0, 0);
                    viewGroup7.addView(makeBody3);
                }
                return;
            }
        }
    }
}
