/*
 * Keyboard pages. rebuildRows picks rows by ordinal, so their order matters.
 */
package app.draft;

public enum KeyboardPage {
    LETTERS,
    SYMBOLS,
    SYMBOLS2
}
