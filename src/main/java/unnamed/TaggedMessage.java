/*
 * A code with a strict flag, a QsoRecord2 and a message. The message is trimmed, null becomes
 * empty, and the short constructor supplies an empty message.
 */
package unnamed;

public final class TaggedMessage {
    public final boolean strict;
    public final QsoRecord2 options;
    public final int code;
    public final String message;

    public TaggedMessage(int code, boolean strict, QsoRecord2 options) {
        this(code, options, "", strict);
    }

    public TaggedMessage(int code, QsoRecord2 record, String message, boolean condition) {
        this.code = code;
        this.strict = condition;
        this.options = record;
        this.message = message == null ? "" : message.trim();
    }
}
