/*
 * Immutable value holding a job id, kind, lang and path, with equality over all four fields.
 */
package app.bridge;

import hashing.Hashing;
import kotlin.jvm.internal.Intrinsics;

final public class FileEntry {
    public final String jobId;
    public final String kind;
    public final String lang;
    public final String path;

    public FileEntry(String jobId, String kind, String lang, String path) {
        this.jobId = jobId;
        this.kind = kind;
        this.lang = lang;
        this.path = path;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof FileEntry)) {
            return false;
        }
        FileEntry other = (FileEntry) o;
        // Intrinsics.areEqual compares null-safely, so two entries with the same null field still
        // match.
        if (!Intrinsics.areEqual(jobId, other.jobId)) {
            return false;
        }
        if (!Intrinsics.areEqual(kind, other.kind)) {
            return false;
        }
        if (!Intrinsics.areEqual(lang, other.lang)) {
            return false;
        }
        if (!Intrinsics.areEqual(path, other.path)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // jobId and path are dereferenced directly, so either one being null throws
        // NullPointerException here, even though equals accepts nulls.
        int result = jobId.hashCode();
        // jobId's hash is multiplied by 31 before kind goes through Hashing.combine, then lang the
        // same way; path's hash is added last without a multiplier.
        result = Hashing.combine(result * 31, 31, kind);
        result = Hashing.combine(result, 31, lang);
        result = result + path.hashCode();
        return result;
    }

    @Override
    public final String toString() {
        return "FileEntry(jobId=" + jobId + ", kind=" + kind + ", lang=" + lang + ", path=" + path + ")";
    }
}
