/*
 * An immutable pair of a label and the text of one suggested draft. It is compared by both fields,
 * so options with equal content are equal in lists and sets.
 */
package app.api;

import kotlin.jvm.internal.Intrinsics;

public final class DraftOption {
    public final String label;
    public final String text;

    public DraftOption(String label, String text) {
        this.label = label;
        this.text = text;
    }

    @Override
    public final boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        if (!(object instanceof DraftOption)) {
            return false;
        }
        DraftOption draftOption = (DraftOption)object;
        return Intrinsics.areEqual(this.label, draftOption.label) && Intrinsics.areEqual(this.text, draftOption.text);
    }

    @Override
    public final int hashCode() {
        // Combines the two field hashes as 31 * label + text, which matches equals comparing both
        // fields.
        return this.text.hashCode() + this.label.hashCode() * 31;
    }

    @Override
    public final String toString() {
        return "DraftOption(label=" + this.label + ", text=" + this.text + ")";
    }
}
