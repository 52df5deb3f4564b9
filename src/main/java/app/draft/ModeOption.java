/*
 * What the Z panel drafts. key is sent to the server as mode and saved under the panel's "mode"
 * preference; label is the mode button's text. The mode row lists them in this order.
 */
package app.draft;

public enum ModeOption {
    REPLY("reply", "Reply"),
    WRITE("write", "Write"),
    REWRITE("rewrite", "Rewrite"),
    TRANSLATE("translate", "Translate");

    public final String key;
    public final String label;

    ModeOption(String key, String label) {
        this.key = key;
        this.label = label;
    }
}
