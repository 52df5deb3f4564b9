/*
 * Holds one parsed draft response: the output type and subject, the suggested options, three lists
 * from the private note (checked, found, not found), and a scam assessment made of a level, signs
 * and a safe step. toSummary and scamWarning turn these into newline-separated display text, and
 * isRisky decides whether any warning appears. Equality and hashing cover all nine fields.
 */
package app.api;



import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public final class DraftResult {
    public final List checked;
    public final List found;
    public final ArrayList options;
    public final String outputType;
    public final List notFound;
    /**
     * Only danger and caution count as risky; any other value, including the parser's default
     * none, does not.
     */
    public final String scamLevel;
    public final List scamSigns;
    public final String scamStep;
    public final String subject;

    public DraftResult(String outputType, String subject, ArrayList options, List checked, List found, List notFound, String scamLevel, List scamSigns, String scamStep) {
        this.outputType = outputType;
        this.subject = subject;
        this.options = options;
        this.checked = checked;
        this.found = found;
        this.notFound = notFound;
        this.scamLevel = scamLevel;
        this.scamSigns = scamSigns;
        this.scamStep = scamStep;
    }

    /**
     * Writes one line for each non-empty list, in the order not found, found, checked, with items
     * joined by semicolons. For example, notFound [order id] and checked [a, b] give Not found:
     * order id, a newline, then Checked: a; b. If all three lists are empty there are no lines,
     * and the empty collection is joined instead.
     */
    public final String toSummary() {
        ArrayList lines = new ArrayList(10);
        if (!this.notFound.isEmpty()) {
            lines.add("Not found: " + String.join("; ", this.notFound));
        }
        if (!this.found.isEmpty()) {
            lines.add("Found: " + String.join("; ", this.found));
        }
        if (!this.checked.isEmpty()) {
            lines.add("Checked: " + String.join("; ", this.checked));
        }
        Collection list = lines;
        return String.join("\n", list);
    }

    /**
     * Returns an empty string unless isRisky. Otherwise the lines are a header chosen by level,
     * one bullet per sign, the safe step if non-empty, and a fixed reporting line, always in that
     * order. For example, caution with signs [urgent] and an empty step gives the milder header, •
     * urgent, and the reporting line.
     */
    public final String scamWarning() {
        if (!this.isRisky()) {
            return "";
        }
        ArrayList lines = new ArrayList(10);
        // Only the exact level danger gets the stronger header; caution, the other risky level,
        // gets the milder one.
        lines.add(this.scamLevel.equals("danger") ? "\u26a0\ufe0f Possible scam: do not share OTP, PIN or money" : "\u26a0\ufe0f Check before you act");
        Iterator iterator = this.scamSigns.iterator();
        while (iterator.hasNext()) {
            Object object = (String)iterator.next();
            lines.add("\u2022 " + object);
        }
        if (this.scamStep.length() > 0) {
            lines.add(this.scamStep);
        }
        lines.add("Z cannot verify the sender. Report fraud: cybercrime.gov.in or 1930.");
        Collection list = lines;
        return String.join("\n", list);
    }

    public final boolean isRisky() {
        if (!Intrinsics.areEqual(this.scamLevel, "danger")) {
            if (!Intrinsics.areEqual(this.scamLevel, "caution")) {
                return false;
            }
        }
        return true;
    }

    @Override
    public final boolean equals(Object object) {
        if (this != object) {
            if (object instanceof DraftResult) {
                DraftResult draftResult = (DraftResult)object;
                if (!this.outputType.equals(draftResult.outputType) || !this.subject.equals(draftResult.subject) || !this.options.equals(draftResult.options) || !this.checked.equals(draftResult.checked) || !this.found.equals(draftResult.found) || !this.notFound.equals(draftResult.notFound) || !this.scamLevel.equals(draftResult.scamLevel) || !this.scamSigns.equals(draftResult.scamSigns) || !this.scamStep.equals(draftResult.scamStep)) {
                    return false;
                }
            } else {
                return false;
            }
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Combines the field hashes with multiplier 31 in constructor order, which stays
        // consistent with equals.
        int n2 = this.outputType.hashCode();
        int n3 = this.subject.hashCode();
        int n4 = this.options.hashCode();
        int n5 = this.checked.hashCode();
        int n6 = this.found.hashCode();
        int n7 = this.notFound.hashCode();
        int n8 = this.scamLevel.hashCode();
        int n9 = this.scamSigns.hashCode();
        return (((((((n3 + n2 * 31) * 31 + n4) * 31 + n5) * 31 + n6) * 31 + n7) * 31 + n8) * 31 + n9) * 31 + this.scamStep.hashCode();
    }

    @Override
    public final String toString() {
        return "DraftResult(outputType=" + this.outputType + ", subject=" + this.subject + ", options=" + this.options + ", checked=" + this.checked + ", found=" + this.found + ", notFound=" + this.notFound + ", scamLevel=" + this.scamLevel + ", scamSigns=" + this.scamSigns + ", scamStep=" + this.scamStep + ")";
    }
}
