/*
 * Builds three screens in turn against one StandInServer and hands each root view to show, which
 * prints its texts and saves a PNG. The server starts first because startServer writes the server
 * setting the screens read, and the finally block stops it even when a screen fails. The keyboard
 * is attached to a plain EditText as an input session would attach it: first
 * InputMethodService.doStartInput, called through reflection, then onStartInputView.
 */
package com.garvodor.keyboard;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.inputmethodservice.InputMethodService;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;

import com.garvodor.keyboard.ime.ZKeyboardService;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import stub.StandInServer;

/**
 * Starts the app in Robolectric, its stand-in host, against the stand-in server: the setup
 * screen, the text-selection screen with a sample text, and the keyboard with the Z panel open.
 * Each screen's texts are printed and its picture saved as target/<screen>.png. Not a test: run
 * it with `mvn -B test -Dtest=StartApp`.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {
    @Test
    public void start() throws Exception {
        // Version code 3 and a drafts limit of 100, the same values the screen tests use.
        StandInServer server = Screens.startServer(RuntimeEnvironment.getApplication(), 3, 100);
        try {
            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            show("setup-screen", main.getWindow().getDecorView());

            Intent selection = new Intent(Intent.ACTION_PROCESS_TEXT).setType("text/plain")
                    .putExtra(Intent.EXTRA_PROCESS_TEXT, "Hi, is my order shipped yet? Please reply today.");
            ProcessTextActivity text = Robolectric.buildActivity(ProcessTextActivity.class, selection).setup().get();
            show("text-selection", text.getWindow().getDecorView());

            // The host activity only supplies a context for the EditText the keyboard types into.
            Activity host = Robolectric.buildActivity(Activity.class).setup().get();
            EditText field = new EditText(host);
            EditorInfo info = new EditorInfo();
            ZKeyboardService keyboard = Robolectric.setupService(ZKeyboardService.class);
            // doStartInput is not public, so ReflectionHelpers calls it with explicit parameter
            // types; false means a fresh start, not a restart.
            ReflectionHelpers.callInstanceMethod(InputMethodService.class, keyboard, "doStartInput",
                    ClassParameter.from(InputConnection.class, field.onCreateInputConnection(info)),
                    ClassParameter.from(EditorInfo.class, info), ClassParameter.from(boolean.class, false));
            keyboard.onStartInputView(info, false);
            // Clicking the header opens the panel, so the captured keyboard shows it.
            keyboard.keyboardView.headerLabel.performClick();
            show("keyboard", keyboard.keyboardView);
        } finally {
            server.stop();
        }
    }

    private static void show(String name, View view) throws Exception {
        Screens.waitFor(() -> true);
        System.out.println("== " + name + "\n" + String.join("\n", Screens.texts(view)));
        // The width comes from the configured display: 360dp at xhdpi (density 2) gives 720
        // pixels.
        int width = view.getResources().getDisplayMetrics().widthPixels;
        // A view that has not been laid out has width 0 and would give an empty bitmap, so it is
        // measured at full screen width with unbounded height and laid out at its measured size;
        // the activity decor views are already laid out and skip this.
        if (view.getWidth() == 0) {
            view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        }
        // The bitmap matches the view's laid-out size, and draw paints the whole view hierarchy
        // into it.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/" + name + ".png")) {
            // PNG is lossless, so the quality value of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
