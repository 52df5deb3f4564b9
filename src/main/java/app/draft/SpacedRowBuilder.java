/*
 * Builds a row of letter keys, optionally framed by two blank spacer views; the keyboard uses the
 * spacers to indent its middle letters row.
 */
package app.draft;

import android.view.View;

import kotlin.Unit;

import kotlin.jvm.functions.Function1;

public final class SpacedRowBuilder implements Function1 {
    public final float sideWeight;
    public final KeyboardView keyboard;
    public final String letters;

    public SpacedRowBuilder(float sideWeight, KeyboardView keyboardView, String letters) {
        this.sideWeight = sideWeight;
        this.keyboard = keyboardView;
        this.letters = letters;
    }

    @Override
    public final Object invoke(Object obj) {
        KeyRow row = (KeyRow) obj;
        float sideWeight = this.sideWeight;
        KeyboardView keyboardView = this.keyboard;
        // Blank views of the given weight indent the row on both sides
        if (sideWeight > 0.0f) {
            View view = new View(keyboardView.getContext());
            // KeyRow.addKey reads the Float tag as a layout weight. With 0.5 on each side, nine
            // letter keys of weight 1 plus two halves total 10, the same as the ten-key top row,
            // so the keys come out the same width.
            view.setTag(Float.valueOf(sideWeight));
            KeyRow.addKey(row, view);
        }
        String letters = this.letters;
        for (int i = 0; i < letters.length(); i++) {
            KeyRow.addKey(row, keyboardView.createLetterKey(String.valueOf(letters.charAt(i))));
        }
        if (sideWeight > 0.0f) {
            View view2 = new View(keyboardView.getContext());
            view2.setTag(Float.valueOf(sideWeight));
            KeyRow.addKey(row, view2);
        }
        return Unit.INSTANCE;
    }
}
