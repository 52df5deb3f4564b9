/*
 * The draft panel's host: the input method that owns the panel and the field it writes into.
 */
package app.draft;

public interface InputListener {
}
