/*
 * Handles text offered by another app through the PROCESS_TEXT intent. The text is kept and shown
 * as a short quoted preview. The screen then offers reply, rewrite and translate buttons when a
 * token is stored, or an open-app prompt otherwise. Each choice is a ProcessTextAction told apart
 * by an integer kind. showLoading replaces the content with a status line and runs RequestTask on
 * a plain thread with that view. All screens are rebuilt inside contentLayout, which onCreate
 * must set before either method runs.
 */
package com.garvodor.keyboard;

import app.action.HapticClickListener;
import app.action.ProcessTextAction;
import app.action.RequestTask;

import app.api.TokenStore;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import kotlin.Lazy;
import kotlin.LazyKt;


import java.util.Map;

import kotlin.jvm.functions.Function0;

import kotlin.text.StringsKt;

/** Handles PROCESS_TEXT: shows the selected text with reply, rewrite and
 * translate actions, or a sign-in prompt when no token is stored. */
public final class ProcessTextActivity extends Activity {
    /**
     * Built lazily from ProcessTextAction kind 4. showResult casts the value to TokenStore, so
     * that kind must produce the token store.
     */
    public final Lazy loader = LazyKt.lazy(new ProcessTextAction(this, 4));

    public String inputText = "";
    public boolean readOnly = true;
    /**
     * Set when showLoading starts a request and never cleared here, so later calls return at once
     * and the activity starts at most one request.
     */
    public boolean rendering = false;

    public LinearLayout contentLayout;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        CharSequence extra = getIntent().getCharSequenceExtra(Intent.EXTRA_PROCESS_TEXT);
        String text = "";
        if (extra != null) {
            // The extra is trimmed and then cut to its first 4000 characters.
            text = StringsKt.take(StringsKt.trim((CharSequence) extra.toString()).toString(), 4000);
        }
        inputText = text;

        // Defaults to read-only when the caller sends no flag.
        readOnly = getIntent().getBooleanExtra(Intent.EXTRA_PROCESS_TEXT_READONLY, true);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        int pad = dp(18);
        root.setPadding(pad, dp(16), pad, dp(16));
        contentLayout = root;

        ScrollView scroll = new ScrollView(this);
        scroll.addView(contentLayout);
        setContentView(scroll);

        // Empty or missing text ends the activity at once, after the content view is already set.
        if (inputText.length() == 0) {
            finish();
            return;
        }

        showResult();
    }

    public final TextView makeTitle(String s) {
        TextView view = new TextView(this);
        view.setText(s);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        view.setTypeface(Typeface.DEFAULT_BOLD);
        view.setTextColor(0xFF0B0F19);
        return view;
    }

    public final TextView makeBody(String s) {
        TextView view = new TextView(this);
        view.setText(s);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        view.setTextColor(0xFF5B6577);
        view.setPadding(0, dp(6), 0, dp(6));
        return view;
    }

    public final TextView makeLink(String s, Function0 action) {
        TextView view = new TextView(this);
        view.setText(s);
        view.setTextColor(0xFF5B3DF5);
        view.setTypeface(Typeface.DEFAULT_BOLD);
        view.setPadding(dp(14), dp(8), dp(4), dp(8));
        view.setOnClickListener(new HapticClickListener(action, 2));
        return view;
    }

    public final TextView makeButton(String s, Function0 action) {
        TextView view = new TextView(this);
        view.setText(s);
        view.setGravity(Gravity.CENTER);
        view.setTextColor(0xFFFFFFFF);
        view.setTypeface(Typeface.DEFAULT_BOLD);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(0xFF5B3DF5);
        bg.setCornerRadius((float) dp(22));
        view.setBackground(bg);
        view.setPadding(dp(14), dp(12), dp(14), dp(12));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = dp(8);
        view.setLayoutParams(params);
        view.setOnClickListener(new HapticClickListener(action, 3));
        return view;
    }

    public final void showResult() {
        LinearLayout root = contentLayout;
        root.removeAllViews();
        root.addView(makeTitle("Sample Keys"));

        // Truncates the preview at 160 and adds an ellipsis only for longer input. For example,
        // 200 characters show as 160 plus "…", while exactly 160 show with none.
        String preview = StringsKt.take(inputText, 160) + (inputText.length() > 160 ? "…" : "");
        root.addView(makeBody("“" + preview + "”"));

        // An empty token, or a null from getString, counts as signed out and shows only the
        // open-app button (kind 0). Otherwise kinds 1 to 3 offer the three actions.
        String token = ((TokenStore) loader.getValue()).prefs.getString("token", "");
        if (token == null) token = "";
        if (token.length() > 0) {
            root.addView(makeButton("Reply to this", new ProcessTextAction(this, 1)));
            root.addView(makeButton("Rewrite (clear and polite)", new ProcessTextAction(this, 2)));
            root.addView(makeButton("Translate to English", new ProcessTextAction(this, 3)));
        } else {
            root.addView(makeBody("Sign in to the Sample Keys app first."));
            root.addView(makeButton("Open app", new ProcessTextAction(this, 0)));
        }
    }

    public final void showLoading(Map params) {
        if (rendering) return;
        rendering = true;
        LinearLayout root = contentLayout;
        root.removeAllViews();
        root.addView(makeTitle("Sample Keys"));
        TextView status = makeBody("Reading…");
        root.addView(status);
        new Thread(new RequestTask(this, params, status)::invoke).start();
    }

    /**
     * Scales by display density and truncates toward zero. For example, 18 at density 2.75 gives
     * 49.5, which becomes 49 pixels.
     */
    public final int dp(int value) {
        return (int) (value * getResources().getDisplayMetrics().density);
    }
}
