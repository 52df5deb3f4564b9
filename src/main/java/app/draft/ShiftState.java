/*
 * Shift modes: a letter press drops ON back to OFF but leaves CAPS as it is.
 */
package app.draft;

public enum ShiftState {
    OFF,
    ON,
    CAPS
}
