/*
 * Holds a call sign, a source, a comment and a timestamp in final fields. Equality and hashing are
 * built on these four values. It also offers a completeness check and a toString that lists the
 * fields under short keys.
 */
package unnamed;

import java.util.Objects;

public final class LogEntry2 extends BaseRecord {
    public final String callSign;
    public final FtMode source;
    public final String comment;
    public final long timestamp;

    public LogEntry2(long timestamp, FtMode source, String callSign, String comment) {
        this.callSign = callSign;
        this.source = source;
        this.comment = comment;
        this.timestamp = timestamp;
    }

    @Override
    public final boolean equals(Object o) {
        // The class is final, so only another LogEntry2 can be equal. Objects.equals treats two
        // null fields as equal.
        if (o instanceof LogEntry2) {
            LogEntry2 other = (LogEntry2) o;
            if (timestamp == other.timestamp && Objects.equals(callSign, other.callSign)
                    && Objects.equals(source, other.source) && Objects.equals(comment, other.comment)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public final int hashCode() {
        // The result is ((Long.hashCode(timestamp)*31 + hash(callSign))*31 + hash(source))*31 +
        // hash(comment). For timestamp 1 with all three fields null, this gives 31, then 961, then
        // 29791, and the final comment step adds 0.
        int hash = EnumCodes.hashCombineString(Long.hashCode(timestamp) * 31, 31, callSign);
        hash = (Objects.hashCode(source) + hash) * 31;
        return Objects.hashCode(comment) + hash;
    }

    // Complete when call sign and comment hold non-whitespace text, a source is set and the timestamp is positive.
    public final boolean isComplete() {
        String callSign = this.callSign;
        if (callSign != null) {
            int length = callSign.length();
            int codePoint;
            // Walks by code point rather than by char, so a surrogate pair counts as one
            // character; the first non-whitespace code point ends the scan.
            for (int i = 0; i < length; i += Character.charCount(codePoint)) {
                codePoint = callSign.codePointAt(i);
                if (!Character.isWhitespace(codePoint)) {
                    if (source != null) {
                        String comment = this.comment;
                        if (comment != null) {
                            int commentLength = comment.length();
                            int commentCodePoint;
                            for (int j = 0; j < commentLength; j += Character.charCount(commentCodePoint)) {
                                commentCodePoint = comment.codePointAt(j);
                                if (!Character.isWhitespace(commentCodePoint)) {
                                    // Reached only once both strings contain visible text and a
                                    // source is set; a timestamp of 0 or below still makes the
                                    // entry incomplete.
                                    return timestamp > 0L;
                                }
                            }
                            // The comment is empty or holds only whitespace.
                            return false;
                        }
                    }
                    return false;
                }
            }
            // The call sign is empty or holds only whitespace.
            return false;
        }
        return false;
    }

    @Override
    public final String toString() {
        Long boxedTimestamp = timestamp;
        Object[] values = new Object[4];
        int i = 0;
        values[0] = callSign;
        values[1] = source;
        values[2] = comment;
        values[3] = boxedTimestamp;
        String[] names;
        if ("a;b;c;d".length() == 0) {
            names = new String[0];
        } else {
            // Splitting gives four keys, paired by index with callSign, source, comment and
            // timestamp. A result looks like "LogEntry2[a=X, b=null, c=note, d=5]".
            names = "a;b;c;d".split(";");
        }
        StringBuilder builder = new StringBuilder(LogEntry2.class.getSimpleName());
        builder.append("[");
        for (; i < names.length; i++) {
            builder.append(names[i]);
            builder.append("=");
            builder.append(values[i]);
            // A separator goes between pairs but not after the last one.
            if (i != names.length - 1) {
                builder.append(", ");
            }
        }
        return builder.append("]").toString();
    }
}
