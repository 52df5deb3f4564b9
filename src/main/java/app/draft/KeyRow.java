/*
 * Pairs a horizontal row layout with its keyboard, so that keys can be added using the keyboard's
 * dp scaling.
 */
package app.draft;

import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

public final class KeyRow {
    public final KeyboardView keyboard;
    public final LinearLayout layout;

    public KeyRow(KeyboardView keyboard, LinearLayout layout) {
        this.keyboard = keyboard;
        this.layout = layout;
    }

    /** Adds a key to the row; a Float tag on the view sets its layout weight (default 1). */
    public static void addKey(KeyRow keyRow, View view) {
        Object tag = view.getTag();
        Float f = tag instanceof Float ? (Float) tag : null;
        float weight = f != null ? f.floatValue() : 1.0f;
        LinearLayout linearLayout = keyRow.layout;
        KeyboardView keyboardView = keyRow.keyboard;
        // Width 0 plus a weight makes the keys share the row width in proportion to their weights.
        // Every key is 50 dp high, with 3 dp side margins and 4 dp top and bottom margins. A tag
        // that is not a Float counts as weight 1.
        ViewGroup.MarginLayoutParams params = new LinearLayout.LayoutParams(0, keyboardView.dp(50), weight);
        params.setMargins(keyboardView.dp(3), keyboardView.dp(4), keyboardView.dp(3), keyboardView.dp(4));
        linearLayout.addView(view, params);
    }

    public void addKey(View view) {
        addKey(this, view);
    }
}
