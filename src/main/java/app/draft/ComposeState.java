/*
 * Modes of the draft panel; in EDIT the keyboard service sends typed text to the panel's buffer
 * instead of the field.
 */
package app.draft;

public enum ComposeState {
    EDIT,
    RECORDING,
    WORKING,
    RESULT;

    ComposeState() {
    }
}
