/*
 * A checked exception that carries a short message plus a separate detail string.
 */
package app.api;

public final class DraftException
extends Exception {
    public final String detail;

    public DraftException(String message, String detail) {
        super(message);
        this.detail = detail;
    }

    public DraftException(String message, String detail, int flags) {
        super(message);
        this.detail = detail;
    }

}
