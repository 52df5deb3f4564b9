/*
 * Holds a field map, a summary string and a replaceable flag, with equality and hashing over all
 * three.
 */
package app.draft;

import java.util.Map;

import kotlin.jvm.internal.Intrinsics;

public final class Source {
    public final Map fields;
    public final String summary;
    public final boolean replaceable;

    public Source(Map fields, String summary, boolean replaceable) {
        this.fields = fields;
        this.summary = summary;
        this.replaceable = replaceable;
    }

    @Override
    public boolean equals(Object other) {
        if (this != other) {
            if (other instanceof Source) {
                Source o = (Source) other;
                if (this.fields.equals(o.fields) && Intrinsics.areEqual(this.summary, o.summary)
                        && this.replaceable == o.replaceable) return true;
                return false;
            }
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Computes (fields*31 + summary)*31 + flag. Boolean.hashCode gives 1231 for true and 1237
        // for false, so two Sources that differ only in the flag get hashes 6 apart.
        int hash = (this.fields.hashCode() * 31 + this.summary.hashCode()) * 31;
        return Boolean.hashCode(this.replaceable) + hash;
    }

    @Override
    public String toString() {
        return "Source(fields=" + this.fields + ", summary=" + this.summary
                + ", replaceable=" + this.replaceable + ")";
    }
}
