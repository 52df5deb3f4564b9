package com.garvodor.keyboard;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import stub.StandInServer;

/** What the screen tests share: the stand-in server, waiting on background calls, views by text. */
public final class Screens {
    private Screens() {
    }

    /** Starts the stand-in on a free loopback port and points the app's server setting at it. */
    public static StandInServer startServer(Context context, int versionCode, int draftsLimit) throws IOException {
        StandInServer server = StandInServer.start(0, versionCode, "1.2.0", "http://127.0.0.1/app.apk", draftsLimit);
        context.getSharedPreferences("z", 0).edit().putString("server", "http://127.0.0.1:" + server.port()).commit();
        return server;
    }

    /** Runs the main looper until the condition holds; background threads post their results there. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Every text shown under root, in layout order. */
    public static List<String> texts(View root) {
        List<String> out = new ArrayList<>();
        collect(root, out, null);
        return out;
    }

    /** The first visible TextView (button, link, key) whose text is exactly text. */
    public static TextView find(View root, String text) {
        List<TextView> views = new ArrayList<>();
        collect(root, new ArrayList<>(), views);
        for (TextView view : views) {
            if (view.getText().toString().equals(text)) return view;
        }
        throw new AssertionError("no view \"" + text + "\" in " + texts(root));
    }

    public static boolean shows(View root, String part) {
        for (String text : texts(root)) {
            if (text.contains(part)) return true;
        }
        return false;
    }

    private static void collect(View view, List<String> texts, List<TextView> views) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
            if (views != null) views.add((TextView) view);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), texts, views);
        }
    }
}
